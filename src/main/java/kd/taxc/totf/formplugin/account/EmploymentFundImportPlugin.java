/*
 * Filters imported fund rows before the platform saves them. Each row is checked for its tax
 * organisation and the user's permission, its tax office, its collection item, and the number
 * format of five figures. The errors for a row collect in one builder; any error logs the row as
 * failed and drops it from the batch. Rows that pass get averagesalary computed, and only the
 * remaining rows reach super.save.
 */
package kd.taxc.totf.formplugin.account;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.license.plugin.common.AbstractLicenseCheckBatchImportPlugin;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;

/**
 * @Description 残保金导入插件
 */
public class EmploymentFundImportPlugin extends BatchImportPlugin {
    /**
     * Line feed that ends each error message, so a row with several problems shows one per line.
     */
    private final static Character lineFeed = (char) 0x0A;

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        // 数据校验
        for (Iterator<ImportBillData> iterator = rowdatas.iterator(); iterator.hasNext(); ) {
            // A new builder for each row keeps one row's errors out of the next row's log entry.
            StringBuilder message = new StringBuilder();
            ImportBillData data = iterator.next();
            validBillData(data, message);
            if (StringUtils.isNotBlank(message.toString())) {
                logger.log(data.getStartIndex(), message.toString()).fail();
                // Removing through the iterator is what lets rows be dropped during the loop
                // without a ConcurrentModificationException.
                iterator.remove();
            } else {
                setDefaultValue(data.getData());
            }
        }
        return super.save(rowdatas, logger);
    }

    private void validBillData(ImportBillData data, StringBuilder message) {
        // 税务组织和操作权限校验
        JSONObject org = data.getData().getJSONObject("org");
        // The tax main record is looked up by organisation number, and its taxorg.id is needed for
        // the permission check.
        DynamicObject orgObject = QueryServiceHelper.queryOne("tctb_tax_main", "id,taxorg.id", new QFilter[]{new QFilter("number", "=", org.get("number"))});
        // checkOrg is given the same row builder as the other checks, alongside the lookup.
        AbstractLicenseCheckBatchImportPlugin.checkOrg(org.getString("number"),message,"totf");

        if (orgObject != null) {
            // Permission is checked for the current user on the record's tax organisation, within
            // totf, for form totf_employment_fund and permission item 47150e89000000ac.
            Boolean permission = PermissionUtils.getPermByUserIdOrg(orgObject.getLong("taxorg.id"), RequestContext.get().getCurrUserId(),
                    "totf", "totf_employment_fund", "47150e89000000ac");
            TaxResult taxResult = TaxcMainDataServiceHelper.isTaxcMainByOrgNum(org.getString("number"));
            // A failed tax-main check and a missing permission give the same message, as does a
            // missing main record below.
            if (!taxResult.isSuccess() || !permission) {
                errorMsg(message, ResManager.loadKDString("税务组织不符合要求，请检查税务组织是否存在、或是否有权限、或是否已审核、或是否已启用",
                        "EmploymentFundImportPlugin_0", "taxc-totf"));
            }
        } else {
            errorMsg(message, ResManager.loadKDString("税务组织不符合要求，请检查税务组织是否存在、或是否有权限、或是否已审核、或是否已启用",
                    "EmploymentFundImportPlugin_0", "taxc-totf"));
        }
        // 税务机关是否存在、是否已启用或禁用
        JSONObject taxoffice = data.getData().getJSONObject("taxoffice");
        // The tax office is optional; a row without one skips both the existence and the enabled
        // check.
        if (taxoffice != null) {
            DynamicObject taxofficeExist = QueryServiceHelper.queryOne("bastax_taxorgan", "id,enable", new QFilter[]{new QFilter("number", "=", taxoffice.get("number"))});
            if (taxofficeExist == null) {
                errorMsg(message, ResManager.loadKDString("税务机关不存在于税务基础服务-税务机关资料里，请检查录入的税务机关编码。",
                        "EmploymentFundImportPlugin_1", "taxc-totf"));
            } else if (taxofficeExist.getString("enable").equals("0")) {
                errorMsg(message, ResManager.loadKDString("税务机关为禁用状态", "EmploymentFundImportPlugin_2", "taxc-totf"));
            }
        }
        // 征收品目
        JSONObject zspm = data.getData().getJSONObject("zspm");
        if (zspm != null) {
            // Only collection item number 0085 is accepted; an absent zspm is not an error.
            if (!"0085".equals(zspm.getString("number"))) {
                errorMsg(message, ResManager.loadKDString("征收品目不是残疾人就业保障金的征收品目", "EmploymentFundImportPlugin_3", "taxc-totf"));
            }
        }
        // 当前填写字段有效性 数字型
        String salary = data.getData().getString("salary");
        // 上年在职职工人数
        String staffnumber = data.getData().getString("staffnumbernew");
        // 应安排残疾人就业比例
        String ratio = data.getData().getString("ratio");
        // 上年实际安排残疾人就业人数
        String disablednumber = data.getData().getString("disablednumbernew");
        // 本期已缴费额
        String bqyjse = data.getData().getString("bqyjse");
        // Each format check adds its own message, so one row can report several bad fields at
        // once.
        checkNumeric(salary, ResManager.loadKDString("上年在职职工工资总额", "EmploymentFundImportPlugin_4", "taxc-totf"), message);
        checkNumeric(staffnumber, ResManager.loadKDString("上年在职职工人数", "EmploymentFundImportPlugin_5", "taxc-totf"), message);
        checkNumeric(ratio, ResManager.loadKDString("应安排残疾人就业比例", "EmploymentFundImportPlugin_6", "taxc-totf"), message);
        checkNumeric(disablednumber, ResManager.loadKDString("上年实际安排残疾人就业人数", "EmploymentFundImportPlugin_7", "taxc-totf"), message);
        checkNumeric(bqyjse, ResManager.loadKDString("本期已缴费额", "EmploymentFundImportPlugin_8", "taxc-totf"), message);
    }

    private static void errorMsg(StringBuilder errors, String msg) {
        // Appends the message followed by lineFeed.
        errors.append(msg).append(lineFeed);
    }

    private static void setDefaultValue(JSONObject rowData) {
        // Averagesalary = salary / staff count, rounded to 2 decimals with HALF_UP. For example,
        // 1000000 / 30 = 33333.33. Both are read as checkNumeric accepts them, thousands separators
        // included, and a missing value counts as zero. With a staff count of zero or less, the
        // imported averagesalary is kept.
        BigDecimal staffnumbers = Optional.ofNullable(rowData.getString("staffnumbernew")).map(v -> new BigDecimal(v.replaceAll(",", ""))).orElse(BigDecimal.ZERO);
        BigDecimal salary = Optional.ofNullable(rowData.getString("salary")).map(v -> new BigDecimal(v.replaceAll(",", ""))).orElse(BigDecimal.ZERO);
        BigDecimal averagesalary = rowData.getBigDecimal("averagesalary");
        if ((staffnumbers.compareTo(BigDecimal.ZERO) > 0)) {
            averagesalary = salary.divide(staffnumbers, 2, RoundingMode.HALF_UP);
            rowData.put("averagesalary", averagesalary);
        }
    }

    /**
     * A null value passes and returns true. Commas are stripped first, then the pattern needs an
     * optional sign, at least one leading digit and at most one dot: "1,234.5" and "5." pass,
     * while ".5", "1.2.3" and an empty string fail.
     */
    private boolean checkNumeric(String value, String fieldName, StringBuilder message) {
        if (value == null) {
            return true;
        }
        value = value.replaceAll(",", "");
        if (!value.matches("^[+-]?\\d+[\\.\\d]?\\d*+$")) {
            errorMsg(message, String.format(ResManager.loadKDString("%s：格式不正确", "EmploymentFundImportPlugin_9", "taxc-totf"), fieldName));
            return false;
        }

        return true;
    }
}
