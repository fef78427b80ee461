// Replacement for the sibling tax module's app parameters: rows of `sys_appparam` (app, key, org, value) in the store.
package kd.taxc.bdtaxr.common.util.param;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SystemParamUtil {

    public static final String ENTITY = "sys_appparam";

    /** The org's value of an app parameter; parameters are switches, so an unset one reads as FALSE. */
    public static Object getAppParameter(String app, String key, Long orgId) {
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "value", new QFilter[]{
                new QFilter("app", "=", app), new QFilter("key", "=", key), new QFilter("org", "=", orgId)});
        return row == null || row.get("value") == null ? Boolean.FALSE : row.get("value");
    }

    /** The stored values of an app parameter by org; an org without a stored value is absent. */
    public static java.util.Map<Long, Object> getAppParameterBatch(String app, String key, java.util.List<Long> orgIds) {
        java.util.Map<Long, Object> values = new java.util.HashMap<>();
        QueryServiceHelper.query(ENTITY, "org,value", new QFilter[]{new QFilter("app", "=", app),
                new QFilter("key", "=", key), new QFilter("org", "in", orgIds)}).forEach(row -> values.put(row.getLong("org"), row.get("value")));
        return values;
    }

    public static boolean getZeroDeclareParameter(String app, String key, Long orgId) {
        return Boolean.TRUE.equals(getAppParameter(app, key, orgId));
    }
}
