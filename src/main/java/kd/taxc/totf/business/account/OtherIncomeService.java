/*
 * Shared helpers for the otherincome family of ledgers. It holds the entity names and the date
 * keys, and checks whether a ledger exists for an org, tax office and zspm, either the one with
 * the latest start or one overlapping a date range. It also computes the start and end of the next
 * or previous tax period. It reads card rows from the tax main data when the qtsf category is
 * enabled. The dated getCardRows calls the undated one and then keeps rows whose effective range
 * covers the period through isContainAll. Each getCardRow variant takes the first row of those
 * results.
 */
package kd.taxc.totf.business.account;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * @description: 非流转、财源建设、水利发展 台账创建公共类
 */
public class OtherIncomeService {

    // 非流转、财源建设、水利发展 台账entityName
    public static final String TOTF_OTHERINCOME_ACCOUNT = "totf_otherincome_account";
    /**
     * 减税降费
     */
    public static final String TOTF_JSXZSYXSF_ACCOUNT = "totf_jsxzsyxsf_account";
    /**
     * 防洪费
     */
    public static final String TOTF_WATER_FUND = "totf_water_fund";
    /**
     * These strings serve both as ledger field names in filters and as the keys of the map
     * returned by getStartOrEndByType.
     */
    public static final String STARTDATE = "startdate";
    public static final String ENDDATE = "enddate";

    /**
     * Only NEXT is tested explicitly; any other type value, LAST included, takes the backward path
     * in getStartOrEndByType.
     */
    public static final String NEXT = "next";
    public static final String LAST = "last";

    public static Optional<DynamicObject> queryExistsAccount(String entityName, Long orgId, Long taxofficeId, Long zspmId) {
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter taxofficeFilter = new QFilter("taxoffice", "=", taxofficeId);
        QFilter zspmFilter = new QFilter("zspm", "=", zspmId);
        // Sorting by startdate descending makes get(0) the ledger with the latest start; the
        // Optional is empty when no row matches.
        DynamicObjectCollection query = QueryServiceHelper.query(entityName, "id,startdate,enddate",
                new QFilter[]{orgFilter, taxofficeFilter, zspmFilter}, "startdate desc");
        return CollectionUtils.isEmpty(query) ? Optional.empty() : Optional.ofNullable(query.get(0));
    }

    // 查询冲突并集
    public static Optional<DynamicObject> queryExistsAccount(String entityName, Long orgId, Long taxofficeId, Long zspmId, Date start, Date end) {
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter taxofficeFilter = new QFilter("taxoffice", "=", taxofficeId);
        QFilter zspmFilter = new QFilter("zspm", "=", zspmId);
        // Together with the next filter this is an overlap test: a row [startdate, enddate]
        // matches when startdate <= end and enddate >= start. A row from 1 Jan to 31 Mar matches a
        // range from 1 Mar to 30 Jun, and a row that shares a single boundary day also matches.
        QFilter startFilter = new QFilter(STARTDATE, "<=", end);
        QFilter endFilter = new QFilter(ENDDATE, ">=", start);

        return Optional.ofNullable(QueryServiceHelper.queryOne(entityName, "id,billno,startdate,enddate",
                new QFilter[]{orgFilter, taxofficeFilter, zspmFilter, startFilter, endFilter}));
    }

