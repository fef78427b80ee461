/*
 * Sets fixed values on every imported row before the base import plugin saves them. After the base
 * beforeSave runs, each row gets sourcedata "2" and isrulecollection "0", which replaces any
 * imported values. getAppId gives the base class "totf".
 */
package kd.taxc.totf.opplugin.account;

import com.alibaba.fastjson.JSONObject;

import java.util.Iterator;
import java.util.List;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.taxc.bdtaxr.common.license.plugin.common.AbstractLicenseCheckBatchImportPlugin;

/**
 * @Description: 水土保持导入的插件
 */

public class WaterSoilAccountImportOp extends AbstractLicenseCheckBatchImportPlugin {

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        super.beforeSave(billdatas, logger);
        Iterator<ImportBillData> iterator = billdatas.iterator();
        while (iterator.hasNext()) {
            ImportBillData billData = iterator.next();
            JSONObject data = billData.getData();
            data.put("sourcedata", "2");
            data.put("isrulecollection", "0");
        }
    }

    @Override
    public String getAppId() {
        return "totf";
    }


}
