/*
 * Validates each row of a batch import of deduction item account records before passing the batch
 * to the standard import save. Checks on each row run in this order: date text, month alignment,
 * period length, tax organization lookup and license, a matching collection item and its payment
 * period, tax office, and overlap with existing records under the same key fields. The first
 * failing row ends the whole call with a failed ApiResult from mockResult, so super.save runs only
 * when every row passes. A passing row may get its tax office filled in by setDefaultData before
 * the save.
 */
package kd.taxc.totf.opplugin.account;

import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.license.plugin.common.AbstractLicenseCheckBatchImportPlugin;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.totf.business.account.AccountServiceHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class TaxableDeductItemAccountImportPlugin extends BatchImportPlugin {

    private static Log logger = LogFactory.getLog(TaxableDeductItemAccountImportPlugin.class);

    private static final String STARTDATE = "startdate";
    private static final String ENDDATE = "enddate";

    /**
     * Month counts from DateUtils.getMonthDiff that save's switch maps to a period kind: 1 gives
     * month, 3 season, 6 halfyear and 12 year.
     */
    public static final int TAXLIMIT_MONTH = 1;

    public static final int TAXLIMIT_SEASON = 3;

    public static final int TAXLIMIT_HALF_YEAR = 6;

    public static final int TAXLIMIT_YEAR = 12;

    @Override
    protected ApiResult save(List<ImportBillData> billdatas, ImportLogger importLogger) {
        for (ImportBillData billdata : billdatas) {
            JSONObject data=billdata.getData();
            // Both dates are checked as text first, so data.getDate below runs only on strings
            // that parse. Blank text also fails here.
            if (!checkDate(data.getString(STARTDATE))) {
                return mockResult(ResManager.loadKDString("费款所属期起:日期格式错误,正确格式为: YYYY-MM-DD",
                        "TaxableDeductItemAccountImportPlugin_9", "taxc-totf", new Object[0]));
            }
            if (!checkDate(data.getString(ENDDATE))) {
                return mockResult(ResManager.loadKDString("费款所属期止:日期格式错误,正确格式为: YYYY-MM-DD",
                        "TaxableDeductItemAccountImportPlugin_10", "taxc-totf", new Object[0]));
            }
            Date startdate = data.getDate(STARTDATE);
            Date enddate = data.getDate(ENDDATE);
            Date startDay = DateUtils.getFirstDateOfMonth(startdate);
            Date endDay = DateUtils.getLastDateOfMonth(enddate);
            // Alignment is compared through formatted strings, not Date objects. For example,
            // 2024-01-15 has the first-of-month 2024-01-01, the two strings differ, and the row is
            // rejected.
            if (!DateUtils.format(startdate).equals(DateUtils.format(startDay))) {
                return mockResult(ResManager.loadKDString("【费款所属期起】必须是月第一天",
                        "TaxableDeductItemAccountImportPlugin_0", "taxc-totf", new Object[0]));
            }
            if (!DateUtils.format(enddate).equals(DateUtils.format(endDay))) {
                return mockResult(ResManager.loadKDString("【费款所属期止】必须是月最后一天",
                        "TaxableDeductItemAccountImportPlugin_1", "taxc-totf", new Object[0]));
            }
            // Rejects an end that getDayDiff counts as on or before the start.
            if (DateUtils.getDayDiff(startdate, enddate) <= 0) {
                return mockResult(ResManager.loadKDString("【费款所属期止】必须大于【费款所属期起】",
                        "TaxableDeductItemAccountImportPlugin_2", "taxc-totf", new Object[0]));
            }
            int monthDiff = DateUtils.getMonthDiff(startdate, enddate);
            String taxlimit = null;
            // A month count other than 1, 3, 6 or 12 leaves taxlimit null, and validDateRange
            // decides how such a range is handled.
            switch (monthDiff) {
                case TAXLIMIT_MONTH:
                    taxlimit = "month";
                    break;
                case TAXLIMIT_SEASON:
                    taxlimit = "season";
                    break;
                case TAXLIMIT_HALF_YEAR:
                    taxlimit = "halfyear";
                    break;
                case TAXLIMIT_YEAR:
                    taxlimit = "year";
                    break;
                default:
                    break;
            }
            boolean isValidDate = DateUtils.validDateRange(taxlimit, startdate, enddate);
            if (!isValidDate) {
                return mockResult(ResManager.loadKDString("【费款所属期起】【费款所属期止】范围必须是整月、整季、半年、整年",
                        "TaxableDeductItemAccountImportPlugin_3", "taxc-totf", new Object[0]));
            }
            // The org column must be an object with a number. The tax main record found by that
            // number supplies the org id that every later lookup uses.
            String orgNumber = data.getJSONObject("org").getString("number");
            TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgNum(orgNumber);
            if (!result.isSuccess()) {
                return mockResult(result.getMessage());
            }
            if (EmptyCheckUtils.isEmpty(result.getData())) {
                return mockResult(
                        ResManager.loadKDString("填写的税务组织不存在", "TaxableDeductItemAccountImportPlugin_6", "taxc-totf", new Object[0]));
            }
            DynamicObject taxMain = result.getData();
            Long orgId = taxMain.getLong("taxorg.id");
            StringBuilder message = orgLicenseCheckMessage(orgNumber, orgId);
            // The license check writes into the builder, and any text it leaves there rejects the
            // row with that text.
            if (StringUtils.isNotEmpty(message)) {
                return mockResult(message.toString());
            }
            TaxResult<List<DynamicObject>> taxResult = TaxcMainDataServiceHelper.queryTaxcMainQtsfByOrgId(Collections.singletonList(orgId));
            // If this lookup fails or returns nothing, the row skips the item and payment period
            // checks and goes on to the tax office check.
            if (taxResult.isSuccess() && EmptyCheckUtils.isNotEmpty(taxResult.getData())) {
                DynamicObjectCollection collection = taxResult.getData().get(0).getDynamicObjectCollection("qtsfentity");
                // Takes the first entry with collection rate number 0096 whose effective range
                // takes in both the start and the end. An exact match on a bound also counts, and
                // a null effectiveend is passed to isEffectiveDate as it is.
                Optional<DynamicObject> card = collection.stream()
                        .filter(e -> "0096".equals(e.get("collectrate.number")))
                        .filter(e -> {
                            // Rewrapping the value as a plain Date lets startdate.equals compare
                            // only the millisecond time.
                            Date start = new Date(e.getDate("effectivestart").getTime());
                            Date end = e.getDate("effectiveend") != null ? new Date(e.getDate("effectiveend").getTime()) : null;
                            logger.info("应税服务减除项目清单引入-start:{}-end:{}-startdate:{}-enddate:{}", start, end, startdate, enddate);
                            return (startdate.equals(start) || DateUtils.isEffectiveDate(startdate, start, end)) && (enddate.equals(end) || DateUtils.isEffectiveDate(enddate, start, end));
                        })
                        .findFirst();
                if (!card.isPresent()) {
                    return mockResult(
                            ResManager.loadKDString("没有符合缴纳期限的征收品目", "TaxableDeductItemAccountImportPlugin_5", "taxc-totf", new Object[0]));
                } else {
                    String taxperiod = card.get().getString("taxperiod");
                    // A monthly period passes whatever the entry's taxperiod is. Any other period
                    // must equal it, so a season row against a year entry is rejected.
                    if (!"month".equals(taxlimit) && !StringUtils.equals(taxlimit, taxperiod)) {
                        return mockResult(ResManager.loadKDString("填写的费期与缴纳期限不符",
                                "TaxableDeductItemAccountImportPlugin_4", "taxc-totf", new Object[0]));
                    }
                }
            }


            JSONObject taxoffice = billdata.getData().getJSONObject("taxoffice");
            // An absent tax office is accepted and filled in later. A tax office that is present
            // must carry the same number as the tax main's office.
            if (taxoffice != null && !Objects.equals(taxoffice.get("number"), taxMain.get("taxoffice.number"))) {
                return mockResult(ResManager.loadKDString("税务机关与基础资料主管税务机关信息不符",
                        "TaxableDeductItemAccountImportPlugin_7", "taxc-totf", new Object[0]));
            }
            String kpfnsrsbh = data.getString("kpfnsrsbh");
            String itemname = data.getString("itemname");
            String vouchertype = data.getString("vouchertype");
            String vouchernumber = data.getString("vouchernumber");
            // Looks up existing records that share issuer tax id, item name, voucher type, voucher
            // number and org. Records without a start date are ignored, and any record for which
            // checkTimeRepeat returns false counts as a conflict.
            DynamicObjectCollection collection = AccountServiceHelper.queryTaxableDeductItemAccount(kpfnsrsbh, itemname, vouchertype, vouchernumber, orgId);
            if (CollectionUtils.isNotEmpty(collection)) {
                List<DynamicObject> existCollection = collection.stream().filter(a -> a.getDate("startdate") != null).filter(
                        a -> !DateUtils.checkTimeRepeat(a.getDate("startdate"), a.getDate("enddate"), startdate, enddate)
                ).collect(Collectors.toList());
                if (existCollection.size() > 0) {
                    return mockResult(ResManager.loadKDString("”开票方纳税人识别号” “服务项目名称” “凭证种类” “凭证号码” “税务组织”的组合值重复时，费款所属期起止的日期不能有交集，请至少修改一项。", "TaxableDeductItemAccountImportPlugin_11", "taxc-totf", new Object[0]));
                }
            }

            // Reached only after every check on this row has passed.
            setDefaultData(billdata, taxoffice, taxMain);
        }
        return super.save(billdatas, importLogger);
    }


    private StringBuilder orgLicenseCheckMessage(String orgNumber, Long orgId) {
        StringBuilder message = new StringBuilder();
        AbstractLicenseCheckBatchImportPlugin.checkOrg(orgNumber, orgId, message, "totf");
        return message;
    }

    private ApiResult mockResult(String resultData) {
        ApiResult result = new ApiResult();
        result.setMessage(resultData);
        result.setSuccess(false);
        return result;
    }

    /**
     * Adds a tax office reference by number, marked with importprop number and taken from the tax
     * main record. A row that already has a tax office is left unchanged.
     */
    private void setDefaultData(ImportBillData data, JSONObject taxoffice, DynamicObject taxMain) {
        if (taxoffice == null) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("importprop", "number");
            jsonObject.put("number", taxMain.get("taxoffice.number"));
            data.getData().put("taxoffice", jsonObject);
        }
    }

    /**
     * Accepts only non-blank text that DateUtils.stringToDate can parse and that checkLeapYear
     * then accepts under the yyyy-MM-dd pattern.
     */
    private boolean checkDate(String dateStr) {
        if (kd.bos.dataentity.utils.StringUtils.isBlank(dateStr)) {
            return false;
        }
        String format = "yyyy-MM-dd";
        try {
            DateUtils.stringToDate(dateStr);
        } catch (Exception e) {
            return false;
        }
        return checkLeapYear(dateStr, format);
    }

    /**
     * Rejects February 29 in non-leap years. With the default smart resolver, LocalDate.parse
     * turns 2023-02-29 into 2023-02-28, so the text itself is checked: a non-leap year with text
     * ending in -02-29 gives false, while 2024-02-29 passes. Text that does not fit the pattern
     * also gives false.
     */
    private static boolean checkLeapYear(String dateStr, String format) {
        try {
            DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern(format);
            LocalDate localDate = LocalDate.parse(dateStr, dateTimeFormatter);
            if (localDate.isLeapYear() || !dateStr.endsWith("-02-29")) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }
}
