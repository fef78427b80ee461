// Replacement for the sibling tax module's licence-checked import plug-in base; the check always refuses.
package kd.taxc.bdtaxr.common.license.plugin.common;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;

public abstract class AbstractLicenseCheckBatchImportPlugin extends BatchImportPlugin {

    public abstract String getAppId();

    /** Every row's org lacks the app's licence, so each row is logged as failed and leaves the list. */
    @Override
    protected void beforeSave(List<ImportBillData> rows, ImportLogger logger) {
        for (ImportBillData row : rows) {
            JSONObject org = row.getData().getJSONObject("org");
            StringBuilder message = new StringBuilder();
            checkOrg(org == null ? null : org.getString("number"), message, getAppId());
            logger.log(row.getStartIndex(), message.toString()).fail();
        }
        rows.clear();
        super.beforeSave(rows, logger);
    }

    /** Appends why the org (by number) may not import into the app: its licence always refuses. */
    public static void checkOrg(String orgNumber, StringBuilder message, String appId) {
        DynamicObject org = orgNumber == null ? null
                : QueryServiceHelper.queryOne("bos_org", "id", new QFilter[]{new QFilter("number", "=", orgNumber)});
        checkOrg(orgNumber, org == null ? 0L : org.getLong("id"), message, appId);
    }

    public static void checkOrg(String orgNumber, Long orgId, StringBuilder message, String appId) {
        message.append(String.format("组织“%s”：%s", orgNumber, TaxcLicenseCheckDataServiceHelper.check(orgId, appId).getMessage()));
    }
}
