/*
 * Reads water and soil compensation rows for an org and an exact tax period. queryAdjustCollection
 * reads adjustment amounts from totf_accountdetail_adjust, and queryWaterSoilCompensationDetails
 * reads rule and source-table details from totf_stbcbcf_detail. Both use the same private filter
 * builder.
 */
package kd.taxc.totf.business.account;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class WaterSoilCompensationServiceHelper {

    /**
     * Returns the adjustment rows with their serial number, mapping, rule, adjusted and total
     * amounts, matched by the builder's org and date filters.
     */
    public static DynamicObjectCollection queryAdjustCollection(String orgId, String skssqq, String skssqz, Long zspm, Long zszm) {
        String selectPrope = "id,serialno,org,mappingid,skssqq,skssqz,ruleid,adjustamount,totalamount";
        List<QFilter> filters = buildQFilterList(orgId, skssqq, skssqz, zszm, zspm);
        return QueryServiceHelper.query("totf_accountdetail_adjust", selectPrope, filters.toArray(new QFilter[0]));
    }

    /**
     * Returns detail rows that include the source table, amount field, data direction and fetched
     * amount for each rule, using the same filters as the adjustment query.
     */
    public static DynamicObjectCollection queryWaterSoilCompensationDetails(String orgId, String skssqq, String skssqz, Long zspm, Long zszm) {
        String selectProperties = "id,org,mappingtype,mappingid,taxorg,ruleid,taxaccountserialno,skssqq,skssqz,table,amountfield,datatype,datadirection,amount,fetchamount,filtercondition";
        List<QFilter> filters = buildQFilterList(orgId, skssqq, skssqz, zspm, zszm);
        return QueryServiceHelper.query("totf_stbcbcf_detail", selectProperties, filters.toArray(new QFilter[0]));
    }

    /**
     * A null or empty orgId drops the org filter, which here matches the org field. Both period
     * strings go through DateUtils.stringToDate and must equal the stored dates exactly.
     */
    private static List<QFilter> buildQFilterList(String orgId, String skssqq, String skssqz, Long zspm, Long zszm) {
        List<QFilter> filters = new ArrayList<>();
        if (EmptyCheckUtils.isNotEmpty(orgId)) {
            QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgId));
            filters.add(orgFilter);
        }
        QFilter startFilter = new QFilter("skssqq", "=", DateUtils.stringToDate(skssqq));
        filters.add(startFilter);
        QFilter endFilter = new QFilter("skssqz", "=", DateUtils.stringToDate(skssqz));
        filters.add(endFilter);
        return filters;
    }

}
