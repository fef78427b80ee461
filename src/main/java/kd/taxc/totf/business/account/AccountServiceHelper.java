/*
 * Static lookups against several ledger entities: taxable deduction items, jsxzsyxsf, and
 * employment fund. Each lookup builds equality filters from its arguments. Three of them return
 * only id, startdate and enddate, so callers can inspect the periods of existing rows.
 * getCjrjybzjAccountDetailBySbbId instead picks one employment fund row for a declaration and
 * flattens it into a map of field name to value, with dates as strings. No state is shared between
 * the methods.
 */
package kd.taxc.totf.business.account;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class AccountServiceHelper {

    /**
     * 查询抵扣项目台账
     *
     * @param kpfnsrsbh
     * @param itemname
     * @param vouchertype
     * @param vouchernumber
     * @param orgId
     * @return
     */
    public static DynamicObjectCollection queryTaxableDeductItemAccount(String kpfnsrsbh, String itemname, String vouchertype, String vouchernumber, Long orgId) {
        // None of the five arguments is optional; each one always becomes a filter, unlike the
        // builders that skip an empty org.
        QFilter kpfnsrsbhFilter = new QFilter("kpfnsrsbh", "=", kpfnsrsbh);
        QFilter itemnameFilter = new QFilter("itemname", "=", itemname);
        QFilter vouchertypeFilter = new QFilter("vouchertype", "=", vouchertype);
        QFilter vouchernumberFilter = new QFilter("vouchernumber", "=", vouchernumber);
        QFilter orgFilter = new QFilter("org", "=", orgId);
        return QueryServiceHelper.query("totf_taxable_deduct_item", "id,startdate,enddate", new QFilter[]{kpfnsrsbhFilter, itemnameFilter, vouchertypeFilter, vouchernumberFilter, orgFilter});
    }


    /**
     * 查询减税降费有效税费台账
     *
     * @param orgId
     * @param taxofficeId
     * @param zspmNumber
     * @param zszmIds
     * @return
     */
    public static DynamicObjectCollection queryJsxzsyxsfAccount(Long orgId, Long taxofficeId, String zspmNumber, List<Long> zszmIds) {
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter taxofficeFilter = new QFilter("taxoffice", "=", taxofficeId);
        QFilter zspmFilter = new QFilter("zspm.number", "=", zspmNumber);
        // zszmIds must not be null. An empty list leaves zszm unrestricted, while a non-empty list
        // is chained onto zspmFilter rather than added as a separate array entry.
        if (zszmIds.size() > 0) {
            QFilter zszmFilter = new QFilter("zszm", "in", zszmIds);
            zspmFilter.and(zszmFilter);
        }
        return QueryServiceHelper.query("totf_jsxzsyxsf_account", "id,startdate,enddate", new QFilter[]{orgFilter, taxofficeFilter, zspmFilter});
    }

    /**
     * 查询残疾人就业保障台账
     *
     * @param orgId
     * @return
     */
    public static DynamicObjectCollection queryEmploymentFund(Long orgId, Long taxofficeId, Long zspmId) {
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter taxofficeFilter = new QFilter("taxoffice", "=", taxofficeId);
        // Here zspm is matched by id, whereas the jsxzsyxsf lookup above matches zspm by number.
        QFilter zspmFilter = new QFilter("zspm", "=", zspmId);
        return QueryServiceHelper.query("totf_employment_fund", "id,startdate,enddate", new QFilter[]{orgFilter, taxofficeFilter, zspmFilter});
    }

    /**
     * 残疾人就业保障金台账的获取规则，如果有多条试用，按enddate降序取最大
     * @param sbbId
     * @return
     */
    public static Map<String, Object> getCjrjybzjAccountDetailBySbbId(Long sbbId) {
        Map<String, Object> data = new HashMap<>();

        // Sorting by enddate descending makes the first row that passes the filter below the one
        // with the latest enddate.
        DynamicObjectCollection collection = QueryServiceHelper.query("totf_employment_fund", "sbbid,startdate,enddate,"
                + "taxdeduction,taxdeduction.number as taxdeductionnumber,taxdeduction.name as taxdeductionname,taxdeduction.policyname as taxdeductionpolicyname,taxdeduction.secondcode as taxdeductionsecondcode", new QFilter[]{new QFilter("sbbid", "=", sbbId)}, "enddate desc");
        // Rows whose taxdeduction id is 0 are skipped. For example, if the June row has
        // taxdeduction 0 and the March row has one set, the March row is returned.
        Optional<DynamicObject> result = collection.stream().filter(s -> s.getLong("taxdeduction") != 0).findFirst();

        if (result.isPresent()) {
            DynamicObject dynamicObject = result.get();
            DynamicObjectType dynamicObjectType = dynamicObject.getDynamicObjectType();
            DataEntityPropertyCollection properties = dynamicObjectType.getProperties();
            // Every property of the row's type becomes a key, including aliased columns such as
            // taxdeductionnumber and taxdeductionname.
            for (IDataEntityProperty property : properties) {
                String key = property.getName();
                // Timestamp-typed properties are turned into strings with DateUtils.format; all
                // other values are copied as the query returned them.
                if (property.getPropertyType().isAssignableFrom(Timestamp.class)) {
                    data.put(key, DateUtils.format(dynamicObject.getDate(key)));
                }else {
                    data.put(key, dynamicObject.get(key));
                }
            }
        }
        // The map is empty when no row for the sbbId has a taxdeduction set.
        return data;
    }


}
