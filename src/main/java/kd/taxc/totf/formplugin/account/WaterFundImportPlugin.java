/*
 * Validates imported local water conservancy construction fund ledger rows and fills in their
 * computed fields before the base batch importer saves them. beforeSave first loads every
 * referenced organization and its zero-declaration parameter in one pass. It then walks the rows
 * in order, checking tax organization, tax office, zero declaration, taxable amount, levy item,
 * tax period, tax card, overlapping ledgers and deduction code. A row that fails a check is logged
 * and removed. A row that passes gets its rate, payable, deduction and net amounts written back
 * into its JSON. The remaining list is then handed to the base class.
 */
package kd.taxc.totf.formplugin.account;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.ZspmConstant;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.license.plugin.common.AbstractLicenseCheckBatchImportPlugin;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.totf.business.account.OtherIncomeService;
import kd.taxc.totf.common.enums.TaxTypeEnum;

/**
 * @Description 其他收入之地方水利建设基金导入
 */
public class WaterFundImportPlugin extends AbstractLicenseCheckBatchImportPlugin {

    /**
     * Upper bound for the taxable amount, meaning 13 integer digits and 2 decimals; largeMaxValue
     * rejects anything strictly greater.
     */
    public static final BigDecimal MAX_VALUE = new BigDecimal("9999999999999.99");
    /**
     * Used with String.matches, so the whole input must match: "0" or a positive integer without a
     * leading zero, such as "120"; "012" and "-5" fail.
     */
    public static final String INT_REGEX = "^[1-9]\\d*|0$";
    /**
     * Whole-string match for a positive decimal with a point: either a nonzero integer part such
     * as "12.5", or "0." followed by digits containing a nonzero one such as "0.05".
     */
    public static final String DOUBLE_REGEX = "^[1-9]\\d*\\.\\d*|0\\.\\d*[1-9]\\d*$";
    /**
     * This code and JZZXQY_NUMBER are the two deduction codes that get the 10% deduction in
     * beforeSave.
     */
    private static final String JZJMCODE_NUMBER = "6499042402";
    private static final String JZZXQY_NUMBER = "3499032401";
    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        // 查询组织数据
        List<String> orgNumberList = billdatas.stream().filter(i -> i.getData().getJSONObject("org") != null)
                .map(i -> i.getData().getJSONObject("org").getString("number")).collect(Collectors.toList());
        // The organization lookup is batched so the loop below reads from orgMap instead of
        // querying once per row.
        QFilter qFilter = new QFilter("number", "in", orgNumberList);
        DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org", "id,number,name", new QFilter[]{qFilter});
        List<Long> orgIdList = orgs.stream().map(d -> d.getLong("id")).collect(Collectors.toList());
        // Keyed by organization id; a value of Boolean true marks the organization for zero
        // declaration, and such rows are rejected below.
        Map<Long, Object> zerodeclareSljsjjMap = SystemParamUtil.getAppParameterBatch("totf", "zerodeclare_sljsjj", orgIdList);
        // If two organizations share a number, the merge function keeps the first one.
        Map<String, DynamicObject> orgMap = orgs.stream().collect(Collectors.toMap(i -> (i.getString("number")), i -> (i), (o, n) -> o));

        // Rows are removed through the iterator while looping, which avoids a
        // ConcurrentModificationException on the list.
        Iterator<ImportBillData> iterator = billdatas.iterator();
        while (iterator.hasNext()) {
            ImportBillData importBillData = iterator.next();
            // The row's start index identifies the row in every failure message.
            int index = importBillData.getStartIndex();
            JSONObject data = importBillData.getData();
            JSONObject orgJsonObject = data.getJSONObject("org");
            JSONObject taxofficeJsonObject = data.getJSONObject("taxoffice");
            JSONObject zspmJsonObject = data.getJSONObject("zspm");

            // Rows missing org, zspm or taxoffice, or whose org number was not found, are skipped
            // without a log entry. They stay in the list unchanged and go on to super.beforeSave.
            if (orgJsonObject == null) {
                continue;
            }
            if (zspmJsonObject == null) {
                continue;
            }
            if (taxofficeJsonObject == null) {
                continue;
            }

            String number = orgJsonObject.getString("number");
            DynamicObject org = orgMap.get(number);
            if (org == null) {
                continue;
            }
            // The organization must be a valid tax organization before any other check runs.
            if (!TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong("id")).isSuccess()) {
                logger.fail().log(index, String.format(ResManager.loadKDString("税务组织未审核或不可用，无法引入数据：编码%s。", "WaterFundImportPlugin_0", "taxc-totf", new Object[0]), org.get("number")));
                iterator.remove();
                continue;
            }

