/*
 * Recomputes and saves the water fund summary and its detail rows for an organization and period.
 * execute picks the orgs to process: the root org alone, or the group's member orgs when the group
 * declaration setting is "2". In one new transaction it deletes the period's existing summary,
 * detail and adjustment rows and then calls runEngine. When the prepay parameter is on, runEngine
 * first passes prepay project accounts, grouped by org, tax office and prepay type, to
 * WaterFundAutoCollectEngineService. ruleCalculate then runs one RuleSettingTask per qualifying
 * rule of each org on the thread pool, totals their detail rows onto a new summary and saves both.
 */
package kd.taxc.totf.business.engine.impl;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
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
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.mq.DeclareTaxType;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.totf.business.engine.WaterFundHelper;
import kd.taxc.totf.business.engine.task.RuleSettingTask;
import kd.taxc.totf.business.service.WaterFundAutoCollectEngineService;

/**
 * @description 水利建设基金计算引擎
 */
public class WaterFundAutoCollectEngine {
	private static final String TOTF_RULE_WATERFUND = "totf_rule_waterfund";

	/**
	 * Summary entity; deleted per period, issued a new id per run, and saved last.
	 */
	private static final String TOTF_WATER_FUND = "totf_water_fund";

	/**
	 * Detail entity name given to every RuleSettingTask and also cleared by deleteExistData.
	 */
	private static final String TOTF_WATERFUND_DETAIL = "totf_waterfund_detail";
	/**
	 * Adjustment rows are cleared together with the details for the same org and period.
	 */
	private static final String TOTF_DETAIL_ADJUST = "totf_accountdetail_adjust";
	private static final String TOTF_SHARINGPLAN = "totf_sharingplan";
	private static final String TOTF_EDIT_SHARINGPLAN = "totf_edit_sharingplan";
	private static final String TAXTYPE_SLJSJJ = "sljsjj";

	/**
	 * Class logger used for the start and elapsed-time lines of each run.
	 */
	private static Log logger = LogFactory.getLog(WaterFundAutoCollectEngine.class);
    /**
     * 执行计算
     */
	public static void execute(EngineModel engineModel) {
		// The model stores org and dates as strings, so they are converted back before any query.
		Long rootOrgId = Long.valueOf(engineModel.getOrgId());
		Date startDate = DateUtils.stringToDate(engineModel.getStartDate());
		Date endDate = DateUtils.stringToDate(engineModel.getEndDate());
		String declaration = OrgUtils.getOrgGroupDeclaration(rootOrgId, TAXTYPE_SLJSJJ, startDate, endDate);
		List<Long> orgList = Collections.singletonList(rootOrgId) ;
		// For any value other than "2", only the root org is processed.
		if ("2".equals(declaration)){
			orgList = OrgUtils.getOrgGroupDetails(rootOrgId, TAXTYPE_SLJSJJ, startDate, endDate);
		}
		try (TXHandle h = TX.requiresNew()) {
			try {
				// Deleting first within the same transaction means a rerun for the same period
				// replaces the old rows instead of adding to them. A failure rolls back the delete
				// as well.
				deleteExistData(rootOrgId, startDate, endDate);
				runEngine(rootOrgId, orgList, startDate, endDate, engineModel, declaration);
			} catch (Throwable t) {
				// Rollback covers both the delete and anything saved later in runEngine, including
				// the two SaveServiceHelper calls.
				h.markRollback();
				throw new RuntimeException(t);
			}
		}
	}

