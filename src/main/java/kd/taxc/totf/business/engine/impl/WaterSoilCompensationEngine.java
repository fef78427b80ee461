/*
 * Rebuilds the declaration detail for one organization, period, collection item and optional
 * sub-item, all inside a new transaction. execute first deletes the rows an earlier run left in
 * the detail, adjustment and manual-edit entities. runEngine then picks the matching rules, runs
 * one RuleSettingTask per rule on the shared thread pool, saves the rows the tasks return and
 * reports their summed amount. The serial number built from organization id, item id and sub-item
 * id ties the deleted detail rows to the regenerated ones, so both places must build it the same
 * way.
 */
package kd.taxc.totf.business.engine.impl;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.RequestResult;
import kd.taxc.bdtaxr.common.mq.DeclareTaxType;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.totf.business.engine.WaterFundHelper;
import kd.taxc.totf.business.engine.task.RuleSettingTask;

public class WaterSoilCompensationEngine {
    private static final String TOTF_RULE_STBCBCF = "totf_rule_stbcbcf";
    private static final String TOTF_STBCBCF_DETAIL = "totf_stbcbcf_detail";
    private static final String TOTF_DETAIL_ADJUST = "totf_adjust_detail"; // 调整明细
    private static final String TOTF_DETAIL_EDIT = "totf_detail_edit"; // 申报人工调整数据
    private static final String TAXTYPE_STBCBCF = "stbcbcf";


    /**
     * zspm and zszm are read from the custom map as Long, and a null zszm means no sub-item;
     * itemnumber is used only when deleting old adjustment and edit rows.
     */
    public static RequestResult execute(EngineModel engineModel){

        Long rootOrgId = Long.valueOf(engineModel.getOrgId());
        Date startDate = DateUtils.stringToDate(engineModel.getStartDate());
        Date endDate = DateUtils.stringToDate(engineModel.getEndDate());
        Long zspm = (Long) engineModel.getCustom().get("zspm"); //征收品目id
        Long zszm = (Long) engineModel.getCustom().get("zszm"); //征收子目id
        String itemnumber = (String) engineModel.getCustom().get("itemnumber");// 品目+子目
        // Deletion and recalculation share one new transaction; any Throwable marks it for
        // rollback and is rethrown wrapped in a RuntimeException, so the deletion is not committed
        // on its own.
        try (TXHandle h = TX.requiresNew()) {
            try {
                // 删除历史数据
                deleteExistData(rootOrgId, startDate, endDate, zspm, zszm, itemnumber);

                // 重新计算涉及的纳税人的数据
                return runEngine(rootOrgId, zspm, zszm, engineModel);
            } catch (Throwable t) {
                h.markRollback();
                throw new RuntimeException(t);
            }
        }

    }


    /**
     * The result map carries "amount" and "isrule"; when no rule matches it still returns success,
     * with amount zero, isrule false and nothing saved.
     */
    private static RequestResult runEngine(Long rootOrgId, Long zspm, Long zszm, EngineModel engineModel) throws Exception {
        Map<String, Object> resultMap = new HashMap<>(8);
        DynamicObject[] rules = fetchRuleids(rootOrgId, zspm, zszm);
        // For example, org 1001 with item 55 gives "100155", and sub-item 7 extends it to
        // "1001557"; deleteExistData builds the identical string to find these rows later.
        String serialno = String.valueOf(rootOrgId) + zspm;
        if(zszm != null){
            serialno = serialno+zszm;
        }
        if (rules.length == 0) {
            resultMap.put("amount", BigDecimal.ZERO);
            resultMap.put("isrule", Boolean.FALSE);
            return RequestResult.success(resultMap);
        }

        List<Future<Object>> futures = new ArrayList<>(calSummaryAccountByOrg(engineModel, serialno, rootOrgId,rules));
        List<DynamicObject> summaryAccountingList = EngineTask.getFutureList(futures);

        // The rows collected from every task's futures are saved in one batch before the amount is
        // summed over that same list.
        SaveServiceHelper.save(summaryAccountingList.toArray(new DynamicObject[0]));

        resultMap.put("amount", WaterFundHelper.calcSumAmountByGroup(summaryAccountingList));
        resultMap.put("isrule", Boolean.TRUE);
        return RequestResult.success(resultMap);
    }

