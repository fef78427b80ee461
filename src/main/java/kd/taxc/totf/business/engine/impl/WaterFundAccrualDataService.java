/*
 * Computes an accrual amount for one organization and period and returns it to the caller without
 * saving a summary. doCalcDetails opens a new transaction and calls calAmount. When the prepay app
 * parameter is on for the org, calAmount finds completed prepay declarations for the period or any
 * of its months, loads their project account entries, and sums the prepay base of those that lie
 * inside the period. It then adds the rule amount from ruleCalculate, which runs one
 * RuleSettingTask per matching rule on the shared thread pool and totals the detail objects the
 * tasks return.
 */
package kd.taxc.totf.business.engine.impl;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.mq.DeclareTaxType;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.totf.business.engine.WaterFundHelper;
import kd.taxc.totf.business.engine.task.RuleSettingTask;

/**
 * @description 水利建设基金预提计算引擎
 */
public class WaterFundAccrualDataService {
    private static final String TOTF_RULE_WATERFUND = "totf_rule_waterfund";
    /**
     * Entity name handed to every RuleSettingTask, so the tasks build their detail objects as
     * accrual detail rows.
     */
    private static final String TOTF_WATERFUND_JTDETAIL = "totf_waterfund_jtdetail";

    private static final String TOTF_WATERJT_ADJUST = "totf_waterjt_adjust";
    private static final String TOTF_SHARINGPLAN = "totf_sharingplan";
    private static final String TOTF_EDIT_SHARINGPLAN = "totf_edit_sharingplan";
    private static final String TAXTYPE_SLJSJJ = "sljsjj";

    private static Log logger = LogFactory.getLog(WaterFundAutoCollectEngine.class);
    /**
     * 水利建设基金计提
     * @param id 计提明细关联的id
     * @return 规则计提金额与预缴金额之和
     */
    public static BigDecimal doCalcDetails(Long orgId, Date skssqq, Date skssqz, long id) {
        // The model carries the org id and the formatted period; every rule task receives this
        // same instance.
        EngineModel engineModel = new EngineModel(String.valueOf(orgId), DateUtils.format(skssqq), DateUtils.format(skssqz));
        // Only the one org is processed here; ruleCalculate still loops over the list.
        List<Long> orgList = Collections.singletonList(orgId) ;

        // 开启新事务
        try (TXHandle h = TX.requiresNew()) {
            try {
                return calAmount(orgId, orgList, skssqq, skssqz, engineModel, id);
            } catch (Throwable t) {
                // Marking rollback before rethrowing makes the handle discard this transaction's
                // work when it closes. Any Throwable, checked or not, leaves wrapped in a
                // RuntimeException with the original as its cause.
                h.markRollback();
                throw new RuntimeException(t);
            }
        }
    }

    private static BigDecimal calAmount(Long rootOrgId, List<Long> orgList,  Date startDate, Date endDate, EngineModel engineModel, long id)throws Exception{
        logger.info("开始执行水利建设基金台账引擎");
        long start = System.currentTimeMillis();
        //判断是否开启预付抵除
        boolean isprepay = (boolean) SystemParamUtil.getAppParameter("totf", "prepay", rootOrgId);
        // Stays zero when prepay is off, or when no declaration or account row matches, so the
        // result is then just the rule amount.
        BigDecimal prepaytotalAmount = BigDecimal.ZERO;
        if (isprepay) {
            // For a three-month period this yields three month strings, parsed back to dates so
            // each month can get its own window below.
            List<String> monthBetween = DateUtils.getMonthBetween(startDate, endDate, "yyyy-MM-dd");
            List<Date> monthList = monthBetween.stream().map(m -> DateUtils.stringToDate(m)).collect(Collectors.toList());
            // Only declarations of the root org whose billstatus is C are read.
            QFilter filter = new QFilter("org", "=", rootOrgId).and(new QFilter("billstatus", "=", "C"));
            QFilter timefilter = new QFilter("skssqq", "=", startDate).and(new QFilter("skssqz", "=", endDate));
            // Each month is or-ed onto timefilter as a window from its first date to its last
            // date. Declarations filed for the whole period and ones filed month by month both
            // match.
            monthList.forEach(s->{
                timefilter.or(new QFilter("skssqq", "=", s).and(new QFilter("skssqz", "=", DateUtils.getLastDateOfMonth2(s))));
            });
            DynamicObjectCollection prepayDeclareQuery = QueryServiceHelper.query("tcvat_prepay_declare_bill", "sbbid,declareserialno", new QFilter[]{filter, timefilter});
            if (prepayDeclareQuery != null && prepayDeclareQuery.size() > 0) {
                // The declaration serial numbers are the link from the prepay declarations to the
                // project account rows.
                List<String> declareserialnoList = prepayDeclareQuery.stream().map(p -> p.getString("declareserialno")).collect(Collectors.toList());
                // Account entries are limited to the root org, those serial numbers, and a tax
                // type equal to the localized name loaded from resources.
                QFilter accountFilter = new QFilter("orgid", "=", rootOrgId).and(new QFilter("declareserialno", "in", declareserialnoList))
                        .and(new QFilter("entryentity.taxtype", "=", ResManager.loadKDString("水利建设基金","WaterFundAccrualDataService_0", "taxc-totf", new Object[0])));
                DynamicObjectCollection prepayAccount = QueryServiceHelper.query("tcvat_project_account", "orgid,startdate,enddate,taxoffice,prepaytype,declareserialno,entryentity.taxtype,entryentity.prepayrate,entryentity.prepaybase", new QFilter[]{accountFilter});
                if (prepayAccount != null && prepayAccount.size() > 0) {
                    prepaytotalAmount = PrepayAccountCalculate(rootOrgId, startDate, endDate, prepayAccount,  id);
                }
            }
        }
        // The rule amount is computed after the prepay part and does not depend on it.
        BigDecimal totalAmount =  ruleCalculate(orgList, engineModel, id);
        logger.info("结束执行水利建设基金计提引擎，耗时："+(System.currentTimeMillis()-start));

        // The result is the rule amount plus the prepay base total, for example 1200 from rules
        // plus 300 prepay base gives 1500.
        return totalAmount.add(prepaytotalAmount);
    }
    private static BigDecimal ruleCalculate(List<Long> orgList, EngineModel engineModel,  long id) throws Exception {

        // Only the first org's rules decide the early exit. Zero is returned without submitting
        // any task when it has none.
        DynamicObject[] rules = fetchRuleids(orgList.get(0));
        if (rules.length == 0){
            return BigDecimal.ZERO;
        }
        List<Future<Object>> futures = new ArrayList<>();
        for (Long orgid: orgList ) {
            futures.addAll(calSummaryAccountByOrg(engineModel, id, orgid));
        }
        // Results of all submitted futures are gathered into one detail list, and WaterFundHelper
        // then totals it by group.
        List<DynamicObject> detailList = EngineTask.getFutureList(futures);
        return WaterFundHelper.calcSumAmountByGroup(detailList);
    }