	private static void runEngine(Long rootOrgId, List<Long> orgList,Date startDate, Date endDate, EngineModel engineModel, String declaration) throws Exception {
		logger.info("开始执行水利建设基金台账引擎");
        long start = System.currentTimeMillis();
		// The prepay parameter is read for the root org only, even when a group of orgs is
		// processed.
		boolean isprepay = (boolean) SystemParamUtil.getAppParameter("totf", "prepay", rootOrgId);
		if (isprepay){
			List<String> monthBetween = DateUtils.getMonthBetween(startDate, endDate, "yyyy-MM-dd");
			List<Date> monthList = monthBetween.stream().map(m -> DateUtils.stringToDate(m)).collect(Collectors.toList());
			QFilter filter = new QFilter("org", "=", rootOrgId).and(new QFilter("billstatus", "=", "C"));
			QFilter timefilter = new QFilter("skssqq", "=", startDate).and(new QFilter("skssqz", "=", endDate));
			monthList.forEach(s->{
				// Each month of the period is or-ed onto timefilter as a first-to-last-day window,
				// so monthly declarations match as well as a whole-period one.
				timefilter.or(new QFilter("skssqq", "=", s).and(new QFilter("skssqz", "=", DateUtils.getLastDateOfMonth2(s))));
			});
			DynamicObjectCollection prepayDeclareQuery = QueryServiceHelper.query("tcvat_prepay_declare_bill", "sbbid,declareserialno", new QFilter[]{filter, timefilter});
			if (prepayDeclareQuery != null && prepayDeclareQuery.size() > 0) {
				List<String> declareserialnoList = prepayDeclareQuery.stream().map(p -> p.getString("declareserialno")).collect(Collectors.toList());
				QFilter accountFilter = new QFilter("orgid", "=", rootOrgId).and(new QFilter("declareserialno", "in", declareserialnoList))
						.and(new QFilter("entryentity.taxtype", "=", ResManager.loadKDString("水利建设基金","WaterFundAutoCollectEngine_0", "taxc-totf", new Object[0])));
				DynamicObjectCollection prepayAccount = QueryServiceHelper.query("tcvat_project_account", "orgid,taxoffice,prepaytype,startdate,enddate,declareserialno,entryentity.taxtype,entryentity.prepayrate,entryentity.prepaybase", new QFilter[]{accountFilter});
				if (prepayAccount != null && prepayAccount.size() > 0) {
					// The grouping key is the plain concatenation of orgid, taxoffice and
					// prepaytype strings, giving one group per such combination.
					Map<String, List<DynamicObject>> accountGroupByMap = prepayAccount.stream().collect(Collectors.groupingBy(p -> p.getString("orgid") + p.getString("taxoffice") + p.getString("prepaytype")));
					WaterFundAutoCollectEngineService.PrepayAccountCalculate(rootOrgId, startDate, endDate, engineModel, declaration, accountGroupByMap);
				}
			}
		}
		// Rule calculation runs whether or not prepay handling ran.
		ruleCalculate(rootOrgId, orgList, startDate, endDate, engineModel, declaration);
		logger.info("结束执行水利建设基金台账引擎，耗时："+(System.currentTimeMillis()-start));
	}

