/*
 * Builds and runs filtered queries for the otherincome ledger, the jsxzsyxsf ledger, and the
 * water, embankment and stbcbcf ledgers, to fetch the rows that apply to a declaration period. The
 * two filter builders share one period rule. Equal start and end dates select count rows that
 * start on or before that date. Otherwise they select rows that lie inside the period and carry
 * the given payperiod. Rows with sbbid 0 are included along with rows bound to the given sbbId.
 * The helper also looks up a zszm project name and checks whether a water-related ledger exists
 * for a period, choosing the entity by zspm id.
 */
package kd.taxc.totf.business.account;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.ZspmConstant;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class OtherIncomeServiceHelper {
    /**
     * 以组织id、期间、税费种类查询  非流转、财源建设、水利发展 台账
     *
     * @param orgId
     * @param skssqq
     * @param skssqz
     * @param type
     * @return
     */
    public static DynamicObjectCollection queryGhjfAccount(String orgId, Date skssqq, Date skssqz, String type,Long taxoffice,Long sbbId,String limit) {
        //以组织id、期间、税费种类
        String selectPrope = "id,startdate,enddate,taxableitem,deductitem,taxrate,quickdeduction,taxdeduction,deductionamount,zzsdeducttype,zzsdeductrate,bqyjse,jbrysfzjlx,operatorno,operator,jbrphone";
        // type is parsed with Long.valueOf as the zspm id in the builder, so it must be a numeric
        // string.
        List<QFilter> filters = buildGhjfQFilterList(orgId, skssqq, skssqz, type,taxoffice,sbbId,limit);
        return QueryServiceHelper.query(OtherIncomeService.TOTF_OTHERINCOME_ACCOUNT, selectPrope, filters.toArray(new QFilter[0]));
    }

    private static List<QFilter> buildGhjfQFilterList(String orgId, Date skssqq, Date skssqz, String type,Long taxofficeId,Long sbbId,String limit) {
        List<QFilter> filters = new ArrayList<>();
        if (EmptyCheckUtils.isNotEmpty(orgId)) {
            QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgId));
            filters.add(orgFilter);
        }
        // Equal dates mean a one-off period. For example, skssqq = skssqz = 10 May selects count
        // rows with startdate on or before 10 May, and limit is ignored.
        if(skssqq.compareTo(skssqz) == 0){
            QFilter startFilter = new QFilter("startdate", "<=", skssqq);
            filters.add(startFilter);
            QFilter payperiodFilter = new QFilter("payperiod", "=", "count");
            filters.add(payperiodFilter);
        } else {
            // Otherwise the rows must start on or after skssqq and end by the date from
            // getLastDateOfMonth2(skssqz). For example, 1 Apr to 30 Jun with limit season needs
            // payperiod season.
            QFilter startFilter = new QFilter("startdate", ">=", skssqq);
            filters.add(startFilter);
            //月，季，半年，用台账期间字段
            QFilter endFilter = new QFilter("enddate", "<=", DateUtils.getLastDateOfMonth2(skssqz));
            filters.add(endFilter);
            QFilter limitFilter = new QFilter("payperiod", "=", limit);
            filters.add(limitFilter);
        }
        QFilter zspmFilter = new QFilter("zspm", "=", Long.valueOf(type));
        filters.add(zspmFilter);


        QFilter taxofficeFilter = new QFilter("taxoffice", "=", taxofficeId);
        filters.add(taxofficeFilter);
        // Rows with sbbid 0 match for any sbbId, together with the rows bound to this sbbId.
        QFilter sbbIdFilter = new QFilter("sbbid", "=", 0).or("sbbid","=",sbbId);
        filters.add(sbbIdFilter);
        return filters;
    }

    /**
     * 以组织id、期间、水利建设基金查询  非流转、财源建设、水利发展 台账
     *
     * @param orgId
     * @param skssqq
     * @param skssqz
     * @param zszmList
     * @return
     */
    public static DynamicObjectCollection queryLjclfAccount(String orgId,Long taxofficeId, Date skssqq, Date skssqz, List<Long> zszmList, Long sbbId, String zspmId,String limit) {
        //以组织id、期间，征收子目
        String selectPrope = "id,zszm,startdate,enddate,payperiod,taxableitem,deductitem,taxrate,quickdeduction,taxdeduction,deductionamount,bqyjse,remark,jbrysfzjlx,operatorno,operator,jbrphone";
        List<QFilter> filters = buildLjclfQFilterList(orgId,taxofficeId, skssqq, skssqz, zszmList,sbbId,limit);
        return QueryServiceHelper.query(OtherIncomeService.TOTF_JSXZSYXSF_ACCOUNT, selectPrope, filters.toArray(new QFilter[0]));
    }

    private static List<QFilter> buildLjclfQFilterList(String orgId,Long taxofficeId, Date skssqq, Date skssqz, List<Long> zszmList, Long sbbId,String limit) {
        List<QFilter> filters = new ArrayList<>();
        if (EmptyCheckUtils.isNotEmpty(orgId)) {
            QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgId));
            filters.add(orgFilter);
        }

        // Same period rule as buildGhjfQFilterList: equal dates select count rows, other dates
        // select rows inside the period with payperiod equal to limit.
        if(skssqq.compareTo(skssqz) == 0){
            QFilter startFilter = new QFilter("startdate", "<=", skssqq);
            filters.add(startFilter);
            QFilter payperiodFilter = new QFilter("payperiod", "=", "count");
            filters.add(payperiodFilter);
        } else {
            QFilter startFilter = new QFilter("startdate", ">=", skssqq);
            filters.add(startFilter);
            //月，季，半年，用台账期间字段
            QFilter endFilter = new QFilter("enddate", "<=", DateUtils.getLastDateOfMonth2(skssqz));
            filters.add(endFilter);
            QFilter limitFilter = new QFilter("payperiod", "=", limit);
            filters.add(limitFilter);
        }
        // A null or empty zszmList does not leave zszm open; it restricts the query to rows whose
        // zszm is 0.
        if (!CollectionUtils.isEmpty(zszmList)) {
            QFilter zszmFilter = new QFilter("zszm", "in", zszmList);
            filters.add(zszmFilter);
        } else {
            QFilter zszmFilter = new QFilter("zszm", "=", 0L);
            filters.add(zszmFilter);
        }
        QFilter sbbIdFilter = new QFilter("sbbid", "=", 0L).or("sbbid","=",sbbId);
        filters.add(sbbIdFilter);
        QFilter taxofficeFilter = new QFilter("taxoffice", "=", taxofficeId);
        filters.add(taxofficeFilter);

        return filters;
    }

    public static String getZszmName(Long id) {
        //查询征收子目
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("tpo_tysbsf_bizdef_entry", "projectname", new QFilter[]{new QFilter("id", "=", id)});

        // When no entry has the id, a single space is returned instead of null.
        return dynamicObject == null ? " " : dynamicObject.getString("projectname");
    }

    public static boolean existWaterAccount(String orgid, Long taxofficeId, Date startdate, Date enddate, String zspmId,Long sbbid) {
        // orgid goes through Long.valueOf, so it must be numeric. The start and end dates must
        // equal the row's dates exactly, with no overlap or count handling.
        QFilter orgFilter = new QFilter("org", "=", Long.valueOf(orgid));
        QFilter startFilter = new QFilter("startdate", "=",  startdate);
        QFilter endFilter = new QFilter("enddate", "=", enddate);

        QFilter taxofficeFilter = new QFilter("taxoffice", "=", taxofficeId);
        QFilter sbbIdFilter = new QFilter("sbbid", "=", 0L).or("sbbid", "=", sbbid);

        // 水利发展基金
        if (String.valueOf(ZspmConstant.ID_DFSLJSJJ_ZPSM).equals(zspmId)) {
            return QueryServiceHelper.exists("totf_water_fund", new QFilter[]{orgFilter, startFilter, endFilter,taxofficeFilter,sbbIdFilter});
        } else if (String.valueOf(ZspmConstant.ID_DWFHF_ZPSM).equals(zspmId)) {
            return QueryServiceHelper.exists("totf_embankment_account", new QFilter[]{orgFilter, startFilter, endFilter,taxofficeFilter,sbbIdFilter});
        } else if (String.valueOf(ZspmConstant.ID_STBCBCF_ZPSM).equals(zspmId) || String.valueOf(ZspmConstant.ID_STBCBCF_JSQSR_ZPSM).equals(zspmId) || String.valueOf(ZspmConstant.ID_STBCBCF_KCQSR_ZPSM).equals(zspmId) || String.valueOf(ZspmConstant.ID_STBCBCF_QTSR_ZPSM).equals(zspmId)) {
            return QueryServiceHelper.exists("totf_stbcbcf_account", new QFilter[]{orgFilter, startFilter, endFilter,taxofficeFilter,sbbIdFilter});
        }

        return false;

    }

    public static DynamicObject[] queryWaterSoilAccount(String orgid, Long taxofficeId, Date startdate, Date enddate, String zspmId, Long sbbid) {
        List<QFilter> filters = new ArrayList<>();
        QFilter orgFilter = new QFilter("org", "=", Long.valueOf(orgid));
        filters.add(orgFilter);
        // Equal dates select rows with taxperiod count that start on or before that date. Here the
        // field is taxperiod, whereas the builders above use payperiod.
        if(startdate.compareTo(enddate) == 0){
            QFilter startFilter = new QFilter("startdate", "<=", startdate);
            filters.add(startFilter);
            QFilter taxperiodFilter = new QFilter("taxperiod", "=", "count");
            filters.add(taxperiodFilter);
        }else {
            // For a real period both dates must match the row exactly.
            QFilter startFilter = new QFilter("startdate", "=",  startdate);
            QFilter endFilter = new QFilter("enddate", "=", enddate);
            filters.add(startFilter);
            filters.add(endFilter);
        }
        QFilter taxofficeFilter = new QFilter("taxoffice", "=", taxofficeId);
        QFilter sbbIdFilter = new QFilter("sbbid", "=", 0L).or("sbbid", "=", sbbid);
        QFilter zspmFilter = new QFilter("zspm", "=", Long.parseLong(zspmId));
        filters.add(taxofficeFilter);
        filters.add(sbbIdFilter);
        filters.add(zspmFilter);
        // The zspm filter here narrows rows within totf_stbcbcf_account, and the query always runs
        // against that entity. zspmId goes through Long.parseLong, so it must be numeric.
        return BusinessDataServiceHelper.load("totf_stbcbcf_account", "startdate,enddate,id,deductionamount,yjfjs, taxdeduction ,billno ,yjfjsjme ,quickdeduction ,bqyjse,zspm.id,zspm,zszm,rate", filters.toArray(new QFilter[0]));
    }
}
