/*
 * Finds an organization's culture-construction-fee registration period and the date range to fetch
 * for a declaration. getTaxCard supplies the registration entries. getTaxlimit and
 * getRangeTaxlimit pick the first entry valid for a date or a whole range and return its
 * taxperiod. getStartAndEndDate turns a declaration date and that taxperiod into a start/end map.
 * No state is shared, and each lookup queries the registration again.
 */
package kd.taxc.totf.common.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 文化事业建设费工具类
 */
public class WhsyjsfUtils {

    /**
     * 取组织征收品目的文化事业建设费数据
     */
    private static List<DynamicObject> getTaxCard(Long orgid) {
        // Only the first registration record is read, and only entries whose collection item
        // number is "0096" are kept. A failed or empty query gives an empty ArrayList.
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainQtsfByOrgId(Collections.singletonList(orgid));
        if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
            DynamicObject taxMain = result.getData().get(0);
            return taxMain.getDynamicObjectCollection("qtsfentity").stream()
                    .filter(d -> "0096".equals(d.getString("collectrate.number")))
                    .collect(Collectors.toList());
        }
        return new ArrayList<>();
    }

    /**
     * 获取orgId和申报所属期起对应的文化事业建设费税种认定表的纳税期限
     */
    public static String getTaxlimit(Long orgid, Date date) {
        // Validity is tested against the first day of the previous month; for example, any date in
        // April tests the first of March. Null is returned when no entry covers it.
        Date preMonth = DateUtils.addMonth(DateUtils.getFirstDateOfMonth(date),-1);
        List<DynamicObject> cards = getTaxCard(orgid);
        Optional<DynamicObject> card = cards.stream()
                .filter(e -> isEffectiveDate(preMonth,null,e.getDate("effectivestart"),e.getDate("effectiveend")))
                .findFirst();
        return card.map(c->c.getString("taxperiod")).orElse(null);
    }
    /**
     * 获取orgId和起始到截止日期的所在期间对应的文化事业建设费税种认定表的纳税期限
     */
    public static String getRangeTaxlimit(Long orgid, Date startdate, Date enddate) {
        // The entry must cover both startdate and enddate, and the first such entry in
        // registration order wins.
        List<DynamicObject> cards = getTaxCard(orgid);
        Optional<DynamicObject> card = cards.stream()
                .filter(e -> DateUtils.isEffectiveDate(startdate,e.getDate("effectivestart"),e.getDate("effectiveend")))
                .filter(e -> DateUtils.isEffectiveDate(enddate,e.getDate("effectivestart"),e.getDate("effectiveend")))
                .findFirst();
        return card.map(c->c.getString("taxperiod")).orElse(null);
    }

    /**
     * 获取文化事业建设费取数日期范围，不在申报期的不拉取数据
     * @param date 申报所属期
     * @param taxlimit 缴纳期限
     */
    public static Map<String, Date> getStartAndEndDate(Date date, String taxlimit) {
        Date startdate = null;
        Date enddate = null;
        // preMonth is the first day of the month before date, and the periodic cases derive their
        // range from it.
        Date preMonth = DateUtils.addMonth(DateUtils.getFirstDateOfMonth(date), -1);

        // taxlimit must be non-null, because a switch on a null String throws
        // NullPointerException. Unknown values leave both dates null.
        switch (taxlimit) {
            case "month":
                startdate = DateUtils.getFirstDateOfMonth(preMonth);
                enddate = DateUtils.getLastDateOfMonth(preMonth);
                break;
            case "season":
                // Quarterly ranges open only in months 1, 4, 7 and 10. A date in April gives
                // preMonth in March and the January–March quarter, while a date in May leaves the
                // range unset.
                if (Arrays.asList(1, 4, 7, 10).contains(DateUtils.getMonthOfDate(date))) {
                    startdate = DateUtils.getFirstDateOfSeason(preMonth);
                    enddate = DateUtils.getLastDateOfSeason(preMonth);
                }
                break;
            case "halfyear":
                // Only January and July open a range, which covers the half-year containing
                // preMonth.
                if (Arrays.asList(1, 7).contains(DateUtils.getMonthOfDate(date))) {
                    startdate = DateUtils.getFirstDateOfHalfYear(preMonth);
                    enddate = DateUtils.getLastDateOfHalfYear(preMonth);
                }
                break;
            case "year":
                // Only January opens a range, which covers the calendar year containing preMonth,
                // that is, the previous year.
                if (1 == DateUtils.getMonthOfDate(date)) {
                    startdate = DateUtils.getFirstDateOfYear(preMonth);
                    enddate = DateUtils.getLastDateOfYear(preMonth);
                }
                break;
            case "count":
                // Per-occurrence fees use the declaration date itself as both ends.
                startdate = date;
                enddate = date;
                break;
            default:
                break;
        }
        // An empty map means the date falls outside the declaration window and no data is fetched.
        // Otherwise enddate is passed through DateUtils.getDayFirst.
        if (null != startdate && null != enddate) {
            HashMap<String, Date> map = new HashMap<>();
            map.put("startdate", startdate);
            map.put("enddate", DateUtils.getDayFirst(enddate));
            return map;
        }
        return Collections.emptyMap();

    }


    /**
     * 判断日期是否落在有效期内：date1（及非空的date2）等于起止日期或在有效期范围内
     */
    private static boolean isEffectiveDate(Date date1, Date date2, Date start, Date end) {
        // Bounds are copied before the checks. A start equal to date1 counts as valid whatever
        // DateUtils.isEffectiveDate does at that boundary.
        Date startdate = new Date(start.getTime());
        Date enddate = end!=null ? new Date(end.getTime()) : null;
        // getTaxlimit passes null for date2, so only date1 is tested. Otherwise date2 must also
        // equal the end or fall inside the range.
        if(null==date2){
            return startdate.equals(date1)?true:DateUtils.isEffectiveDate(date1,startdate,enddate);
        }else{
            return (startdate.equals(date1)|| DateUtils.isEffectiveDate(date1,startdate,enddate)) && (date2.equals(enddate)||DateUtils.isEffectiveDate(date2,startdate,enddate));
        }
    }
}
