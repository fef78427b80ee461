/*
 * Serves the totf_sjjt_bill calculation draft with per-tax-type metadata and read-only lookups,
 * keyed by TaxTypeEnum. Two methods map a tax type to its detail column names and to localized
 * formula tips whose keys are among those columns. The rest query data: account rows within a
 * period, account bills overlapping a period, an existing draft, deduct-item and employment-fund
 * rows, and the fee rate from the tax main archive. Other helpers resolve a provision share plan's
 * rule and the default accounting org for a tax org. The methods share no state, and none writes
 * data.
 */
package kd.taxc.totf.business.sjjt;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bos.orgrelation.OrgRelationDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.provision.ProvisionSharePlanDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.totf.common.enums.TaxTypeEnum;

// 计算草稿service
public class DraftService {

    /**
     * 计算明细处理字段
     *
     * @param taxtype
     * @return
     */
    public static List<String> getListColumns(String taxtype) {
        // Types 024 and 025 share one column set, and so do 023, 034 and 036; getTips uses the
        // same groupings.
        if (TaxTypeEnum.TAXTYPE_024.getNumber().equals(taxtype) || TaxTypeEnum.TAXTYPE_025.getNumber().equals(taxtype)) {
            return Lists.newArrayList("zsxm", "zspm", "yjfjs", "jcx", "jfyj", "zsbz", "kcs", "zsbl", "ynfe",
                    "jmfe", "yjfe", "jtynfe");
        } else if (TaxTypeEnum.TAXTYPE_026.getNumber().equals(taxtype)) {
            return Lists.newArrayList("zsxm", "zspm", "yzsr", "jcx", "jfxse", "feerate", "ynfe",
                    "jmfe", "yjfe", "jtynfe");
        } else if (TaxTypeEnum.TAXTYPE_023.getNumber().equals(taxtype) || TaxTypeEnum.TAXTYPE_034.getNumber().equals(taxtype)
                || TaxTypeEnum.TAXTYPE_036.getNumber().equals(taxtype)) {
            return Lists.newArrayList("zsxm", "zspm", "ysx", "jcx", "yssdl", "jfyj", "flhdwse", "sskcs",
                    "ynfe", "jmfe", "yjfe", "jtynfe");
        } else if (TaxTypeEnum.TAXTYPE_027.getNumber().equals(taxtype)) {
            return Lists.newArrayList("zsxm", "zspm", "snzzzgzze", "snzzzgrsnew", "zapcjrjybl", "snsjapcjrjyrsnew", "snzzzgnpjgz", "ynfe",
                    "jmfe", "yjfe", "jtynfe");
        }
        // Any other tax type, null included, gets an empty list rather than null.
        return new ArrayList<String>();
    }

