/*
 * Reads water-fund data through QueryServiceHelper, building a fresh list of QFilter conditions
 * for each call and passing them to the query as an array. querySljjAccount fetches the zspm value
 * of one totf_water_fund record for an org, tax office, type and period. Two detail queries read
 * totf_waterfund_detail and totf_wafund_accunt_detail by tax org, serial number and exact period
 * dates. calcWaterFundDetailAmountsWithoutOrg totals the detail amounts of other tax orgs or
 * mappings under one serial number through WaterFundHelper.
 */
package kd.taxc.totf.business.account;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.totf.business.engine.WaterFundHelper;

public class WaterFundServiceHelper {

    /**
     * Returns one record holding only zspm. type must parse as a Long, and skssqq and skssqz must
     * be non-null because the filter builder compares them directly.
     */
    public static DynamicObject querySljjAccount(String orgId, Date skssqq, Date skssqz, String type, Long taxoffice, String billno) {
        List<QFilter> filters = buildSljjQFilterList(orgId, skssqq, skssqz, type, taxoffice, billno);
        return QueryServiceHelper.queryOne("totf_water_fund", "zspm", filters.toArray(new QFilter[0]));
    }



    /**
     * Only orgId is optional here: a null or empty orgId drops the org filter, and every other
     * condition is always added.
     */
    private static List<QFilter> buildSljjQFilterList(String orgId, Date skssqq, Date skssqz, String type, Long taxoffice, String billno) {
        List<QFilter> filters = new ArrayList<>();

        if (EmptyCheckUtils.isNotEmpty(orgId)) {
            QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgId));
            filters.add(orgFilter);
        }
        // Equal start and end dates select a record that starts on or before that day and has
        // payperiod "count", so a single day can match a record that began earlier. Different
        // dates select records starting on or after skssqq and ending on or before
        // DateUtils.getLastDateOfMonth2 of skssqz.
        if (skssqq.compareTo(skssqz) == 0) {
            QFilter startFilter = new QFilter("startdate", "<=", skssqq);
            filters.add(startFilter);
            QFilter payperiodFilter = new QFilter("payperiod", "=", "count");
            filters.add(payperiodFilter);
        } else {
            QFilter startFilter = new QFilter("startdate", ">=", skssqq);
            filters.add(startFilter);
            QFilter endFilter = new QFilter("enddate", "<=", DateUtils.getLastDateOfMonth2(skssqz));
            filters.add(endFilter);
        }
        // Long.valueOf throws NumberFormatException for a non-numeric type. taxoffice is compared
        // exactly as passed.
        QFilter zspmFilter = new QFilter("zspm", "=", Long.valueOf(type));
        filters.add(zspmFilter);
        QFilter taxofficeFilter = new QFilter("taxoffice", "=", taxoffice);
        filters.add(taxofficeFilter);
        // Rows whose billno is a single space always qualify. A non-blank billno widens this with
        // OR so that rows with that number match as well.
        QFilter billnoFilter = new QFilter("billno", "=", " ");
        if (StringUtil.isNotBlank(billno)) {
            billnoFilter.or("billno", "=", billno);
        }
        filters.add(billnoFilter);
        return filters;
    }

    /**
     * Returns every detail row for the serial number and exact period, narrowed by tax org and
     * mapping only when those ids are given, with the rule and source-table columns.
     */
    public static DynamicObjectCollection queryWaterFundDetails(String serialno, String orgId, String mappingid, String skssqq, String skssqz) {
        String selectProperties = "id,org,mappingtype,mappingid,taxorg,ruleid,taxaccountserialno,skssqq,skssqz,table,amountfield,datatype,datadirection,amount,fetchamount,filtercondition";
        List<QFilter> filters = buildQFilterList(serialno, orgId, mappingid, skssqq, skssqz);
        return QueryServiceHelper.query("totf_waterfund_detail", selectProperties, filters.toArray(new QFilter[0]));
    }

    /**
     * This overload passes a null mappingid so that no mapping filter is added, and it reads one
     * row from a different entity that holds the adjusted and total amounts.
     */
    public static DynamicObject queryWaterFundDetails(String serialno, String orgId, String skssqq, String skssqz) {
        String selectProperties = "id,org,taxorg,taxaccountserialno,skssqq,skssqz,adjustamount,totalamount,tzsm,prepaytype,amount";
        List<QFilter> filters = buildQFilterList(serialno, orgId, null, skssqq, skssqz);
        return QueryServiceHelper.queryOne("totf_wafund_accunt_detail", selectProperties, filters.toArray(new QFilter[0]));
    }

    /**
     * The org id is matched against taxorg, not org. The period strings are parsed with
     * DateUtils.stringToDate and must equal the stored dates exactly, and the serial-number filter
     * is added even when serialno is null.
     */
    private static List<QFilter> buildQFilterList(String serialno, String orgId, String mappingid, String skssqq, String skssqz) {
        List<QFilter> filters = new ArrayList<>();
        if (EmptyCheckUtils.isNotEmpty(orgId)) {
            QFilter orgFilter = new QFilter("taxorg", "=", Long.parseLong(orgId));
            filters.add(orgFilter);
        }
        if (EmptyCheckUtils.isNotEmpty(mappingid)) {
            QFilter mappingidFilter = new QFilter("mappingid", "=", Long.parseLong(mappingid));
            filters.add(mappingidFilter);
        }
        QFilter startFilter = new QFilter("skssqq", "=", DateUtils.stringToDate(skssqq));
        filters.add(startFilter);
        QFilter endFilter = new QFilter("skssqz", "=", DateUtils.stringToDate(skssqz));
        filters.add(endFilter);
        QFilter serialnoFilter = new QFilter("taxaccountserialno", "=", serialno);
        filters.add(serialnoFilter);
        return filters;
    }

    /**
     * The OR keeps every row of the serial number except those matching both ids. For example,
     * with orgId A and mappingid 1, rows (A,1), (A,2) and (B,1) leave (A,2) and (B,1). Both ids
     * are required, since Long.parseLong fails on null or empty text.
     */
    public static BigDecimal calcWaterFundDetailAmountsWithoutOrg(String serialno, String orgId, String mappingid) {
        List<QFilter> filters = new ArrayList<>();
        QFilter orgFilter = new QFilter("taxorg", "!=", Long.parseLong(orgId))
                .or(new QFilter("mappingid", "!=", Long.parseLong(mappingid)));
        filters.add(orgFilter);
        QFilter serialnoFilter = new QFilter("taxaccountserialno", "=", serialno);
        filters.add(serialnoFilter);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(
                "totf_waterfund_detail",
                "taxorg,mappingid,ruleid,amount",
                filters.toArray(new QFilter[0]));
        // Grouping and summing happen in WaterFundHelper, using the taxorg, mappingid, ruleid and
        // amount columns selected above.
        return WaterFundHelper.calcSumAmountByGroup(dynamicObjects);
    }
}