    private static List<Future<Object>> calSummaryAccountByOrg(EngineModel engineModel,  long id, Long orgid) {
        // Rules are fetched again per org, so each org's tasks use that org's own rule set.
        DynamicObject[] rules = fetchRuleids(orgid);
        List<Future<Object>> futures = new ArrayList<>();
        for (DynamicObject rule : rules) {
            // The caller's id goes in as a string, tying each produced detail to it; the base tax
            // id is that of DeclareTaxType.SLJSJJ.
            RuleSettingTask ruleSettingTask = new RuleSettingTask(orgid, engineModel, rule, rule.getDynamicObjectCollection("entryentity"), String.valueOf(id),TOTF_WATERFUND_JTDETAIL, DeclareTaxType.SLJSJJ.getBaseTaxId());
            futures.addAll(ThreadPoolsService.getInstance().submitReturnFuture(ruleSettingTask));
        }
        return futures;
    }

    /**
     * Rule ids linked to the org through its share plans are collected first, then used as one of
     * two ways a rule can qualify.
     */
    private static DynamicObject[] fetchRuleids(Long orgid) {
        List<QFilter> orgQfilters = Lists.newArrayList();
        orgQfilters.add(new QFilter("orgentity.org", "=", orgid));

        DynamicObjectCollection sharingRules=QueryServiceHelper.query("totf_shareplan", "ruleentity.rule as ruleid, ruleentity.rule.group as groupid", orgQfilters.toArray(new QFilter[0]));
        List<Long> sharingPlanRuleIdList = sharingRules.stream().map(e -> e.getLong("ruleid")).collect(Collectors.toList());


        QFilter orgFilter = new QFilter("org", "=", orgid);
        QFilter ruletypeFilter = new QFilter("ruletype", "=", "private");
        QFilter enableFilter = new QFilter("enable", "=", "1");

        QFilter ruleIdFilter = new QFilter("id", "in", sharingPlanRuleIdList);

        QFilter rulePurposeFilter = new QFilter("rulepurpose", "like", "%sjjt%");
        // A rule qualifies when it is enabled and its rulepurpose contains sjjt, and it is either
        // in the share plan id list or is a private rule of this org.
        QFilter qFilter=enableFilter.and(rulePurposeFilter).and(ruleIdFilter.or(orgFilter.and(ruletypeFilter)));
        DynamicObjectCollection ruleCollection=QueryServiceHelper.query(TOTF_RULE_WATERFUND, "id,name", new QFilter[]{qFilter});

        // The query returns only id and name, so the full rule objects, including the entryentity
        // read by the tasks, are loaded by id.
        return  BusinessDataServiceHelper.load(ruleCollection.stream().map(e -> e.getLong("id")).toArray(),
                EntityMetadataCache.getDataEntityType(TOTF_RULE_WATERFUND));
    }


    /**
     * 预缴抵除计提处理
     */
    public static BigDecimal PrepayAccountCalculate(Long rootOrgId, Date startDate, Date endDate, DynamicObjectCollection accountList,  long id) {


        List<DynamicObject> prepayDetailList = new ArrayList<>(1);
        // Returns the prepay base total computed by setPrepayDetailList for the given accounts.
        return setPrepayDetailList(rootOrgId, startDate, endDate, prepayDetailList, accountList, id);
    }


    public static BigDecimal setPrepayDetailList(Long rootOrgId, Date startDate, Date endDate, List<DynamicObject> summaryAccountingList, DynamicObjectCollection accountList, long id){
        // Only accounts fully inside the period count. With a period covering a full quarter, an
        // account for its middle month with prepaybase 100 is added, while one running past the
        // quarter's end is skipped.
        Optional<BigDecimal> prepayBaseTotal = accountList.stream().filter(s -> startDate.compareTo(s.getDate("startdate")) <= 0 && endDate.compareTo(s.getDate("enddate")) >= 0).map(e-> e.getBigDecimal("entryentity.prepaybase")).reduce(BigDecimal::add);
        if (prepayBaseTotal.isPresent()){
            return prepayBaseTotal.get();
        }
        // An empty stream gives no value, so zero is returned.
        return BigDecimal.ZERO;
    }
}