    public static Map<String, Date> getStartOrEndByType(String taxperiod, String type, Date currentStart) {
        Map<String, Date> map = new HashMap<>(16);
        // start and end default to the current time, so a taxperiod that hits the default branch
        // returns today's date for both keys.
        Date start = new Date(), end = new Date(), now = new Date();
        // NEXT steps forward from currentStart. Any other type steps backward from today and
        // ignores currentStart.
        Date init = NEXT.equals(type) ? currentStart : now;
        int direction = NEXT.equals(type) ? 1 : -1;
        switch (taxperiod) {
            case "month":
                // Each period case shifts init by direction times the period length in months (1,
                // 3, 6 or 12) and then takes the first and last date of the period that holds the
                // shifted date. For example, NEXT with month from 15 Jan gives 1 Feb to the end of
                // Feb.
                start = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(init, direction * 1));
                end = DateUtils.getLastDateOfMonth(DateUtils.addMonth(init, direction * 1));
                break;
            case "season":
                start = DateUtils.getFirstDateOfSeason(DateUtils.addMonth(init, direction * 3));
                end = DateUtils.getLastDateOfSeason(DateUtils.addMonth(init, direction * 3));
                break;
            case "halfyear":
                start = DateUtils.getFirstDateOfHalfYear(DateUtils.addMonth(init, direction * 6));
                end = DateUtils.getLastDateOfHalfYear(DateUtils.addMonth(init, direction * 6));
                break;
            case "year":
                start = DateUtils.getFirstDateOfYear(DateUtils.addMonth(init, direction * 12));
                end = DateUtils.getLastDateOfYear(DateUtils.addMonth(init, direction * 12));
                break;
            // For count and single the period is today for both start and end, whatever the type.
            case "count":
                start = now;
                end = now;
                break;
            case "single":
                start = now;
                end = now;
                break;
            default:
                // donothing
                break;
        }
        // Both dates are truncated with DateUtils.trunc before being stored under the STARTDATE
        // and ENDDATE keys.
        map.put(STARTDATE, DateUtils.trunc(start));
        map.put(ENDDATE, DateUtils.trunc(end));
        return map;
    }


    /**
     * 是否启用了卡片
     *
     * @param orgId
     * @return
     */
    public static boolean isEnableCard(Long orgId) {

        // Only the first main-data record returned is inspected. The result is true when any
        // categoryentryentity row with taxtype qtsf has enable "1", and false when the lookup
        // fails or returns no data.
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainQtsfByOrgId(Collections.singletonList(orgId));
        if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
            DynamicObject taxMain = result.getData().get(0);
            DynamicObjectCollection categoryentryentity = taxMain.getDynamicObjectCollection("categoryentryentity");
            return categoryentryentity.stream().filter(s -> "qtsf".equals(s.getString("taxtype")))
                    .anyMatch(s -> "1".equals(s.getString("enable")));
        }
        return false;
    }

    public static DynamicObjectCollection getCardRows(Long orgId, List<Long> zspmIds) {
        // Repeats the enable check of isEnableCard before reading qtsfentity. Every path returns a
        // collection, and it is empty when the lookup fails, returns no data, or the category is
        // not enabled.
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainQtsfByOrgId(Collections.singletonList(orgId));
        if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
            DynamicObject taxMain = result.getData().get(0);
            DynamicObjectCollection categoryentryentity = taxMain.getDynamicObjectCollection("categoryentryentity");
            Optional<DynamicObject> enableCardOpt = categoryentryentity.stream().filter(s -> "qtsf".equals(s.getString("taxtype")))
                    .filter(s -> "1".equals(s.getString("enable")))
                    .findFirst();
            if (!enableCardOpt.isPresent()) {
                return new DynamicObjectCollection();
            }

            DynamicObjectCollection qtsfentity = taxMain.getDynamicObjectCollection("qtsfentity");
            // Keeps the qtsfentity rows whose collectrate.id appears in zspmIds, so zspmIds must
            // not be null.
            return qtsfentity.stream().filter(s -> zspmIds.contains(s.getLong("collectrate.id"))).
                    collect(Collectors.toCollection(DynamicObjectCollection::new));
        }
        return new DynamicObjectCollection();
    }

    public static Optional<DynamicObject> getCardRow(Long orgId, Long zspmId, Date start, Date end) {
        // The single zspmId is wrapped in a list. The first row whose effective range covers the
        // period is returned, or an empty Optional when there is none.
        DynamicObjectCollection cardRows = getCardRows(orgId, Lists.newArrayList(zspmId), start, end);
        return CollectionUtils.isEmpty(cardRows) ? Optional.empty() : Optional.ofNullable(cardRows.get(0));
    }

    public static Optional<DynamicObject> getCardRow(Long orgId, Long zspmId) {
        DynamicObjectCollection cardRows = getCardRows(orgId, Lists.newArrayList(zspmId));
        return CollectionUtils.isEmpty(cardRows) ? Optional.empty() : Optional.ofNullable(cardRows.get(0));
    }

    public static DynamicObjectCollection getCardRows(Long orgId, List<Long> zspmIds, Date start, Date end) {
        // 生效日期满足记录集合
        DynamicObjectCollection cardRows = getCardRows(orgId, zspmIds);
        // Each card row's effectivestart and effectiveend are checked against the requested start
        // and end.
        return cardRows.stream().filter(s -> {
            Date effectivestart = s.getDate("effectivestart");
            Date effectiveend = s.getDate("effectiveend");
            return isContainAll(effectivestart, effectiveend, start, end);
        }).collect(Collectors.toCollection(DynamicObjectCollection::new));
    }

    /**
     * Checks that [startDate, endDate] covers the input range, and startDate must not be null. A
     * null inputStartDate gives false, a null inputEndDate compares only the starts, and a null
     * endDate counts as open-ended. Effective 1 Jan to 31 Dec covers 1 Apr to 30 Jun, but not a
     * range that ends in the next January.
     */
    public static boolean isContainAll(Date startDate, Date endDate,
                                       Date inputStartDate, Date inputEndDate) {
        if (inputStartDate == null) {
            return false;
        }

        if (inputEndDate == null) {
            return !startDate.after(inputStartDate);
        }

        return !startDate.after(inputStartDate) && (endDate == null || !endDate.before(inputEndDate));
    }



}