            //税务机关
            DynamicObject taxofficeExist = QueryServiceHelper.queryOne("bastax_taxorgan", "id,enable", new QFilter[]{
                    new QFilter("number", "=", taxofficeJsonObject.get("number"))});
            // The tax office is queried per row by its number; a missing office or one whose
            // enable flag is "0" rejects the row.
            if (taxofficeExist == null) {
                logger.fail().log(index, String.format(ResManager.loadKDString("引入时找不到税务机关.税务机关编码=“%s”的税务机关。", "WaterFundImportPlugin_1", "taxc-totf", new Object[0]), taxofficeJsonObject.get("number")));
                iterator.remove();
                continue;
            }
            if (taxofficeExist.getString("enable").equals("0")) {
                logger.fail().log(index, ResManager.loadKDString("税务机关为禁用状态。", "WaterFundImportPlugin_2", "taxc-totf", new Object[0]));
                iterator.remove();
                continue;
            }

            //零申报校验
            Boolean zeroDeclare = (Boolean) zerodeclareSljsjjMap.get(org.getLong("id"));
            // A missing parameter or false lets the row through; only an explicit true rejects it.
            if (zeroDeclare != null) {
                if (zeroDeclare) {
                    logger.fail().log(index, String.format(ResManager.loadKDString("“%s”的“水利建设基金”为核定零申报，不能引入台账。",
                                                                                  "WaterFundImportPlugin_3", "taxc-totf", new Object[0]), org.getString("name")));
                    iterator.remove();
                    continue;
                }
            }

            // 应税项校验
            if (!isNumeric(data.getString("taxableitem")) || largeMaxValue(data.getBigDecimal("taxableitem"))) {
                logger.fail().log(index, ResManager.loadKDString("“应税项”数值格式错误，数值限制为整数13位，小数2位，且大于等于0。",
                                                                 "WaterFundImportPlugin_4", "taxc-totf", new Object[0]));
                iterator.remove();
                continue;
            }

            //征收品目必须是地方水利建设基金0089
            if(!"0089".equals(zspmJsonObject.getString("number"))){
                logger.fail().log(index, String.format(ResManager.loadKDString("引入时找不到征收品目.编码=“%s”的征收品目。",
                        "WaterFundImportPlugin_5", "taxc-totf", new Object[0]), zspmJsonObject.getString("number")));
                iterator.remove();
                continue;
            }
            // 税款所属期
            Date startdate = null;
            Date enddate = null;
            Optional<DynamicObject> cardRowOpt;
            String taxperiod;
            try {
                // Parse failures, and null dates reaching equals, throw into the catch below,
                // where the exception message becomes the row's failure log.
                startdate = DateUtils.stringToDate2(data.getString("startdate"));
                enddate = DateUtils.stringToDate2(data.getString("enddate"));
                // The period has to cover whole months, for example 2 Jan fails and 1 Jan through
                // 31 Mar passes.
                if (!startdate.equals(DateUtils.getFirstDateOfMonth(startdate))) {
                    logger.fail().log(index, ResManager.loadKDString("税款所属期起必须为月初。", "WaterFundImportPlugin_6", "taxc-totf", new Object[0]));
                    iterator.remove();
                    continue;
                }
                if (!enddate.equals(DateUtils.getLastDateOfMonth2(enddate))) {
                    logger.fail().log(index, ResManager.loadKDString("税款所属期止必须为月末。", "WaterFundImportPlugin_7", "taxc-totf", new Object[0]));
                    iterator.remove();
                    continue;
                }
                if (startdate.after(enddate)) {
                    logger.fail().log(index, ResManager.loadKDString("“税款所属期起”应早于“税款所属期止”。", "WaterFundImportPlugin_8", "taxc-totf", new Object[0]));
                    iterator.remove();
                    continue;
                }

                // Looks up the organization's tax card row for this levy item covering the period;
                // its taxperiod and amountrate drive the checks and amounts below.
                cardRowOpt = OtherIncomeService.getCardRow(org.getLong("id"), ZspmConstant.ID_DFSLJSJJ_ZPSM, startdate, enddate);
                if (!cardRowOpt.isPresent()) {
                    logger.fail().log(index, ResManager.loadKDString("当前税期不存在有效的“地方水利建设基金”征收品目，请前往“基础设置”进行维护。", "WaterFundImportPlugin_9", "taxc-totf", new Object[0]));
                    iterator.remove();
                    continue;
                }

                //校验税款所属期
                taxperiod = cardRowOpt.get().getString("taxperiod");
                String taxLimit = DateUtils.getTaxLimit(startdate, enddate);
                // The imported start and end must produce the same period kind as the card's
                // payment period.
                if (!taxLimit.equals(taxperiod)) {
                    logger.fail().log(index, ResManager.loadKDString("引入的属期和税种卡片缴纳属期不一致，请检查。", "WaterFundImportPlugin_10", "taxc-totf", new Object[0]));
                    iterator.remove();
                    continue;
                }
            } catch (Exception e) {
                logger.fail().log(index, e.getMessage());
                iterator.remove();
                continue;
            }