	private static void ruleCalculate(Long rootOrgId, List<Long> orgList, Date startDate, Date endDate, EngineModel engineModel, String declaration) throws Exception {
		List<DynamicObject> summaryList = new ArrayList<>();
		// One new summary id is taken per run and handed to every task, linking all detail rows of
		// this run to the summary.
		long id = DBUtils.getLongId(TOTF_WATER_FUND);

		// Only the first org's rules decide the early exit. With none, nothing is saved, though
		// the old rows were already deleted in execute.
		DynamicObject[] rules = fetchRuleids(orgList.get(0));
		if (rules.length == 0){
			return;
		}
		DynamicObject summary = WaterFundAutoCollectEngineService.getSummaryObject(id, rootOrgId, startDate, endDate, engineModel, declaration);
		TaxResult<DynamicObject> result=TaxcMainDataServiceHelper.queryTaxcMainByOrgId(rootOrgId);
		if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
			// The tax office is taken from the root org's main tax data only when that lookup
			// succeeds and returns data; otherwise the summary keeps what getSummaryObject set.
			summary.set("taxoffice",result.getData().getLong("taxoffice.id"));
		}
		List<Future<Object>> futures = new ArrayList<>();
		for (Long orgid: orgList ) {
			// Tasks for all orgs are submitted before any result is read, so they can run in
			// parallel on the pool.
			futures.addAll(calSummaryAccountByOrg(engineModel, id, orgid));
		}
		List<DynamicObject> summaryAccountingList = EngineTask.getFutureList(futures);
		BigDecimal totalTaxableitem = WaterFundHelper.calcSumAmountByGroup(summaryAccountingList);
		// WaterFundHelper derives the summary amounts from the grouped total of all detail rows.
		WaterFundHelper.calculateAmounts(summary, totalTaxableitem);
		summaryList.add(summary);
		// Detail rows are saved before the summary that references their id.
		SaveServiceHelper.save(summaryAccountingList.toArray(new DynamicObject[0]));
		SaveServiceHelper.save(summaryList.toArray(new DynamicObject[0]));
	}

	private static List<Future<Object>> calSummaryAccountByOrg(EngineModel engineModel, long id, Long orgid) {
		DynamicObject[] rules = fetchRuleids(orgid);
		List<Future<Object>> futures = new ArrayList<>();
		for (DynamicObject rule : rules) {
			RuleSettingTask ruleSettingTask = new RuleSettingTask(orgid, engineModel, rule, rule.getDynamicObjectCollection("entryentity"), String.valueOf(id),TOTF_WATERFUND_DETAIL, DeclareTaxType.SLJSJJ.getBaseTaxId());
			futures.addAll(ThreadPoolsService.getInstance().submitReturnFuture(ruleSettingTask));
		}
		return futures;
	}



	/**
	 * Summary rows are matched by startdate and enddate, while detail and adjustment rows are
	 * matched by skssqq and skssqz. All three require the same org and exact period bounds.
	 */
	public static void deleteExistData(Long orgId, Date startDate, Date endDate) {
		QFilter orgFilter = new QFilter("org", "=", orgId);
		QFilter dateFilter = new QFilter("startdate", "=", startDate).and(new QFilter("enddate", "=", endDate));
		QFilter skssqqzFilter = new QFilter("skssqq", "=", startDate).and(new QFilter("skssqz", "=", endDate));
		DeleteServiceHelper.delete(TOTF_WATER_FUND, new QFilter[]{orgFilter, dateFilter});
		DeleteServiceHelper.delete(TOTF_WATERFUND_DETAIL, new QFilter[]{orgFilter, skssqqzFilter});
		DeleteServiceHelper.delete(TOTF_DETAIL_ADJUST, new QFilter[]{orgFilter, skssqqzFilter});
	}

	private static DynamicObject[] fetchRuleids(Long orgid) {
		List<QFilter> orgQfilters = Lists.newArrayList();
		orgQfilters.add(new QFilter("orgentity.org", "=", orgid));

		// Rules shared to this org through share plans qualify regardless of which org owns them.
		DynamicObjectCollection sharingRules=QueryServiceHelper.query("totf_shareplan", "ruleentity.rule as ruleid, ruleentity.rule.group as groupid", orgQfilters.toArray(new QFilter[0]));
		List<Long> sharingPlanRuleIdList = sharingRules.stream().map(e -> e.getLong("ruleid")).collect(Collectors.toList());


		QFilter orgFilter = new QFilter("org", "=", orgid);
		QFilter ruletypeFilter = new QFilter("ruletype", "=", "private");
		QFilter enableFilter = new QFilter("enable", "=", "1");

		QFilter ruleIdFilter = new QFilter("id", "in", sharingPlanRuleIdList);

		QFilter rulePurposeFilter = new QFilter("rulepurpose", "like", "%nssb%");
		// A rule qualifies when it is enabled and its rulepurpose contains nssb, and it is either
		// in the share plan id list or is a private rule of this org.
		QFilter qFilter=enableFilter.and(rulePurposeFilter).and(ruleIdFilter.or(orgFilter.and(ruletypeFilter)));
		DynamicObjectCollection ruleCollection=QueryServiceHelper.query(TOTF_RULE_WATERFUND, "id,name", new QFilter[]{qFilter});

		// Full rule objects are loaded by id so each task can read the rule's entryentity.
		return  BusinessDataServiceHelper.load(ruleCollection.stream().map(e -> e.getLong("id")).toArray(),
				EntityMetadataCache.getDataEntityType(TOTF_RULE_WATERFUND));
	}
}
