/*
 * Runs lookups against totf_tysb_declare_main, each narrowed to one organisation and tax
 * authority. querySbbIds collects record ids for a template type inside one calendar month.
 * zspmExists and queryPrePeriodExists test whether an entry row has an exact start date, end date
 * and zspm; the second also matches template type and takes its period from DateUtils.getPreDate.
 * getSkssqMap touches no database and only scans row maps for date bounds. The methods share no
 * state and need no call order.
 */
package kd.taxc.totf.business.declare.tysb;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class TysbServiceHelper {

    //获取申报日期所在月份内指定模板类型的申报表id集合
    public static List<Long> querySbbIds(Long orgid,Long taxoffice,Date declaredate,String templateType){
        // Both bounds come from the declare date's own month, so any declare date in a month
        // selects records from that month's first to last date, inclusive at both ends.
        Date firstDateOfMonth = DateUtils.getFirstDateOfMonth(declaredate);
        Date lastDateOfMonth = DateUtils.getLastDateOfMonth(declaredate);
        QFilter startFilter = new QFilter("declaredate", ">=", firstDateOfMonth);
        QFilter endFilter = new QFilter("declaredate", "<=", lastDateOfMonth);
        QFilter orgFilter = new QFilter("org", "=", orgid);
        QFilter taxauthorityFilter = new QFilter("taxauthority", "=", taxoffice);
        QFilter typeFilter = new QFilter("type", "=", templateType);
        // All five filters must hold at once, and only the id column is selected; a month with no
        // match gives an empty list.
        DynamicObjectCollection objects = QueryServiceHelper.query("totf_tysb_declare_main", "id",
                new QFilter[]{startFilter, endFilter,orgFilter,taxauthorityFilter,typeFilter});
        return objects.stream().map(d -> {
            return d.getLong("id");
        }).collect(Collectors.toList());
    }

    /**
     * The entryentity filters test entry rows, so the result is true when any record for this org
     * and tax authority has an entry with exactly these dates and zspm; template type is not
     * checked here.
     */
    public static boolean zspmExists(Long orgId,Long taxoffice,Date skssqq,Date skssqz,String zspm){
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("org", "=", orgId));
        qFilters.add(new QFilter("taxauthority", "=", taxoffice));
        qFilters.add(new QFilter("entryentity.startdate", "=", skssqq));
        qFilters.add(new QFilter("entryentity.enddate", "=", skssqz));
        qFilters.add(new QFilter("entryentity.zspm", "=",zspm));
        return QueryServiceHelper.exists("totf_tysb_declare_main", qFilters.toArray(new QFilter[0]));
    }

    public static boolean queryPrePeriodExists(String templateType,long orgId,Long taxoffice,Date startdate, Date enddate,String zspm) {
        // Index 0 of the returned list is used as the start date and index 1 as the end date; only
        // the end is passed through DateUtils.trunc.
        List<Date> dateList =  DateUtils.getPreDate(startdate, enddate);
        if(EmptyCheckUtils.isNotEmpty(dateList)){
            Date skssqq = dateList.get(0);
            Date skssqz = DateUtils.trunc(dateList.get(1));
            List<QFilter> qFilters = new ArrayList<>();
            qFilters.add(new QFilter("org", "=", orgId));
            qFilters.add(new QFilter("type", "=", templateType));
            qFilters.add(new QFilter("taxauthority", "=", taxoffice));
            qFilters.add(new QFilter("entryentity.startdate", "=", skssqq));
            qFilters.add(new QFilter("entryentity.enddate", "=", skssqz));
            qFilters.add(new QFilter("entryentity.zspm", "=", zspm));
            return QueryServiceHelper.exists("totf_tysb_declare_main", qFilters.toArray(new QFilter[0]));
        }
        // When getPreDate gives no dates there is no period to look up, so false is returned
        // without a query.
        return false;
    }

    /**
     * Any key ending in startdate or enddate counts, whatever its prefix, so bounds are pooled
     * across all rows; values are cast to String and parsed with stringToDate2.
     */
    public static Map<String,Date> getSkssqMap(List<Map<String, Object>> maps){
        Map<String,Date> skssqMap = new HashMap<>();
        Date skssqq = null;
        Date skssqz = null;
        for (Map<String, Object> map : maps) {
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                String key = entry.getKey();
                if (key != null && key.endsWith("startdate")) {
                    Date startdate = DateUtils.stringToDate2((String)entry.getValue());
                    // A null minimum is replaced by the next parsed date; after that, a date
                    // replaces it only when earlier, so start days 10, 3 and 7 leave 3.
                    if(skssqq == null){
                        skssqq = startdate;
                    }
                    if(skssqq !=null && startdate !=null && skssqq.compareTo(startdate)>0){
                        skssqq = startdate;
                    }
                }else if (key != null && key.endsWith("enddate")) {
                    Date enddate = DateUtils.stringToDate2((String)entry.getValue());
                    if(skssqz == null){
                        skssqz = enddate;
                    }
                    // The end bound mirrors the start bound but keeps the later date, so end days
                    // 20, 28 and 25 leave 28.
                    if(skssqz !=null && enddate !=null && skssqz.compareTo(enddate)<0){
                        skssqz = enddate;
                    }
                }
            }
        }
        // Both keys are put together or not at all, so an empty map means at least one bound was
        // never found.
        if(skssqq !=null && skssqz !=null){
            skssqMap.put("skssqq",skssqq);
            skssqMap.put("skssqz",skssqz);
        }
        return skssqMap;
    }

}
