/*
 * Reads adjustment records from the totf_accountdetail_adjust entity in two ways.
 * queryAdjustCollection fetches whole adjustment rows for one serial number and one exact period,
 * narrowed by org and mappingid when they are given, using filters from the private builder.
 * calcAdjustAmountWithoutOrg sums adjustamount over rows with the same serial number that belong
 * to a different org or mappingid pair. Both methods are static and keep no state between calls.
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

public class AccountDetailAdjustServiceHelper {

    /**
     * 流水号和期间相同的调整信息
     * @param serialno  申报流水号
     * @param orgId
     * @param mappingid
     * @param skssqq
     * @param skssqz
     * @return  调整记录列表
     */
    public static DynamicObjectCollection queryAdjustCollection(String serialno, String orgId, String mappingid,
                                                                String skssqq, String skssqz) {
        String selectPrope = "id,serialno,org,mappingid,skssqq,skssqz,ruleid,adjustamount,totalamount";
        // The period strings and the optional ids are turned into filters here, so the caller
        // passes raw strings and gets only rows whose period bounds match exactly.
        List<QFilter> filters = buildQFilterList(serialno, orgId,mappingid,skssqq,skssqz);
        return QueryServiceHelper.query("totf_accountdetail_adjust", selectPrope, filters.toArray(new QFilter[0]));
    }

    /**
     * 同一流水号下，组织或mappingid与入参不同的调整信息
     * @param serialno
     * @param orgId
     * @param mappingid
     * @return 调整额之和
     */
    public static BigDecimal calcAdjustAmountWithoutOrg(String serialno, String orgId, String mappingid) {
        List<QFilter> filters = new ArrayList<>();
        // Because of the OR, a row drops out only when both its org and its mappingid equal the
        // inputs; a row with the same org but another mappingid is still summed. Both ids go
        // through Long.parseLong, so a null or non-numeric string throws NumberFormatException.
        QFilter orgFilter = new QFilter("org","!=",Long.parseLong(orgId)).or(new QFilter("mappingid","!=", Long.parseLong(mappingid)));
        filters.add(orgFilter);
        QFilter serialnoFilter = new QFilter("serialno", "=", serialno);
        filters.add(serialnoFilter);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("totf_accountdetail_adjust", "adjustamount", filters.toArray(new QFilter[0]));
        return BigDecimalUtil.sumDynamicObjectAmount(dynamicObjects,"adjustamount");
    }


    private static List<QFilter> buildQFilterList(String serialno, String orgId,String mappingid,String skssqq,String skssqz) {
        List<QFilter> filters = new ArrayList<>();
        // An empty orgId or mappingid skips that filter, so rows of every org or mapping can
        // match.
        if (EmptyCheckUtils.isNotEmpty(orgId)) {
            QFilter orgFilter = new QFilter("org","=",Long.parseLong(orgId));
            filters.add(orgFilter);
        }
        if (EmptyCheckUtils.isNotEmpty(mappingid)) {
            QFilter mappingIdFilter = new QFilter("mappingid","=", Long.parseLong(mappingid));
            filters.add(mappingIdFilter);
        }
        // skssqq and skssqz are parsed by DateUtils.stringToDate and compared with equality, so a
        // row matches only when its start and end equal the given period.
        QFilter startFilter = new QFilter("skssqq", "=", DateUtils.stringToDate(skssqq));
        filters.add(startFilter);

        QFilter endFilter = new QFilter("skssqz", "=", DateUtils.stringToDate(skssqz));
        filters.add(endFilter);

        // The serial number filter is always added, whatever the other inputs are.
        QFilter serialnoFilter = new QFilter("serialno", "=", serialno);
        filters.add(serialnoFilter);
        return filters;
    }
}