    /**
     * 提示
     *
     * @param taxtype
     * @return
     */
    public static Map<String, String> getTips(String taxtype) {
        // The checks are separate ifs, but the type groups don't overlap, so at most one group of
        // tips is added. An unknown type returns an empty map, and each key is a column from
        // getListColumns for the same type.
        Map<String, String> map = new HashMap<String, String>(16);
        if (TaxTypeEnum.TAXTYPE_024.getNumber().equals(taxtype) || TaxTypeEnum.TAXTYPE_025.getNumber().equals(taxtype)) {
            map.put("jfyj", ResManager.loadKDString("计费依据=应缴费基数-减除项", "DraftService_0", "taxc-totf"));
            map.put("ynfe", ResManager.loadKDString("应纳费额=（计费依据*征收标准-扣除数）*征收比例", "DraftService_1", "taxc-totf"));
            map.put("jtynfe", ResManager.loadKDString("计提应纳费额=应纳费额-减免费额-已缴费额", "DraftService_2", "taxc-totf"));
        }
        if (TaxTypeEnum.TAXTYPE_026.getNumber().equals(taxtype)) {
            map.put("jfxse", ResManager.loadKDString("计费销售额=应征收入-减除额", "DraftService_3", "taxc-totf"));
            map.put("ynfe", ResManager.loadKDString("应纳费额=计费销售额*费率", "DraftService_4", "taxc-totf"));
            map.put("jtynfe", ResManager.loadKDString("计提应纳费额=应纳费额-减免费额-已缴费额", "DraftService_5", "taxc-totf"));
        }
        if (TaxTypeEnum.TAXTYPE_023.getNumber().equals(taxtype) || TaxTypeEnum.TAXTYPE_034.getNumber().equals(taxtype)
                || TaxTypeEnum.TAXTYPE_036.getNumber().equals(taxtype)) {
            map.put("jfyj", ResManager.loadKDString("计税（费）依据=（应税项-减除项）*应税所得率", "DraftService_6", "taxc-totf"));
            map.put("ynfe", ResManager.loadKDString("应纳税（费）额=计税（费）依据*（费）率或单位税额-速算扣除数", "DraftService_7", "taxc-totf"));
            map.put("jtynfe", ResManager.loadKDString("计提应纳税（费）额=应纳税（费）额-减免税（费）额-已缴税（费）额", "DraftService_8", "taxc-totf"));
        }

        if (TaxTypeEnum.TAXTYPE_027.getNumber().equals(taxtype)) {
            map.put("snzzzgnpjgz", ResManager.loadKDString("上年在职职工年平均工资（或当地社会平均工资的2倍）=上年在职职工工资总额÷上年在职职工人数", "DraftService_9", "taxc-totf"));
            map.put("ynfe",ResManager.loadKDString("应纳费额=（上年在职职工人数*应安排残疾人就业比例-上年实际安排残疾人就业人数）*上年在职职工年平均工资（或当地社会平均工资的2倍）",
                                                "DraftService_10", "taxc-totf"));
            map.put("jtynfe", ResManager.loadKDString("计提应纳费额=应纳费额-减免费额-已缴费额", "DraftService_11", "taxc-totf"));
        }
        return map;
    }

    /**
     * 查询草稿表所有字段
     *
     * @return
     */
    public static List<String> getAllColumns() {
        // Column names come from a new, unsaved bill's entryentity type, so the list follows the
        // entity metadata rather than any stored row.
        DynamicObjectType dynamicObjectType = BusinessDataServiceHelper
                .newDynamicObject("totf_sjjt_bill").getDynamicObjectCollection("entryentity").getDynamicObjectType();
        return dynamicObjectType.getProperties().stream().map(s -> s.getName())
                .collect(Collectors.toList());
    }

    /**
     * Only types 036, 023, 034 and 025 have an account entity here; every other type returns an
     * empty collection. Rows must match the org, have a zspm name equal to the enum's name, and
     * lie wholly within [start, end], with the newest start first.
     */
    public static DynamicObjectCollection queryByAccount(TaxTypeEnum taxTypeEnum, Long orgId, Long taxtypeId, Date start, Date end) {
        String selectFields = "id,taxableitem,deductitem,taxrate,quickdeduction,deductionamount,bqyjse";
        QFilter orgFilter = new QFilter("org", QCP.equals, orgId);
        QFilter zspmFilter = new QFilter("zspm.name", QCP.equals, taxTypeEnum.getName());
        QFilter startFilter = new QFilter("startdate", QCP.large_equals, start);
        QFilter endFilter = new QFilter("enddate", QCP.less_equals, end);
        if (TaxTypeEnum.TAXTYPE_036 == taxTypeEnum) {
            return QueryServiceHelper.query("totf_embankment_account",
                    selectFields, new QFilter[]{orgFilter, zspmFilter, startFilter, endFilter}, "startdate desc");
        } else if (TaxTypeEnum.TAXTYPE_023 == taxTypeEnum || TaxTypeEnum.TAXTYPE_034 == taxTypeEnum) {
            return QueryServiceHelper.query("totf_otherincome_account",
                    selectFields, new QFilter[]{orgFilter, zspmFilter, startFilter, endFilter}, "startdate desc");
        } else if (TaxTypeEnum.TAXTYPE_025 == taxTypeEnum) {
            return QueryServiceHelper.query("totf_jsxzsyxsf_account",
                    selectFields, new QFilter[]{orgFilter, zspmFilter, startFilter, endFilter}, "startdate desc");
        }
        return new DynamicObjectCollection();
    }

