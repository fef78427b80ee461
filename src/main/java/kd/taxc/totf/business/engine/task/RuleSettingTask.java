/*
 * Runs the rule engine for one fee rule over a list of its entry rows and returns the resulting
 * detail rows. The constructor stores the organization, the engine model, the rule, its entries,
 * the summary serial number, the detail table name and the tax category. getValue splits the
 * stored entries into sublists of at most five. executor takes one such list, builds a
 * RuleEngineDto covering the model's period, and calls the remote RuleEnginService to obtain the
 * rows.
 */
package kd.taxc.totf.business.engine.task;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.taxc.bdtaxr.common.dto.RuleEngineDto;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.threadpools.Task;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * @Description 多线程取自定义取数配置规则引擎计算
 */
public class RuleSettingTask extends Task<List<DynamicObject>> {

	private static Log logger = LogFactory.getLog(RuleSettingTask.class);
	private int batchSize;
	private Long orgId;
	private EngineModel model;
	private DynamicObject rule;
	private DynamicObjectCollection collection;
	private String serialno;
	private String detailTable;
	private Long taxcategory;

	/**
	 * 构造方法，初始化成员变量
	 * @param orgId 组织ID
	 * @param model 引擎模型
	 * @param rule 规则配置对象
	 * @param collection 动态对象集合
	 * @param serialno 序号
	 * @param detailTable 细则表名
	 * @param taxcategory 税种类别
	 */
	public RuleSettingTask(Long orgId, EngineModel model, DynamicObject rule, DynamicObjectCollection collection,
			String serialno, String detailTable, Long taxcategory) {
		this.batchSize = 5;
		this.orgId = orgId;
		this.model = model;
		this.rule = rule;
		this.collection = collection;
		this.serialno = serialno;
		this.detailTable = detailTable;
		this.taxcategory = taxcategory;
	}

	/**
	 * 获取分批处理后的集合
	 * @return 处理后的集合
	 */
	public List<List<DynamicObject>> getValue() {
		// Guava returns consecutive views of the collection. For example, 12 entries give batches
		// of 5, 5 and 2, and an empty collection gives no batches.
		return Lists.partition(collection, batchSize);
	}

	/**
	 * 执行自定义取数配置选中的数据结果
	 * @param setting 自定义配置
	 * @return 选中的数据列表
	 */
	@Override
	public List<DynamicObject> executor(List<DynamicObject> setting) {
		logger.info("取数配置计算开始执行");
		long startTime = System.currentTimeMillis();
		String startDate = model.getStartDate();
		String endDate = model.getEndDate();
		Date start = DateUtils.stringToDate(startDate);
		Date end = DateUtils.stringToDate(endDate);
		// This local collection hides the field of the same name. The batch is copied into a fresh
		// DynamicObjectCollection because the DTO takes that type.
		DynamicObjectCollection collection = new DynamicObjectCollection();
		collection.addAll(setting);
		// 规则引擎计算所需参数
		RuleEngineDto ruleEngineDto = new RuleEngineDto(orgId, Long.parseLong(model.getOrgId()), start, end, detailTable,
				Collections.EMPTY_MAP, collection);
		ruleEngineDto.setTaxCategoryId(taxcategory);
		ruleEngineDto.setTaxaccountserialno(serialno);
		// The summary id is passed here as the serial number, which ties the returned detail rows
		// to the summary ledger.
		ruleEngineDto.setEnableGroupByMappingField(Boolean.TRUE);
		// 规则引擎计算
		List<DynamicObject> objects = (List<DynamicObject>) DispatchServiceHelper.invokeBizService("taxc", "bdtaxr",
				"RuleEnginService", "getRuleEnginData", new Object[] { ruleEngineDto });
		logger.info("取数配置计算数结束执行，耗时：" + (System.currentTimeMillis() - startTime) + ":" + objects.size());
		return objects;
	}

}