            // 期间相交校验
            Optional<DynamicObject> existsAccountOpt = OtherIncomeService.queryExistsAccount("totf_water_fund", org.getLong("id"), taxofficeExist.getLong("id"),
                    ZspmConstant.ID_DFSLJSJJ_ZPSM, startdate, enddate);
            // Rejects the row if the water fund ledger already has a record for the same
            // organization, tax office and item whose period intersects this one, and names that
            // record's bill number.
            if (existsAccountOpt.isPresent()) {
                logger.fail().log(index, String.format(ResManager.loadKDString("税务组织当前税款所属期已存在期间相交的数据 “%s”，请修改。", "WaterFundImportPlugin_11", "taxc-totf", new Object[0]), existsAccountOpt.get().getString("billno")));
                iterator.remove();
                continue;
            }

            //减免性质代码 校验
            JSONObject taxdeduction = data.getJSONObject("taxdeduction");
            DynamicObject taxDeductionObj = null;
            if (taxdeduction != null) {
                String zspmNumber = zspmJsonObject.getString("number");

                DynamicObject zspm = QueryServiceHelper.queryOne("tpo_zspm", "taxtype.number", new QFilter[]{new QFilter("number", "=", zspmNumber)});
                String taxdeductionNumber = taxdeduction.getString("number");
                taxDeductionObj = QueryServiceHelper.queryOne("tpo_taxdeduction", "deductiontype,number,taxcategory.number",
                        new QFilter[]{new QFilter("number", "=", taxdeductionNumber)});

                // The deduction code must exist and belong to the same tax category as the levy
                // item's tax type.
                if (taxDeductionObj == null || zspm == null || !taxDeductionObj.getString("taxcategory.number").equals(zspm.getString("taxtype.number"))) {
                    logger.fail().log(index, String.format(ResManager.loadKDString("减免性质代码不符合要求。", "WaterFundImportPlugin_12", "taxc-totf", new Object[0]), org.getString("name")));
                    iterator.remove();
                    continue;
                }
            }

            //其他字段赋值
            BigDecimal amountrate = cardRowOpt.get().getBigDecimal("amountrate");
            //征收项目
            data.put("zsxm", TaxTypeEnum.TAXTYPE_024.getZsxm());
            //应征税率
            data.put("rate", amountrate);
            //应纳税额
            BigDecimal amount = isNumeric(data.getString("taxableitem")) ?
                    ((data.getBigDecimal("taxableitem")).multiply(amountrate)).setScale(2, BigDecimal.ROUND_HALF_UP)
                    : BigDecimal.ZERO;
            data.put("amount", amount);
            //减免税额
            BigDecimal deductionamount = BigDecimal.ZERO;
            // Deduction type "1" deducts the whole payable amount, so the net amount becomes zero.
            // Codes in the two constants deduct 10%. Any other code, or none, deducts nothing. For
            // example, with taxable 12345.67 and rate 0.005, the amount is 61.73. The 10%
            // deduction is 6.17 and the net amount is 55.56.
            if (taxDeductionObj != null && "1".equals(taxDeductionObj.getString("deductiontype")))
            {
                deductionamount = data.getBigDecimal("amount");
            } else if (taxDeductionObj != null && Arrays.asList(JZZXQY_NUMBER,JZJMCODE_NUMBER).contains(taxDeductionObj.getString("number"))) {
                // These two codes deduct 10% of the amount, rounded half up to 2 places as the bill
                // does; for example, 12.35 × 0.1 = 1.235 gives 1.24.
                deductionamount = data.getBigDecimal("amount").multiply(new BigDecimal("0.1")).setScale(2, BigDecimal.ROUND_HALF_UP);
            }
            // The net amount below is amount minus this deduction; payperiod comes from the tax
            // card, and the row is marked as declared and as imported.
            data.put("deductionamount", deductionamount);
            //本期应补退税额
            data.put("bqybtse", amount.subtract(deductionamount));
            //缴纳期间
            data.put("payperiod", taxperiod);
            // 申报状态
            data.put("declaration", "1");
            // 数据来源
            data.put("sourcedata", "import");
        }
        // Only rows that passed, plus the rows skipped silently above, are passed to the base
        // class.
        super.beforeSave(billdatas, logger);
    }

    /**
     * Same application id as the one used for the zero-declaration parameter lookup.
     */
    public String getAppId() {
        return "totf";
    }

    /**
     * Delegates unchanged to the base class save.
     */
    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        return super.save(rowdatas, logger);
    }


    /**
     * True for any string matching DOUBLE_REGEX or INT_REGEX; null is false.
     */
    public boolean isNumeric(String input) {
        if (input == null) {
            return false;
        }
        return (input.matches(DOUBLE_REGEX) || isInteger(input));
    }

    /**
     * Null-guarded so callers can pass a missing JSON field directly.
     */
    public boolean isInteger(String input) {
        if (input == null) {
            return false;
        }
        return input.matches(INT_REGEX);

    }

    /**
     * A null amount is not treated as too large.
     */
    public boolean largeMaxValue(BigDecimal amount) {
        return amount != null && amount.compareTo(MAX_VALUE) > 0;
    }
}