    /**
     * 获取费率
     *
     * @param taxTypeEnum
     * @param startdate
     * @param enddate
     * @return
     */
    public static BigDecimal getFeeRate(Long orgId, TaxTypeEnum taxTypeEnum, Date startdate, Date enddate) {
        // The archive is looked up for this one org, and only the first record returned is used.
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper
                .queryTaxcMainQtsfByOrgId(Collections.singletonList(orgId));
        //获取主档启用月份小于等于查询起始
        if (result.isSuccess() && !EmptyCheckUtils.isEmpty(result.getData())) {
            // A null start date gives zero, because no effective-start comparison is possible.
            if(startdate == null){
                return BigDecimal.ZERO;
            }
            DynamicObject orgObject = result.getData().get(0);
            DynamicObjectCollection qtsfentity = orgObject.getDynamicObjectCollection("qtsfentity");
            // A row matches when its collectrate name equals the enum name, it took effect on or
            // before startdate, and it is either open-ended or ends on or after enddate. A row
            // effective Jan 1 to Dec 31 matches a Mar 1–Mar 31 query, while with a null enddate
            // only open-ended rows match.
            final List<DynamicObject> matchedRows = qtsfentity.stream().filter(s ->
                    taxTypeEnum.getName().equals(s.getDynamicObject("collectrate").getString("name")))
                    .filter(s -> startdate.compareTo(s.getDate("effectivestart")) >= 0)
                    .filter(s -> s.getDate("effectiveend") == null
                            || enddate != null && enddate.compareTo(s.getDate("effectiveend")) <= 0)
                    .collect(Collectors.toList());
            if (CollectionUtils.isEmpty(matchedRows)) {
                return BigDecimal.ZERO;
            }
            // When several rows match, the first in entry order wins.
            return matchedRows.get(0).getBigDecimal("amountrate");

        }
        // A failed or empty lookup also gives zero, so a caller sees the same value whether no
        // rate was found or the rate is zero.
        return BigDecimal.ZERO;
    }

    /**
     * Returns account bills that overlap the given period for the same org, tax office and zspm,
     * each matched by number.
     */
    public static DynamicObjectCollection hasIntersection(String entityName, String orgNumber, Date startdate, Date enddate, String taxofficeNumber, String zspmNumber, List<Long> zszmIds) {
        List<QFilter> list = new ArrayList<>();
        list.add(new QFilter("org.number", QCP.equals, orgNumber));
        list.add(new QFilter("taxoffice.number", QCP.equals, taxofficeNumber));
        list.add(new QFilter("zspm.number", QCP.equals, zspmNumber));
        // Two periods overlap when each starts no later than the other ends. An existing Jan–Mar
        // bill overlaps a Mar–Jun query because Jan ≤ Jun and Mar ≥ Mar, while an Apr–Jun bill
        // does not overlap a Jan–Mar query.
        list.add(new QFilter("startdate", QCP.less_equals, enddate));
        list.add(new QFilter("enddate", QCP.large_equals, startdate));
        // The zszm filter applies only to totf_jsxzsyxsf_account and only when ids are given;
        // otherwise every zszm matches.
        if ("totf_jsxzsyxsf_account".equals(entityName) && zszmIds.size() > 0) {
            list.add(new QFilter("zszm", QCP.in, zszmIds));
        }
        return QueryServiceHelper.query(entityName, "id,billno,billstatus,startdate,enddate",
                list.toArray(new QFilter[0]));
    }

