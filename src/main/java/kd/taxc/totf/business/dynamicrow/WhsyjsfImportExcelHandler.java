/*
 * Fills the declaration date for an imported declaration sheet and checks that the sheet's tax
 * period fits the organization's filing interval. initImportData stamps the date into the shared
 * result map and then calls cheackDate. cheackDate reads the org and the period start and end from
 * that map and looks up the tax limit through WhsyjsfUtils. It derives the expected period bounds
 * from the limit and throws a business exception on any mismatch. getBillNo issues a new
 * declaration number for the query entity and does not use its arguments.
 */
package kd.taxc.totf.business.dynamicrow;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.refactor.declare.ImportExcelHandler;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.ImportDataVo;
import kd.taxc.totf.common.utils.WhsyjsfUtils;

public class WhsyjsfImportExcelHandler implements ImportExcelHandler {

    /**
     * Entity key passed to the number generator in getBillNo.
     */
    private static final String TOTF_WHSYJS_DECLARE_QUERY="totf_whsyjs_declare_query";
    @Override
    public void initImportData(ImportDataVo importDataVo, Map<String, String> resultMap) {
        Date declaredate = new Date();
        // The date is today reduced to its day start by getDayFirst, then formatted; it is written
        // before validation runs, so it is already in the map when cheackDate throws.
        resultMap.put("tcvat_nsrxx#1#declaredate", DateUtils.format(DateUtils.getDayFirst(declaredate)));
        cheackDate(resultMap);

    }

    /**
     * Validation runs only when org, period start and period end are all non-blank; otherwise it
     * returns without checks. An org value that is not numeric makes Long.valueOf throw.
     */
    public void cheackDate(Map<String, String> resultMap) {
        if (StringUtils.isNotBlank(resultMap.get("tcvat_nsrxx#1#org"))
                && StringUtils.isNotBlank(resultMap.get("tcvat_nsrxx#1#skssqq"))
                && StringUtils.isNotBlank(resultMap.get("tcvat_nsrxx#1#skssqz"))) {
            Long orgid = Long.valueOf(resultMap.get("tcvat_nsrxx#1#org"));
            // 取申报开始时间
            Date skssqq = DateUtils.stringToDate(resultMap.get("tcvat_nsrxx#1#skssqq"),
                    resultMap.get("tcvat_nsrxx#1#skssqq").contains(ResManager.loadKDString("日", "WhsyjsfImportExcelHandler_0", "taxc-totf", new Object[0])) ? DateUtils.YYYYMMDD_CHINESE : "yyyy-MM-dd");
            // Each date is parsed with the Chinese year-month-day pattern when its text contains
            // the localized day character, and as yyyy-MM-dd otherwise.
            Date skssqz = DateUtils.stringToDate(resultMap.get("tcvat_nsrxx#1#skssqz"),
                    resultMap.get("tcvat_nsrxx#1#skssqz").contains(ResManager.loadKDString("日", "WhsyjsfImportExcelHandler_0", "taxc-totf", new Object[0])) ? DateUtils.YYYYMMDD_CHINESE : "yyyy-MM-dd");
            // The limit is looked up for the month after the period start; a null result means no
            // collection item fits and is rejected with the same message as a period mismatch.
            String taxlimit = WhsyjsfUtils.getTaxlimit(orgid,DateUtils.addMonth(skssqq,1));
            if(null==taxlimit) {
                throw new KDBizException(ResManager.loadKDString("没有符合纳税期限的征收品目","WhsyjsfImportExcelHandler_1", "taxc-totf", new Object[0]));
            }
            Date startdate=null;
            Date enddate=null;
            // Each known limit maps the period start to the bounds of the month, season, half-year
            // or year that contains it. For example, under a season limit, a start on the second
            // month of a quarter differs from the quarter's first day and is rejected below.
            switch (taxlimit) {
                case "month":
                    startdate = DateUtils.getFirstDateOfMonth(skssqq);
                    enddate  = DateUtils.getLastDateOfMonth(skssqq);
                    break;
                case "season":
                    startdate = DateUtils.getFirstDateOfSeason(skssqq);
                    enddate  = DateUtils.getLastDateOfSeason(skssqq);
                    break;
                case "halfyear":
                    startdate = DateUtils.getFirstDateOfHalfYear(skssqq);
                    enddate  = DateUtils.getLastDateOfHalfYear(skssqq);
                    break;
                case "year":
                    startdate = DateUtils.getFirstDateOfYear(skssqq);
                    enddate  = DateUtils.getLastDateOfYear(skssqq);
                    break;
                default:
                    startdate = DateUtils.stringToDate("1900-01-31");
                    enddate  = DateUtils.stringToDate("1900-01-01");
                    break;
            }

            // The computed end is reduced with getDayFirst before comparing, so the period end
            // must be the day start of the period's last day; both checks are exact millisecond
            // matches, and only a full match avoids the exception.
            if(startdate.getTime()==skssqq.getTime() && DateUtils.getDayFirst(enddate).getTime()==skssqz.getTime()) {
            }else {
                throw new KDBizException(ResManager.loadKDString("没有符合纳税期限的征收品目","WhsyjsfImportExcelHandler_1", "taxc-totf", new Object[0]));
            }

        }

    }

    @Override
    public String getBillNo(String id, String skssqz) {
        return DeclareServiceHelper.generateSBBNo(TOTF_WHSYJS_DECLARE_QUERY);
    }

}