    /**
     * Each task gets the organization, the engine model, the rule with its entryentity rows, the
     * serial number, the target detail entity and the base tax id for this fee; every future the
     * pool returns for a task is appended.
     */
    private static Collection<? extends Future<Object>> calSummaryAccountByOrg(EngineModel engineModel,
                                                                               String id, Long orgid,DynamicObject[] rules) {
        List<Future<Object>> futures = new ArrayList<>();
        for (DynamicObject rule : rules) {
            RuleSettingTask ruleSettingTask = new RuleSettingTask(orgid, engineModel, rule,
                    rule.getDynamicObjectCollection("entryentity"), id,
                    TOTF_STBCBCF_DETAIL,DeclareTaxType.STBCBCF.getBaseTaxId());
            futures.addAll(ThreadPoolsService.getInstance().submitReturnFuture(ruleSettingTask));
        }
        return futures;
    }


    /**
     * Collects the ids of rules named in sharing plans that have an org entry for this
     * organization, then queries rule settings against these combined conditions and loads them as
     * full objects.
     */
    private static DynamicObject[] fetchRuleids(Long orgid, Long zspm, Long zszm) {

        List<QFilter> orgQfilters = Lists.newArrayList(new QFilter("orgentity.org", QCP.equals, orgid));
        DynamicObjectCollection sharingRules = QueryServiceHelper.query("totf_shareplan",
                "ruleentity.rule as ruleid, ruleentity.rule.group as groupid", orgQfilters.toArray(new QFilter[0]));

        List<Long> sharingPlanRuleIdList = sharingRules.stream().map(e -> e.getLong("ruleid")).collect(Collectors.toList());

        // 过滤纳税主体
        QFilter orgFilter = new QFilter("org", QCP.equals, orgid);

        // 过滤征收品目
        QFilter collectionitemFilter = new QFilter("collectionitem", QCP.equals, zspm);

        // 过滤征收子目
        if (zszm != null){
            collectionitemFilter.and(new QFilter("zszm", QCP.equals, zszm));
        }else {
            // With no sub-item the filter requires zszm = 0, so only rules stored without a
            // sub-item are chosen.
            collectionitemFilter.and(new QFilter("zszm", QCP.equals, 0L));
        }

        QFilter ruletypeFilter = new QFilter("ruletype", QCP.equals, "private");

        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");

        QFilter ruleIdFilter = new QFilter("id", QCP.in, sharingPlanRuleIdList);

        // 筛选对应用途的规则设置
        QFilter rulePurposeFilter = new QFilter("rulepurpose", QCP.like, "%nssb%");

        // Keeps a rule only if it is enabled and its purpose contains "nssb", and if it is either
        // shared through a plan or private to this organization; the item filter is applied
        // alongside.
        QFilter qFilter = enableFilter.and(rulePurposeFilter).and(ruleIdFilter.or(orgFilter.and(ruletypeFilter)));

        DynamicObjectCollection ruleCollection = QueryServiceHelper.query(TOTF_RULE_STBCBCF,
                "id,name",
                new QFilter[]{qFilter,collectionitemFilter});

        // The query yields only ids, so the rules are loaded in full here because the tasks read
        // their entryentity rows.
        return BusinessDataServiceHelper.load(ruleCollection.stream().map(e -> e.getLong("id")).toArray(), EntityMetadataCache.getDataEntityType(TOTF_RULE_STBCBCF));
    }


    /**
     * All three deletions match the organization and the exact period start and end; detail rows
     * are matched by serial number, adjustment and edit rows by item number with or without a
     * trailing underscore, so "A01" also removes "A01_".
     */
    public static void deleteExistData(Long orgId, Date startDate, Date endDate, Long zspm, Long zszm, String itemnumber) {
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter skssqqzFilter = new QFilter("skssqq", "=", startDate).and(new QFilter("skssqz", "=", endDate));
        QFilter itemnumberFilter = new QFilter("itemnumber", QCP.equals, itemnumber).or(new QFilter("itemnumber", QCP.equals, itemnumber + "_"));
        String serialno = String.valueOf(orgId) + zspm;
        if(zszm != null){
            serialno = serialno+zszm;
        }
        QFilter taxaccountserialnoFilter = new QFilter("taxaccountserialno", "=", serialno);
        // 删除旧数据收入明细表（明细表）
        DeleteServiceHelper.delete(TOTF_STBCBCF_DETAIL, new QFilter[]{orgFilter, skssqqzFilter,taxaccountserialnoFilter});
        //删除旧申报调整数据（申报明细表）
        DeleteServiceHelper.delete(TOTF_DETAIL_ADJUST, new QFilter[]{orgFilter, skssqqzFilter,itemnumberFilter});
        //删除旧纳税申报明细数据（申报客户端界面）
        DeleteServiceHelper.delete(TOTF_DETAIL_EDIT, new QFilter[]{orgFilter, skssqqzFilter,itemnumberFilter});

    }



}