    /**
     * Finds a draft by exact period bounds and selects only its id, so a Jan 1–Mar 31 draft is not
     * found by a Jan 1–Mar 30 query.
     */
    public static DynamicObject getOne(Long orgId, Long taxtypeId, Date start, Date end) {
        QFilter orgFilter = new QFilter("org", QCP.equals, orgId);
        QFilter taxtypeFilter = new QFilter("taxtype.id", QCP.equals, taxtypeId);
        QFilter startFilter = new QFilter("skssqq", QCP.equals, start);
        QFilter endFilter = new QFilter("skssqz", QCP.equals, end);
        return QueryServiceHelper.queryOne("totf_sjjt_bill", "id", new QFilter[]{orgFilter, taxtypeFilter, startFilter, endFilter});
    }

    /**
     * As in queryByAccount, only rows whose period lies within [start, end] are kept, but these
     * are ordered by latest end date and carry only id and amount.
     */
    public static DynamicObjectCollection queryTaxableDeductItemAccount(Long orgId, Date start, Date end) {
        String selectFields = "id,amount";
        QFilter orgFilter = new QFilter("org", QCP.equals, orgId);
        QFilter startFilter = new QFilter("startdate", QCP.large_equals, start);
        QFilter endFilter = new QFilter("enddate", QCP.less_equals, end);
        return QueryServiceHelper.query("totf_taxable_deduct_item",
                selectFields, new QFilter[]{orgFilter, startFilter, endFilter}, "enddate desc");
    }


    /**
     * Returns employment fund rows for the org whose period lies within [start, end], with the
     * latest end date first and only the six selected fields.
     */
    public static DynamicObjectCollection queryEmploymentFund(Long orgId, Date start, Date end) {
            String selectFields = "salary,staffnumbernew,ratio,disablednumbernew,deductionamount,bqyjse";
            QFilter orgFilter = new QFilter("org", QCP.equals, orgId);
            QFilter startFilter = new QFilter("startdate", QCP.large_equals, start);
            QFilter endFilter = new QFilter("enddate", QCP.less_equals, end);
            return QueryServiceHelper.query("totf_employment_fund",
                    selectFields, new QFilter[]{orgFilter, startFilter, endFilter}, "enddate desc");

    }

    /**
     * Returns the ruleentity rule of the first provision share plan matching the org, category,
     * taxation system and date range, or null when none is found.
     */
    public static  Long getPlanId(Long orgId, Long taxTypeId, Long taxationsysId, Date startDate, Date endDate) {
        TaxResult<DynamicObjectCollection> result = ProvisionSharePlanDataServiceHelper.queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(Collections.singletonList(orgId),
                taxTypeId, taxationsysId, startDate, endDate);
        if(EmptyCheckUtils.isNotEmpty(result.getData())) {
            return result.getData().get(0).getLong("ruleentity.rule");
        } else {
            return null;
        }
    }

    /**
     * Looks up the accounting orgs linked to the tax org and picks the one flagged isDefault,
     * falling back to the first in the list. It returns null when the list is empty.
     */
    public static Long setDefaultAccountOrg(Long taxOrg) {
        Map<String, Object> orgRelationAccountToTax = OrgRelationDataServiceHelper.getOrgRelationAccountToTax(taxOrg, false);
        List<HashMap<String, Object>> orglist = (List<HashMap<String, Object>>) orgRelationAccountToTax.get("data");
        if (!CollectionUtils.isEmpty(orglist)) {
            // orgId is cast to Long, so the relation data must carry Long values, and isDefault
            // must be a non-null Boolean on every row checked.
            return (Long) orglist.stream().filter(o -> (Boolean) o.get("isDefault")).map(s -> s.get("orgId")).findFirst().orElseGet(() -> (Long) orglist.get(0).get("orgId"));
        }
        return null;
    }

}
