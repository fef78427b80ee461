/*
 * Rebuilds the cultural-undertaking construction fee ledger for one organization and one period
 * inside a new transaction. It first deletes any summary, detail and adjustment rows already saved
 * for that organization and exact period. It then selects the fee rules that apply to the
 * organization and submits one rule task per rule to the shared thread pool. Once the task results
 * are gathered, they are totalled into a single summary row, and the detail rows and the summary
 * are saved in the same transaction.
 */
package kd.taxc.totf.business.engine.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.ZspmConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.mq.DeclareTaxType;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.totf.business.engine.WhsyjsfAccountHelper;
import kd.taxc.totf.business.engine.task.RuleSettingTask;

/**
 * @description: 文化事业建设费总引擎
 */
public class WhsyjsfAutoCollectEngine {

	private static final String TOTF_RULE_WHSYJSF = "totf_rule_whsyjsf";

	private static final String TOTF_WHSYJSF_ACCOUNT = "totf_whsyjsf_account";

	private static final String TOTF_WHSYJSF_DETAIL = "totf_whsyjsf_detail";

	private static final String TOTF_DETAIL_ADJUST = "totf_whsydetail_adjust";

	private static final String TOTF_SHARINGPLAN = "totf_sharingplan";

	private static final String TOTF_EDIT_SHARINGPLAN = "totf_edit_sharingplan";

	private static Log logger = LogFactory.getLog(WhsyjsfAutoCollectEngine.class);

	/**
	 * 文化事业建设费引擎计算
	 * @param engineModel 引擎模型
	 */
	public static boolean execute(EngineModel engineModel) {
		Long rootOrgId = Long.valueOf(engineModel.getOrgId());
		Date startDate = DateUtils.stringToDate(engineModel.getStartDate());
		Date endDate = DateUtils.stringToDate(engineModel.getEndDate());
		List<Long> orgList = Collections.singletonList(rootOrgId);

		boolean runResult;

		// Deletion and recalculation share this new transaction, so a failure undoes the deletions
		// as well as any partial saves. A false result is a normal return, so the deletions are
		// still committed even though nothing new is written.
		try (TXHandle txHandle = TX.requiresNew()) {
			try {
				// 删除历史数据
				deleteExistData(rootOrgId, startDate, endDate);
				// 执行引擎
				runResult = runEngine(rootOrgId, orgList, startDate, endDate, engineModel);
			} catch (Throwable ex) {
				// Any Throwable, including errors from the pooled tasks, marks the transaction for
				// rollback and is rethrown wrapped in a RuntimeException, so callers never see a
				// checked exception.
				txHandle.markRollback();
				throw new RuntimeException(ex);
			}
		}
		return runResult;
	}

	/**
	 * 执行引擎
	 */
	private static boolean runEngine(Long rootOrgId, List<Long> orgList, Date startDate, Date endDate,
			EngineModel engineModel) throws Exception {
		// 费用规则计算
		return ruleCalculate(rootOrgId, orgList, startDate, endDate, engineModel);
	}

	/**
	 * 总额计算
	 * @param rootOrgId 根组织id
	 * @param orgList 组织列表
	 * @param startDate 开始日期
	 * @param endDate 结束日期
	 * @param engineModel 引擎模型
	 */
	private static boolean ruleCalculate(Long rootOrgId, List<Long> orgList, Date startDate, Date endDate,
			EngineModel engineModel) throws Exception {
		logger.info("开始执行文化事业建设费台账引擎");
		long start = System.currentTimeMillis();
		List<DynamicObject> summaryList = new ArrayList<>();
		// 生成汇总台账
		long id = DBUtils.getLongId(TOTF_WHSYJSF_ACCOUNT);

		// Rules are looked up only for the root organization here, as a guard. If none apply, the
		// method stops before creating a summary, and execute returns false.
		DynamicObject[] rules = fetchRuleids(orgList.get(0));
		if (rules.length == 0) {
			return false;
		}
		// 构建汇总表
		DynamicObject summary = getSummaryObject(id, rootOrgId, startDate, endDate, engineModel);
		TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(rootOrgId);
		// The tax office is set only when the lookup succeeds and returns data. Otherwise the
		// field is left unset.
		if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
			summary.set("taxoffice", result.getData().getLong("taxoffice.id"));
		}
		List<Future<Object>> futures = new ArrayList<>();
		for (Long orgid : orgList) {
			futures.addAll(calSummaryAccountByOrg(engineModel, id, orgid));
		}
		// This step blocks until every submitted task has finished, then collects their detail
		// rows into one list.
		List<DynamicObject> summaryAccountingList = EngineTask.getFutureList(futures);

