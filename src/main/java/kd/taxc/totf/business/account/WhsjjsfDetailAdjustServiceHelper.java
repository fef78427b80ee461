/*
 * Reads adjustment rows for whsjjsf details from totf_whsydetail_adjust. queryAdjustCollection
 * lists the rows for one serial number and exact period, optionally narrowed to an org and
 * mapping. calcAdjustAmountWithoutOrg totals the adjustamount of the other orgs' or mappings' rows
 * under the same serial number.
 */
package kd.taxc.totf.business.account;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;

public class WhsjjsfDetailAdjustServiceHelper {

    /**
     * Returns the adjusted and total amounts per rule. Org and mapping filters apply only when
     * those ids are non-empty.
     */
    public static DynamicObjectCollection queryAdjustCollection(String serialno, String orgId, String mappingid, String skssqq, String skssqz) {
        String selectPrope = "id,serialno,org,mappingid,skssqq,skssqz,ruleid,adjustamount,totalamount";
        List<QFilter> filters = buildQFilterList(serialno, orgId, mappingid, skssqq, skssqz);
        return QueryServiceHelper.query("totf_whsydetail_adjust", selectPrope, filters.toArray(new QFilter[0]));
    }

    /**
     * The OR excludes only rows matching both the org and the mapping. For example, org A with
     * mapping 1 keeps A's other mappings and every row of other orgs. Both ids must be numeric
     * text, or Long.parseLong throws.
     */
    public static BigDecimal calcAdjustAmountWithoutOrg(String serialno, String orgId, String mappingid) {
        List<QFilter> filters = new ArrayList<>();
        QFilter orgFilter = new QFilter("org", "!=", Long.parseLong(orgId))
                .or(new QFilter("mappingid", "!=", Long.parseLong(mappingid)));
        filters.add(orgFilter);
        QFilter serialnoFilter = new QFilter("serialno", "=", serialno);
        filters.add(serialnoFilter);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(
                "totf_whsydetail_adjust",
                "adjustamount",
                filters.toArray(new QFilter[0]));
        // Only adjustamount is selected, and BigDecimalUtil.sumDynamicObjectAmount adds it across
        // the returned rows.
        return BigDecimalUtil.sumDynamicObjectAmount(dynamicObjects, "adjustamount");
    }

    /**
     * Unlike the detail helpers, this builder matches the org id on org and the serial number on
     * serialno, the field names of the adjustment entity.
     */
    private static List<QFilter> buildQFilterList(String serialno, String orgId, String mappingid, String skssqq, String skssqz) {
        List<QFilter> filters = new ArrayList<>();
        if (EmptyCheckUtils.isNotEmpty(orgId)) {
            QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgId));
            filters.add(orgFilter);
        }
        if (EmptyCheckUtils.isNotEmpty(mappingid)) {
            QFilter mappingIdFilter = new QFilter("mappingid", "=", Long.parseLong(mappingid));
            filters.add(mappingIdFilter);
        }
        QFilter startFilter = new QFilter("skssqq", "=", DateUtils.stringToDate(skssqq));
        filters.add(startFilter);
        QFilter endFilter = new QFilter("skssqz", "=", DateUtils.stringToDate(skssqz));
        filters.add(endFilter);
        QFilter serialnoFilter = new QFilter("serialno", "=", serialno);
        filters.add(serialnoFilter);

        return filters;
    }
}
