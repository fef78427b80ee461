/*
 * Computes an accrued amount for one organization and period without saving anything.
 * doCalcDetails builds an EngineModel from the dates and runs the calculation in a new
 * transaction. fetchRuleids selects rules through a two-stage sharing-plan lookup, and also takes
 * enabled rules private to the organization. One RuleSettingTask per rule runs on the shared
 * thread pool, and WhsyjsfAccountHelper sums the rows the tasks return.
 */
package kd.taxc.totf.business.engine.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.mq.DeclareTaxType;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.totf.business.engine.WhsyjsfAccountHelper;
import kd.taxc.totf.business.engine.task.RuleSettingTask;

/**
 * @Description: 文化事业建设费计提明细取值
 */
public class WhsyjsfAccrualDataService {
    private static Log logger = LogFactory.getLog(WhsyjsfAccrualDataService.class);

    private static final String TOTF_WHSYJSF_JT_DETAIL = "totf_whsyjsf_jt_detail";

    private static final String TOTF_WHSYJT_ADJUST = "totf_whsyjt_adjust";

    private static final String TOTF_SHARINGPLAN = "totf_sharingplan";

    private static final String TOTF_EDIT_SHARINGPLAN = "totf_edit_sharingplan";

    private static final String TOTF_RULE_WHSYJSF = "totf_rule_whsyjsf";

    /**
     * The id is passed to every task as a string serial number; any Throwable marks the
     * transaction for rollback and is rethrown wrapped in a RuntimeException.
     */
    public static BigDecimal doCalcDetails(Long orgId, Date skssqq, Date skssqz, long id) {
        EngineModel engineModel = new EngineModel(String.valueOf(orgId), DateUtils.format(skssqq), DateUtils.format(skssqz));
        try (TXHandle h = TX.requiresNew()) {
            try {
                return calAmount(orgId, engineModel, id);
            } catch (Throwable t) {
                h.markRollback();
                throw new RuntimeException(t);
            }
        }
    }


    /**
     * Returns zero at once when no rule matches; otherwise calSummaryAccountByOrg queries the
     * rules again itself before submitting tasks.
     */
    private static BigDecimal calAmount(Long rootOrgId,EngineModel engineModel, long id) throws Exception {
        logger.info("开始执行文化事业建设费计提取数");
        long start = System.currentTimeMillis();
        DynamicObject[] rules = fetchRuleids(rootOrgId);
        if (rules.length == 0) {
            return BigDecimal.ZERO;
        }

        List<Future<Object>> futures = new ArrayList<>();
        futures.addAll(calSummaryAccountByOrg(engineModel, id, rootOrgId));

        List<DynamicObject> detailList = EngineTask.getFutureList(futures);

        BigDecimal totalAmount = WhsyjsfAccountHelper.calcSumAmountByGroup(detailList);
        // Logs the elapsed time in milliseconds since the start of this method.
        logger.info("结束执行文化事业建设费计提取数，耗时：" + (System.currentTimeMillis() - start));
        return totalAmount;
    }


    private static List<Future<Object>> calSummaryAccountByOrg(EngineModel engineModel, long id, Long orgid) {
        //查询规则集合
        DynamicObject[] rules = fetchRuleids(orgid);

        List<Future<Object>> futures = new ArrayList<>();
        for (DynamicObject rule : rules) {
            RuleSettingTask ruleSettingTask = new RuleSettingTask(orgid, engineModel,
                    rule,
                    rule.getDynamicObjectCollection("entryentity"), String.valueOf(id),
                    TOTF_WHSYJSF_JT_DETAIL,DeclareTaxType.WHSYJSF.getBaseTaxId());
            futures.addAll(ThreadPoolsService.getInstance().submitReturnFuture(ruleSettingTask));
        }
        return futures;
    }


    /**
     * Stage one reads plan-and-rule rows from sharing plans that have an org entry for this
     * organization and a rule entry of type "whsyjsfyzsr". Stage two keeps only plans referenced
     * by an edit sharing plan of shareType "whsyjsf". The surviving rule ids feed the final rule
     * query.
     */
    private static DynamicObject[] fetchRuleids(Long orgid) {

        //过滤规则方案
        QFilter planOrgFilter = new QFilter("orgentity.orgid", QCP.equals, orgid);
        QFilter ruleEntryTypeFilter = new QFilter("ruleentity.type", QCP.equals, "whsyjsfyzsr");
        DynamicObjectCollection shringPlanCollection = QueryServiceHelper.query(TOTF_SHARINGPLAN,
                "id, ruleentity.ruleid as ruleid",
                new QFilter[]{planOrgFilter.and(ruleEntryTypeFilter)});
        List<Long> shringPlanIdList = shringPlanCollection.stream().map(e -> e.getLong("id")).collect(Collectors.toList());

        QFilter planIdFilter = new QFilter("planentity.id", QCP.in, shringPlanIdList);
        QFilter shareTypeFilter = new QFilter("shareType", QCP.equals, "whsyjsf");
        DynamicObjectCollection sharingPlanCollection = QueryServiceHelper.query(TOTF_EDIT_SHARINGPLAN,
                "id, planentity.id as planid",
                new QFilter[]{planIdFilter.and(shareTypeFilter)});
        List<Long> sharingPlanIdList = sharingPlanCollection.stream().map(e -> e.getLong("planid")).collect(Collectors.toList());

        // For rows (plan 10, rule 1) and (plan 11, rule 2), where only plan 10 is referenced in
        // stage two, the list becomes [1].
        List<Long> sharingPlanRuleIdList = shringPlanCollection.stream().filter(s -> sharingPlanIdList.contains(s.getLong("id"))).map(s -> s.getLong("ruleid")).collect(Collectors.toList());

        // 过滤纳税主体
        QFilter orgFilter = new QFilter("org", QCP.equals, orgid);

        QFilter ruletypeFilter = new QFilter("ruletype", QCP.equals, "private");

        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");

        QFilter ruleIdFilter = new QFilter("id", QCP.in, sharingPlanRuleIdList);

        // 筛选对应用途的规则设置
        QFilter rulePurposeFilter = new QFilter("rulepurpose", QCP.like, "%sjjt%");

        // A rule must be enabled and have a purpose containing "sjjt", and must be either in the
        // shared id list or private to this organization; no collection-item filter applies here.
        QFilter qFilter = enableFilter.and(rulePurposeFilter).and(ruleIdFilter.or(orgFilter.and(ruletypeFilter)));

        DynamicObjectCollection ruleCollection = QueryServiceHelper.query(TOTF_RULE_WHSYJSF,
                "id,name",
                new QFilter[]{qFilter});

        // The rules are reloaded in full because each task reads the rule's entryentity rows.
        return BusinessDataServiceHelper.load(ruleCollection.stream().map(e -> e.getLong("id")).toArray(), EntityMetadataCache.getDataEntityType(TOTF_RULE_WHSYJSF));
    }
}