		// 计算总金额
		BigDecimal totalTaxableitem = WhsyjsfAccountHelper.calcSumAmountByGroup(summaryAccountingList);
		WhsyjsfAccountHelper.calculateAmounts(summary, totalTaxableitem);
		summaryList.add(summary);

		// Detail rows are saved before the summary row, and both saves happen inside the caller's
		// transaction.
		SaveServiceHelper.save(summaryAccountingList.toArray(new DynamicObject[0]));
		SaveServiceHelper.save(summaryList.toArray(new DynamicObject[0]));
		logger.info("结束执行文化事业建设费台账引擎，耗时：" + (System.currentTimeMillis() - start));
		return true;
	}

	/**
	 * 获取汇总规则引擎数据
	 * @param engineModel 引擎模型
	 * @param id 汇总表id
	 * @param orgid 组织id
	 */
	private static List<Future<Object>> calSummaryAccountByOrg(EngineModel engineModel, long id, Long orgid) {
		// Rules are queried again for this organization, and each rule is paired with its own
		// entry rows. Each rule becomes one pooled task, and all the futures returned for it are
		// kept.
		DynamicObject[] rules = fetchRuleids(orgid);
		List<Future<Object>> futures = new ArrayList<>();
		for (DynamicObject rule : rules) {
			RuleSettingTask ruleSettingTask = new RuleSettingTask(orgid, engineModel, rule,
					rule.getDynamicObjectCollection("entryentity"), String.valueOf(id), TOTF_WHSYJSF_DETAIL,
					DeclareTaxType.WHSYJSF.getBaseTaxId());
			futures.addAll(ThreadPoolsService.getInstance().submitReturnFuture(ruleSettingTask));
		}
		return futures;
	}

	/**
	 * 删除已存在的数据
	 * @param orgId 组织id
	 * @param startDate 开始日期
	 * @param endDate 结束日期
	 */
	public static void deleteExistData(Long orgId, Date startDate, Date endDate) {
		// 定义查询过滤条件
		QFilter orgFilter = new QFilter("org", "=", orgId);
		// Summary rows match on startdate and enddate, while detail and adjustment rows match on
		// skssqq and skssqz. Both use exact equality, so rows saved for a period with different
		// bounds are not removed.
		QFilter dateFilter = new QFilter("startdate", "=", startDate).and(new QFilter("enddate", "=", endDate));
		QFilter skssqqzFilter = new QFilter("skssqq", "=", startDate).and(new QFilter("skssqz", "=", endDate));
		DeleteServiceHelper.delete(TOTF_WHSYJSF_ACCOUNT, new QFilter[] { orgFilter, dateFilter });
		DeleteServiceHelper.delete(TOTF_WHSYJSF_DETAIL, new QFilter[] { orgFilter, skssqqzFilter });
		DeleteServiceHelper.delete(TOTF_DETAIL_ADJUST, new QFilter[] { orgFilter, skssqqzFilter });

	}

	/**
	 * 获取计算规则
	 * @param orgid ：组织id
	 */
	private static DynamicObject[] fetchRuleids(Long orgid) {
		// 查询切分方案与规则的关系表，筛选条件：当前组织id，规则类型
		QFilter planOrgFilter = new QFilter("orgentity.orgid", "=", orgid);
		// The first query returns one row per matching rule entry in a sharing plan that lists
		// this organization. For example, a plan P1 with entries R1 and R2 of this type gives the
		// rows (P1,R1) and (P1,R2).
		QFilter ruleEntryTypeFilter = new QFilter("ruleentity.type", "=", "whsyjsfyzsr");
		DynamicObjectCollection shringPlanCollection = QueryServiceHelper.query(TOTF_SHARINGPLAN,
				"id, ruleentity.ruleid as ruleid", new QFilter[] { planOrgFilter.and(ruleEntryTypeFilter) });

		List<Long> shringPlanIdList = shringPlanCollection.stream().map(e -> e.getLong("id"))
				.collect(Collectors.toList());

		// 查询切分方案与规则的关系表，筛选条件：方案id， 文化事业建设费的切分方案
		QFilter planIdFilter = new QFilter("planentity.id", "in", shringPlanIdList);
		QFilter shareTypeFilter = new QFilter("shareType", "=", "whsyjsf");
		DynamicObjectCollection sharingPlanCollection = QueryServiceHelper.query(TOTF_EDIT_SHARINGPLAN,
				"id, planentity.id as planid", new QFilter[] { planIdFilter.and(shareTypeFilter) });

		// Only plans that also have a fee-type edit record are kept. In the example, if P1 has
		// one, both R1 and R2 pass the next filter; if it has none, neither does.
		List<Long> sharingPlanIdList = sharingPlanCollection.stream().map(e -> e.getLong("planid"))
				.collect(Collectors.toList());

		// 获取启用的切分方案关联的规则集合
		List<Long> sharingPlanRuleIdList = shringPlanCollection.stream()
				.filter(s -> sharingPlanIdList.contains(s.getLong("id"))).map(s -> s.getLong("ruleid"))
				.collect(Collectors.toList());

		// 查询当前组织创建的规则和切分方案中启用的规则，筛选条件：组织id，规则类型私有，启用，规则id在切分方案中或者组织和规则类型筛选条件满足
		QFilter orgFilter = new QFilter("org", "=", orgid);
		QFilter ruletypeFilter = new QFilter("ruletype", "=", "private");
		QFilter enableFilter = new QFilter("enable", "=", "1");
		QFilter ruleIdFilter = new QFilter("id", "in", sharingPlanRuleIdList);
		QFilter rulePurposeFilter = new QFilter("rulepurpose", "like", "%" + "nssb" + "%");
		// A rule is loaded when it is enabled and its purpose contains the given text. It must
		// also either come from a kept plan or be a private rule owned by this organization, so a
		// rule that matches both ways is still selected only once.
		QFilter qFilter = enableFilter.and(rulePurposeFilter).and(ruleIdFilter.or(orgFilter.and(ruletypeFilter)));
		DynamicObjectCollection ruleCollection = QueryServiceHelper.query(TOTF_RULE_WHSYJSF, "id,name",
				new QFilter[] { qFilter });
		return BusinessDataServiceHelper.load(ruleCollection.stream().map(e -> e.getLong("id")).toArray(),
				EntityMetadataCache.getDataEntityType(TOTF_RULE_WHSYJSF));
	}

	/**
	 * 获取总台账对象
	 * @param id 汇总表id
	 * @param orgId 组织id
	 * @param startDate 开始日期
	 * @param endDate 结束日期
	 * @param engineModel 引擎模型
	 */
	private static DynamicObject getSummaryObject(long id, Long orgId, Date startDate, Date endDate,
			EngineModel engineModel) {
		DynamicObject summary = BusinessDataServiceHelper.newDynamicObject(TOTF_WHSYJSF_ACCOUNT);
		// Rate and pay period come from the custom entity object when one is present. Otherwise
		// they are read directly from the custom map under the same keys.
		if (engineModel.getCustom().get("entity") != null) {
			DynamicObject dynamicObject = (DynamicObject) engineModel.getCustom().get("entity");
			summary.set("rate", dynamicObject.get("rate"));
			summary.set("payperiod", dynamicObject.get("payperiod"));
		} else {
			summary.set("rate", engineModel.getCustom().get("rate"));
			summary.set("payperiod", engineModel.getCustom().get("payperiod"));
		}
		summary.set("id", id);
		summary.set("org", orgId);
		summary.set("zspm", ZspmConstant.ID_WHSYJSF_ZPSM);
		summary.set("startdate", startDate);
		summary.set("enddate", endDate);
		summary.set("billstatus", "A");
		return summary;
	}

}
