/*
 * Queries whsyjsf account details in totf_whsyjsf_detail and checks whether whsyjsf data exists
 * for a period. queryAccountDetails lists the detail rows for a serial number and exact period.
 * calcAccountDetailAmountsWithoutOrg totals the rows of other tax orgs or mappings through
 * WhsyjsfAccountHelper. existWhsyjsfAccount reports whether either the deduct-item entity or the
 * account entity has a record for the org, tax office and exact start and end dates.
 */
package kd.taxc.totf.business.account;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.totf.business.engine.WhsyjsfAccountHelper;

public class WhsyjsfAccountServiceHelper {
    /**
     * Entity names used only by existWhsyjsfAccount.
     */
    private static final String TOTF_TAXABLE_DEDUCT_ITEM = "totf_taxable_deduct_item";
    private static final String TOTF_WHSYJSF_ACCOUNT = "totf_whsyjsf_account";

    /**
     * Returns detail rows with source-table and rule columns. Tax org and mapping filters are
     * added only for non-empty ids.
     */
    public static DynamicObjectCollection queryAccountDetails(String serialno, String orgId, String mappingid, String skssqq, String skssqz) {
        String selectProperties = "id,org,mappingtype,mappingid,taxorg,ruleid,taxaccountserialno,skssqq,skssqz,table,amountfield,datatype,datadirection,amount,fetchamount,filtercondition";
        List<QFilter> filters = buildQFilterList(serialno, orgId, mappingid, skssqq, skssqz);
        return QueryServiceHelper.query("totf_whsyjsf_detail", selectProperties, filters.toArray(new QFilter[0]));
    }

    /**
     * The org id is matched against taxorg and the serial number against taxaccountserialno. The
     * period strings are parsed with DateUtils.stringToDate and must equal the stored dates.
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
     * The OR keeps rows where either the tax org or the mapping differs, so only rows matching
     * both ids are left out. Both ids must be numeric text.
     */
    public static BigDecimal calcAccountDetailAmountsWithoutOrg(String serialno, String orgId, String mappingid) {
        List<QFilter> filters = new ArrayList<>();
        QFilter orgFilter = new QFilter("taxorg", "!=", Long.parseLong(orgId))
                .or(new QFilter("mappingid", "!=", Long.parseLong(mappingid)));
        filters.add(orgFilter);
        QFilter serialnoFilter = new QFilter("taxaccountserialno", "=", serialno);
        filters.add(serialnoFilter);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(
                "totf_whsyjsf_detail",
                "taxorg,mappingid,ruleid,amount",
                filters.toArray(new QFilter[0]));
        // Grouping and summing are done by WhsyjsfAccountHelper over the taxorg, mappingid, ruleid
        // and amount columns.
        return WhsyjsfAccountHelper.calcSumAmountByGroup(dynamicObjects);
    }

    /**
     * orgId must be numeric text for Long.valueOf. The same four filters are run against both
     * entities, with the dates matched exactly rather than as a range.
     */
    public static boolean existWhsyjsfAccount(String orgId, Object taxoffice, Date startDate, Date endDate) {
        QFilter orgFilter = new QFilter("org", "=", Long.valueOf(orgId));
        QFilter startFilter = new QFilter("startdate", "=", startDate);
        QFilter endFilter = new QFilter("enddate", "=", endDate);
        QFilter taxofficeFilter = new QFilter("taxoffice", "=", taxoffice);
        boolean existsDeductItem = QueryServiceHelper.exists(TOTF_TAXABLE_DEDUCT_ITEM, new QFilter[]{orgFilter, startFilter, endFilter, taxofficeFilter});
        boolean existsAccount = QueryServiceHelper.exists(TOTF_WHSYJSF_ACCOUNT, new QFilter[]{orgFilter, startFilter, endFilter, taxofficeFilter});
        // The result is true when either entity has a match and false only when neither has one.
        if (!existsDeductItem && !existsAccount) {
            return false;
        }
        return true;
    }
}
