/*
 * Fills in and recalculates a compensation-fee account card from the organization's tax main data
 * and a calculation engine. When the org, item, sub-item or period changes, getZspmEntity loads
 * the org's matching other-fee card rows and zspmObj picks the row for the current item and
 * sub-item. initData then writes the rate and taxperiod and lets setDeclareDate snap the period to
 * that row's declaration cycle. execute then runs WaterSoilCompensationEngine to set yjfjs, and
 * cal derives the payable and refundable amounts from it. Save is validated in a fixed order, and
 * a detail form can be opened whose returned amount is written back to the card and to the stored
 * record.
 */
package kd.taxc.totf.formplugin.account;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.login.utils.DateUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.RequestResult;
import kd.taxc.bdtaxr.common.constant.ZspmConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.license.plugin.common.AbstractLicenseCheckBillPlugin;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.totf.business.account.OtherIncomeService;
import kd.taxc.totf.business.engine.impl.WaterSoilCompensationEngine;

/**
 * @description 水土保持补偿费台账卡片界面插件
 */
public class WaterSoilAccountEditPlugin extends AbstractLicenseCheckBillPlugin implements BeforeF7SelectListener {

	/**
	 * Property keys of the card's data model; ORG, ZSPM and ZSZM are base-data fields whose lookup
	 * lists are narrowed in beforeF7Select.
	 */
	public static final String ORG = "org";
	public static final String ID = "id";
	public static final String TAXOFFICE = "taxoffice";
	public static final String ZSPM = "zspm";
	public static final String STARTDATE = "startdate";
	public static final String ENDDATE = "enddate";
	public static final String ZSXM = "zsxm";
	public static final String ZSZM = "zszm";
	public static final String TAXDEDUCTION = "taxdeduction";

	/**
	 * A new card calls initData with today's date and newData true, so its period is stepped back
	 * to the previous declaration period. Only when rate and period were written does it run
	 * execute and then cal, in that order, because cal reads the yjfjs that execute writes.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		if (!initData(new Date(),true)){
			return;
		}
		// 重新计算
		execute();
		//计算税额
		cal();
	}
	/**
	 * Access is judged against the organization of the current request, not the card's org field.
	 * A user without all-org permission whose permitted orgs are empty or lack that org gets the
	 * base-info panel disabled and save and recalculate hidden. Otherwise both are switched back
	 * on, undoing an earlier lock when the data is bound again.
	 */
	@Override
	public void afterBindData(EventObject e) {
		HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs("totf", "totf_stbcbcf_account", "4715a0df000000ac");
		if (!hasPermOrgResult.hasAllOrgPerm()) {
			if (CollectionUtils.isEmpty(hasPermOrgResult.getHasPermOrgs())
					|| ((!CollectionUtils.isEmpty(hasPermOrgResult.getHasPermOrgs()) && !hasPermOrgResult.getHasPermOrgs().contains(RequestContext.get().getOrgId())))) {
				getView().setEnable(false, "fs_baseinfo");
				getView().setVisible(false, "bar_save", "recalculate");
				return;
			}
		}
		getView().setEnable(true, "fs_baseinfo");
		getView().setVisible(true, "bar_save", "recalculate");
	}

	@Override
	public void registerListener(EventObject e) {
		addItemClickListeners("recalculate","tbmain","contentpanel","lookdetail");
		BasedataEdit zspm = this.getControl(ZSPM);
		BasedataEdit zszm = this.getControl(ZSZM);
		BasedataEdit org = this.getControl(ORG);
		// The same handler serves all three lookups; beforeF7Select branches on the property name
		// and has no branch for org, so the org lookup is left unfiltered.
		zspm.addBeforeF7SelectListener(this);
		zszm.addBeforeF7SelectListener(this);
		org.addBeforeF7SelectListener(this);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		if(args.getSource() instanceof Donothing){
			String key=((Donothing) args.getSource()).getOperateKey();
			if("lookdetail".equals(key)) {
				FormShowParameter param = new FormShowParameter();
				Map<String, Object> customParams = new HashMap<>();
				// The detail form needs org, item and both period dates; checkMustInput has
				// already shown the message when it returns true.
				if (checkMustInput(true)) {
					return;
				}
				DynamicObject dataEntity = this.getModel().getDataEntity();
				customParams.put("pkid", dataEntity.getLong("id"));
				customParams.put("zspm", dataEntity.getDynamicObject(ZSPM).getLong("id"));
				if(dataEntity.getDynamicObject(ZSZM)!=null) {
					customParams.put("zszm", dataEntity.getDynamicObject(ZSZM).getLong("id"));
				}
				customParams.put("orgid", dataEntity.getDynamicObject(ORG).getString("id"));
				customParams.put("skssqq", DateUtils.formatDate(dataEntity.getDate(STARTDATE)));
				customParams.put("skssqz", DateUtils.formatDate(dataEntity.getDate(ENDDATE)));
				customParams.put("entryname", "totf_stbcbcf_detail");
				customParams.put("adjustentryname", "totf_adjust_detail");
				customParams.put("itemnumber", this.getModel().getValue("billno"));
				// Both declaration statuses come from the linked sbbid record and fall back to
				// empty strings when the card has no linked declaration.
				customParams.put("sbbBillStatus", Optional.ofNullable(dataEntity.getDynamicObject("sbbid")).map(s -> s.getString("billstatus")).orElseGet(() -> ""));
				customParams.put("sbbDeclareStatus", Optional.ofNullable(dataEntity.getDynamicObject("sbbid")).map(s -> s.getString("declarestatus")).orElseGet(() -> ""));
				param.setCustomParams(customParams);
				param.setFormId("totf_detail_account");
				param.getOpenStyle().setShowType(ShowType.NonModal);
				// The callback key matches the branch in closedCallBack that writes the returned
				// amount back.
				param.setCloseCallBack(new CloseCallBack(this, "lookdetail"));
				this.getView().showForm(param);
			}
		}
		// Runs for every operation, including lookdetail after its form is shown; only the save
		// key does further work below.
		AbstractOperate operate = (AbstractOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		if ("save".equals(operateKey)) {
			// check throws KDBizException on the first empty field, so messages appear one at a
			// time in this order: org, tax office, item, period start, period end, then the
			// date-order check.
			check(args, ORG, ResManager.loadKDString("“税务组织”不能为空。",
					"WaterSoilAccountEditPlugin_7", "taxc-totf", new Object[0]));
			check(args, TAXOFFICE, ResManager.loadKDString("“税务机关”不能为空。",
					"WaterSoilAccountEditPlugin_8", "taxc-totf", new Object[0]));
			check(args, ZSPM, ResManager.loadKDString("“征收品目”不能为空。",
					"WaterSoilAccountEditPlugin_5", "taxc-totf", new Object[0]));
			check(args, STARTDATE, ResManager.loadKDString("“税（费）款所属期起”不能为空。",
					"WaterSoilAccountEditPlugin_9", "taxc-totf", new Object[0]));
			check(args, ENDDATE, ResManager.loadKDString("“税（费）款所属期止”不能为空。",
					"WaterSoilAccountEditPlugin_10", "taxc-totf", new Object[0]));
			checkDate(args, ResManager.loadKDString("“税（费）款所属期起”应早于“税（费）款所属期止”。",
					"WaterSoilAccountEditPlugin_11", "taxc-totf", new Object[0]));
			// A missing org or item becomes id 0, and a missing org name becomes an empty string,
			// so the service calls below still receive a value.
			Long orgId = Optional.ofNullable((DynamicObject) this.getModel().getValue(ORG))
					.map(s -> s.getLong(ID)).orElseGet(() -> 0L);

			String orgName = Optional.ofNullable((DynamicObject) this.getModel().getValue(ORG))
					.map(s -> s.getString("name")).orElseGet(() -> "");
			Long zspmId = Optional.ofNullable((DynamicObject) this.getModel().getValue(ZSPM))
					.map(s -> s.getLong(ID)).orElseGet(() -> 0L);
			Date start = (Date) this.getModel().getValue("startdate");
			Date end = (Date) this.getModel().getValue("enddate");
			//校验纳税主体信息
			if (!TaxcMainDataServiceHelper.isTaxcMainByOrgId(orgId)
					.getData().booleanValue()) {
				// Shown when the main-data service reports false for this org; unlike the field
				// checks, this step cancels the save and returns instead of throwing.
				this.getView().showErrorNotification(ResManager.loadKDString(
            "当前税务组织未审核或不可用，无法执行当前操作。", "WaterSoilAccountEditPlugin_0", "taxc-totf", new Object[0]));
				args.setCancel(true);
				return;
			}

			// Save also requires a card row for this org and item over start to end, as found by
			// OtherIncomeService; without one the save is cancelled with the missing-item message.
			Optional<DynamicObject> cardRowOpt = OtherIncomeService.getCardRow(orgId, zspmId, start, end);
			if (!cardRowOpt.isPresent()) {
				this.getView()
						.showErrorNotification(String.format(ResManager.loadKDString(
                "当前税务组织“%s”未设置相关征收品目，请前往“基础设置“进行维护。", "WaterSoilAccountEditPlugin_2", "taxc-totf", new Object[0]), orgName));
				args.setCancel(true);
				return;
			}

		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		String actionId = evt.getActionId();
		if ("lookdetail".equals(actionId)) {
			Object returnData = evt.getReturnData();
			if(returnData!=null){
				this.getModel().setValue("yjfjs",returnData);
				Object id = this.getModel().getValue("id");
				if(id!=null && (Long)id!=0){
					DynamicObject account = BusinessDataServiceHelper.loadSingle(id, "totf_stbcbcf_account");
					account.set("yjfjs",returnData);
					SaveServiceHelper.save(new DynamicObject[] { account });
				}
			}
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
		ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
		//焦点在征收品目
		if ("zspm".equals(evt.getProperty().getName())) {
			if (this.getModel().getValue(ORG)==null){
				this.getView().showErrorNotification(ResManager.loadKDString("“税务组织”不能为空。",
						"WaterSoilAccountEditPlugin_7", "taxc-totf", new Object[0]));
				evt.setCancel(true);
				return;
			}
			//获取当前税务组织下的所有征收品目
			DynamicObject org = this.getModel().getDataEntity().getDynamicObject(ORG);
			List<DynamicObject> zspmEntity = getZspmEntity(org);
			// getZspmEntity has already shown why the list is empty, so only the cancel is needed
			// here.
			if (CollectionUtils.isEmpty(zspmEntity)) {
				evt.setCancel(true);
				return;
			}
			//取出征收品目id
			List<Long> zspmIds = zspmEntity.stream()
					.map(e -> e.getLong("collectrate.id"))
					.collect(Collectors.toList());
			listFilterParameter.getQFilters().add(new QFilter(ID, "in", zspmIds));
		}
		//焦点在征收子目
		if ("zszm".equals(evt.getProperty().getName())) {
			if (this.getModel().getValue(ORG) == null) {
				this.getView().showErrorNotification(ResManager.loadKDString("“税务组织”不能为空。",
						"WaterSoilAccountEditPlugin_7", "taxc-totf", new Object[0]));
				evt.setCancel(true);
				return;
			}
			if (this.getModel().getValue(ZSPM) == null) {
				this.getView().showErrorNotification(ResManager.loadKDString("“征收品目”不能为空。",
						"WaterSoilAccountEditPlugin_5", "taxc-totf", new Object[0]));
				evt.setCancel(true);
				return;
			}
			//获取当前税务组织下的所有征收品目
			DynamicObject org = this.getModel().getDataEntity().getDynamicObject(ORG);
			// Each card row pairs a collectrate with a collectitem, so only sub-items configured
			// under the chosen item are offered. For example, rows (A,x), (A,y) and (B,z) with
			// item A yield ids x and y.
			Long currZspmId = this.getModel().getDataEntity().getDynamicObject(ZSPM).getLong(ID);
			List<DynamicObject> zspmEntity = getZspmEntity(org);
			if (CollectionUtils.isEmpty(zspmEntity)) {
				evt.setCancel(true);
				return;
			}
			//过滤出当前选中征收品目下的征收子目
			List<Long> zszmIds = zspmEntity.stream()
					.filter(e -> currZspmId.equals(e.getLong("collectrate.id")))
					.map(e -> e.getLong("collectitem.id"))
					.collect(Collectors.toList());
			if (zszmIds.size()==0){
				//为空时给个0，使过滤结果为空
				zszmIds.add(0l);
			}
			listFilterParameter.getQFilters().add(new QFilter(ID, "in", zszmIds));
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		if ("recalculate".equals(itemKey)) {
			if (checkMustInput(true)) {
				return;
			}
			execute();
		}

	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		// Only the first entry of the change set is read.
		ChangeData changeData = e.getChangeSet()[0];
		if ("org".equals(name)) {
			//切换组织，清空征收品目、征收子目
			getModel().setValue("zspm", null);
			if (changeData.getNewValue() != null && initData(new Date(),true)){
				clearFieldValue();
				//重新计算
				execute();
			}
		}
		if ("zspm".equals(name)) {
			//切换征收品目，清空征收子目
			getModel().setValue("zszm", null);
			if (changeData.getNewValue() != null && initData(new Date(),true)){
				clearFieldValue();
				//重新计算
				execute();
			}
		}
		// A sub-item change, including clearing it, reloads the card, because zspmObj matches on
		// the chosen sub-item or on its absence.
		if ("zszm".equals(name) && initData(new Date(),true)) {
			clearFieldValue();
			//重新计算
			execute();
		}
		// For a date change, newData false uses the entered date as the anchor without stepping
		// back a period. setDeclareDate then snaps both dates to that period's bounds. Only this
		// branch and new cards also run cal.
		if ("startdate".equals(name) || "enddate".equals(name)) {
			Date newValue = (Date) changeData.getNewValue();
			if(newValue != null && initData(newValue,false)){
				clearFieldValue();
				//重新计算
				execute();
				// The reductions were just zeroed, so here bqynsfe is yjfjs times rate. For
				// example, yjfjs 1000 and rate 2 give bqynsfe 2000, and with deductionamount and
				// bqyjse both zero, bqybtfe is also 2000.
				cal();
			}
		}
		// Removing the deduction document zeroes its amount; cal is not rerun here, so the derived
		// amounts keep their values.
		if (TAXDEDUCTION.equals(name)){
			Object newValue = changeData.getNewValue();
			if (newValue == null){
				//清空本期凭证减免税税额
				getModel().setValue("deductionamount",BigDecimal.ZERO);
			}
		}
	}

	/***
	 * 根据本期应交费金额计算本期应纳费额，并更新表单
	 */
	private void cal(){
		//本期应缴费金额
		BigDecimal yjfjs = getModel().getDataEntity().getBigDecimal("yjfjs");
		//本期应缴费金额减免
		BigDecimal yjfjsjme = getModel().getDataEntity().getBigDecimal("yjfjsjme");
		//税率
		BigDecimal rate = getModel().getDataEntity().getBigDecimal("rate");
		//速算扣除数
		BigDecimal quickdeduction = getModel().getDataEntity().getBigDecimal("quickdeduction");
		//本期应纳费额 = （本期应缴费金额-本期应缴费金额减免）*税率 - 速算扣除数
		BigDecimal bqynsfe = (yjfjs.subtract(yjfjsjme)).multiply(rate).subtract(quickdeduction);
		//记录数据
		getModel().setValue("bqynsfe",bqynsfe);
		//本期凭证减免税税额
		BigDecimal deductionamount = getModel().getDataEntity().getBigDecimal("deductionamount");
		//本期已缴费额
		BigDecimal bqyjse = getModel().getDataEntity().getBigDecimal("bqyjse");
		//本期应补退费金额 = 本期应纳费额 − 本期凭证减免税税额 − 本期已缴费额
		BigDecimal bqybtfe = bqynsfe.subtract(deductionamount).subtract(bqyjse);
		//更新数据
		getModel().setValue("bqybtfe",bqybtfe);
	}

	/***
	 * 税务组织、征收品目、当前日期变更，清空字段值
	 */
	private void clearFieldValue() {
		// Resets the manual reductions and clears the deduction document, so amounts entered for
		// the previous org, item or period are not carried into the recalculation.
		getModel().setValue("yjfjsjme", BigDecimal.ZERO);
		getModel().setValue("quickdeduction", BigDecimal.ZERO);
		getModel().setValue(TAXDEDUCTION, null);
		getModel().setValue("deductionamount", BigDecimal.ZERO);
		getModel().setValue("bqyjse", BigDecimal.ZERO);
	}

	/***
	 * 根据当前日期，更新所属期、计费金额、费率字段
	 * @param newdate 有所属期时，根据传入的所属期计算新的所属期，否则根据传入的日期计算新的所属期
	 * @param newData true:新增数据 false:非新增数据
	 * @return true:更新成功  false:更新失败
	 */
	private boolean initData(Date newdate,boolean newData){
		// With checkDate false only the org is required. The item is resolved by zspmObj, which
		// may itself fill zspm and zszm.
		if(checkMustInput(false)){
			return false;
		}
		DynamicObject zspmObj = zspmObj();
		// No matching card row: rate and taxperiod are reset so nothing stale is shown, and the
		// false result makes callers skip execute.
		if (zspmObj==null){
			getModel().setValue("rate",BigDecimal.ZERO);
			getModel().setValue("taxperiod","");
			return false;
		}
		//费率
		getModel().setValue("rate",zspmObj.getBigDecimal("amountrate"));
		//申报周期
		getModel().setValue("taxperiod",zspmObj.getString("taxperiod"));
		//申报所属期
		if(setDeclareDate(zspmObj,newdate,newData)){
			return false;
		}
		return true;
	}

	/***
	 *获取当前征收品目、征收子目对应的其他税费卡片明细
	 *@return 征收品目明细
	 */
	private DynamicObject zspmObj() {
		//获取当前税务组织下的所有征收品目
		DynamicObject org = getModel().getDataEntity().getDynamicObject(ORG);
		List<DynamicObject> zspmEntity = getZspmEntity(org);
		if (CollectionUtils.isEmpty(zspmEntity)) {
			return null;
		}
		//如果只有一条征收品目，直接返回 并更新字段
		if (zspmEntity.size() == 1){
			DynamicObject zspmObject = zspmEntity.get(0);
			getModel().setValue(ZSPM,zspmObject.getLong("collectrate.id"));
			DynamicObject collectitem = zspmObject.getDynamicObject("collectitem");
			if(collectitem != null){
				getModel().setValue(ZSZM,collectitem.getLong(ID));
			}
			return zspmObject;
		}
		//已选征收品目
		if (getModel().getValue(ZSPM)!= null){
			Long zspmId = getModel().getDataEntity().getDynamicObject(ZSPM).getLong(ID);
			List<DynamicObject> collect = zspmEntity.stream().filter(s -> zspmId.equals(s.getLong("collectrate.id"))).collect(Collectors.toList());
			if (CollectionUtils.isEmpty(collect)){
				return null;
			}
			//存在征收子目
			if (getModel().getValue(ZSZM) != null) {
				Long zszmId = getModel().getDataEntity().getDynamicObject(ZSZM).getLong(ID);
				Optional<DynamicObject> zspmOpt = collect.stream()
						.filter(e -> zszmId.equals(e.getLong("collectitem.id")))
						.findFirst();
				if (zspmOpt.isPresent()){
					return zspmOpt.get();
				}
			}else {
				//不存在征收子目
				Optional<DynamicObject> zspmOpt = collect.stream()
						.filter(e -> e.get("collectitem") == null)
						.findFirst();
				if (zspmOpt.isPresent()){
					return zspmOpt.get();
				}
			}
		}
		return null;
	}

	/**
	 * 查询税务组织下其他税费卡片中的水土保持补偿费征收品目明细
	 * @param org 税务组织
	 * @return 其他税费卡片下的水土保持补偿费征收品目明细
	 */
	private List<DynamicObject> getZspmEntity(DynamicObject org) {
		// Every early return shows a notification and gives an empty list, so callers only test
		// for emptiness. A failed or empty main-data query also clears the org field.
		TaxResult<List<DynamicObject>> taxResult = TaxcMainDataServiceHelper.queryTaxcMainQtsfByOrgId(Collections.singletonList(org.getLong("id")));
		if (!taxResult.isSuccess()||CollectionUtils.isEmpty(taxResult.getData())) {
			//当前税务组织未审核或不可用，无法执行当前操作。
			getModel().setValue(ORG, null);
			this.getView().showErrorNotification(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。",
					"WaterSoilAccountEditPlugin_0", "taxc-totf", new Object[0]));
			return new ArrayList<>();
		}
		//判断组织单位许可是否启用
		TaxResult<Boolean> check = TaxcLicenseCheckDataServiceHelper.check(org.getLong(ID), "totf");
		// A failed license call, or one whose data is true, is reported as a license not yet
		// activated and stops here.
		if (!check.isSuccess() || (check.isSuccess() && (Boolean) check.getData())) {
			this.getView().showErrorNotification(String.format(ResManager.loadKDString("组织【%s】许可尚未激活，请先进行许可激活。",
					"WaterSoilAccountEditPlugin_6", "taxc-totf", new Object[0]), org.getString("name")));
			return new ArrayList<>();
		}
		// Only the first main-data record is used; it also supplies the tax office written to the
		// form.
		DynamicObject taxMain = taxResult.getData().get(0);
		//税务机关
		getModel().setValue(TAXOFFICE, taxMain.getDynamicObject(TAXOFFICE).getLong(ID));
		//判断卡片是否启用
		Optional<DynamicObject> cardObj = taxMain.getDynamicObjectCollection("categoryentryentity").stream()
				.filter(s -> "qtsf".equals(s.getString("taxtype")))
				.filter(s -> "1".equals(s.getString("enable")))
				.findFirst();
		// The org needs a category entry with taxtype qtsf and enable "1"; without one no rows are
		// returned.
		if (!cardObj.isPresent()) {
			//当前税务组织“%s”其他税费卡片未启用，请前往“基础设置“进行维护。
			this.getView()
					.showErrorNotification(String.format(ResManager.loadKDString("当前税务组织“%s”其他税费卡片未启用，请前往“基础设置“进行维护。",
							"WaterSoilAccountEditPlugin_1", "taxc-totf", new Object[0]), org.getString("name")));
			return new ArrayList<>();
		}
		//水土保持补偿费相关的征收品目
		List<Long> zspmIds= Arrays.asList(ZspmConstant.ID_STBCBCF_ZPSM,ZspmConstant.ID_STBCBCF_JSQSR_ZPSM, ZspmConstant.ID_STBCBCF_KCQSR_ZPSM, ZspmConstant.ID_STBCBCF_QTSR_ZPSM);
		//获取其他税费卡片下的征收品目明细
		DynamicObjectCollection qtsfentity = taxMain.getDynamicObjectCollection("qtsfentity");
		// The returned list keeps only rows whose collectrate id is one of the four
		// compensation-fee item ids. It can be empty even when qtsfentity is not, and in that case
		// no message is shown.
		if (CollectionUtils.isEmpty(qtsfentity)) {
			//当前税务组织“%s”未设置相关征收品目，请前往“基础设置“进行维护。
			this.getView()
					.showErrorNotification(String.format(ResManager.loadKDString("当前税务组织“%s”未设置相关征收品目，请前往“基础设置“进行维护。",
							"WaterSoilAccountEditPlugin_2", "taxc-totf", new Object[0]), org.getString("name")));
			return new ArrayList<>();
		}
		//过滤出水土保持补偿费相关的征收品目
		return qtsfentity.stream()
				.filter(e -> zspmIds.contains(e.getLong("collectrate.id")))
				.collect(Collectors.toList());
	}

	/**
	 * Runs the compensation engine for the org, the period and the chosen item and sub-item, then
	 * copies its result into the form. isrule sets both sourcedata and isrulecollection to "1" or
	 * "0", and amount becomes yjfjs. It expects an item to be set, since that item's id is read
	 * directly.
	 */
	private void execute() {
		if (this.getModel().getValue(ORG)==null){
			return;
		}

		EngineModel engineModel = new EngineModel(getModel().getDataEntity().getDynamicObject(ORG).getString("id"),
				kd.taxc.bdtaxr.common.util.date.DateUtils.format(getModel().getDataEntity().getDate(STARTDATE)),
				kd.taxc.bdtaxr.common.util.date.DateUtils.format(getModel().getDataEntity().getDate(ENDDATE)));
		engineModel.getCustom().put("zspm", getModel().getDataEntity().getDynamicObject(ZSPM).getLong("id"));
		if(getModel().getDataEntity().getDynamicObject(ZSZM)!=null){
			engineModel.getCustom().put("zszm", getModel().getDataEntity().getDynamicObject(ZSZM).getLong("id"));
		}
		// billno is passed as itemnumber, the same value sent to the detail form.
		engineModel.getCustom().put("itemnumber", this.getModel().getValue("billno"));
		RequestResult result = WaterSoilCompensationEngine.execute(engineModel);
		Map<String, Object> data = (Map<String, Object>) result.getData();
		Boolean isrule = (Boolean) data.get("isrule");
		if(isrule){
			this.getModel().setValue("sourcedata","1");
			this.getModel().setValue("isrulecollection","1");
		}else{
			this.getModel().setValue("sourcedata","0");
			this.getModel().setValue("isrulecollection","0");
		}
		this.getModel().setValue("yjfjs",data.get("amount"));
		// updateView refreshes the form so the engine's values show at once.
		this.getView().updateView();
	}

	/**
	 * Skips fields the entity type does not define. A null value cancels the operation and throws
	 * KDBizException with msg, which ends the save handler at that field.
	 */
	public void check(BeforeDoOperationEventArgs args, String field, String msg) {
		DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
		if (properties.containsKey(field)) {
			Object value = this.getModel().getValue(field);
			if (value == null) {
				args.setCancel(true);
				throw new KDBizException(msg);
			}
		}
	}
	/**
	 * Checked only when both dates exist; equal dates pass, since only a start after the end
	 * fails.
	 */
	private void checkDate(BeforeDoOperationEventArgs args, String msg) {
		Date start = (Date) this.getModel().getValue(STARTDATE);
		Date end = (Date) this.getModel().getValue(ENDDATE);
		if (start != null && end != null) {
			if (start.after(end)) {
				args.setCancel(true);
				throw new KDBizException(msg);
			}
		}
	}
	/**
	 * Returns true, after showing a message, when something is missing. With checkDate true it
	 * also requires item, start and end, in that order; with false it checks org only.
	 */
	private boolean checkMustInput(boolean checkDate) {
		DynamicObject org = getModel().getDataEntity().getDynamicObject(ORG);
		if (org == null){
			this.getView().showErrorNotification(ResManager.loadKDString("请先选择“税务组织”。",
					"WaterSoilAccountEditPlugin_4", "taxc-totf", new Object[0]));
			return true;
		}
		if (checkDate) {
			DynamicObject zspm = getModel().getDataEntity().getDynamicObject(ZSPM);
			if (zspm == null){
				this.getView().showErrorNotification(ResManager.loadKDString("“征收品目”不能为空。",
						"WaterSoilAccountEditPlugin_5", "taxc-totf", new Object[0]));
				return true;
			}
			Date startdate = getModel().getDataEntity().getDate(STARTDATE);
			Date enddate = getModel().getDataEntity().getDate(ENDDATE);
			if (startdate == null){
				this.getView().showErrorNotification(ResManager.loadKDString("“税（费）款所属期起”不能为空。",
						"WaterSoilAccountEditPlugin_9", "taxc-totf", new Object[0]));
				return true;
			}
			if (enddate == null){
				this.getView().showErrorNotification(ResManager.loadKDString("“税（费）款所属期止”不能为空。",
						"WaterSoilAccountEditPlugin_10", "taxc-totf", new Object[0]));
				return true;
			}
		}
		return false;
	}
	/**
	 * Derives the period from the card row's taxperiod and writes it only when it lies within the
	 * row's effective range; returns true on failure. For a new card the anchor is first moved
	 * back three months for season, six for halfyear and one for year. Any other taxperiod uses
	 * the date itself as both start and end.
	 */
	private boolean setDeclareDate(DynamicObject zspmObj, Date declareDate, boolean addDate) {
		Date effectivestart = zspmObj.getDate("effectivestart");
		Date effectiveend = zspmObj.getDate("effectiveend");
		String taxperiod = zspmObj.getString("taxperiod");
		Date startDate;
		Date endDate;
		if("season".equals(taxperiod)) {
			//季
			Date date = addDate?kd.taxc.bdtaxr.common.util.date.DateUtils.addMonth(declareDate,-3):declareDate;
			startDate = kd.taxc.bdtaxr.common.util.date.DateUtils.getFirstDateOfSeason(date);
			endDate = kd.taxc.bdtaxr.common.util.date.DateUtils.getLastDateOfSeason(startDate);
		} else if ("halfyear".equals(taxperiod)) {
			//半年
			Date date = addDate?kd.taxc.bdtaxr.common.util.date.DateUtils.addMonth(declareDate,-6):declareDate;
			startDate = kd.taxc.bdtaxr.common.util.date.DateUtils.getFirstDateOfHalfYear(date);
			endDate = kd.taxc.bdtaxr.common.util.date.DateUtils.getLastDateOfHalfYear(startDate);
		} else if ("year".equals(taxperiod)) {
			//年
			Date date = addDate?kd.taxc.bdtaxr.common.util.date.DateUtils.addMonth(declareDate,-1):declareDate;
			startDate = kd.taxc.bdtaxr.common.util.date.DateUtils.getFirstDateOfYear(date);
			endDate = kd.taxc.bdtaxr.common.util.date.DateUtils.getLastDateOfYear(startDate);
		} else {
			startDate = declareDate;
			endDate = declareDate;
		}
		startDate = kd.taxc.bdtaxr.common.util.date.DateUtils.trunc(startDate);
		endDate = kd.taxc.bdtaxr.common.util.date.DateUtils.trunc(endDate);
		// The row must already be in effect at the period start. A null effectiveend means no
		// upper limit; otherwise both bounds must fall on or before it, so an effectiveend of 30
		// June rejects a July to September period.
		if (effectivestart.compareTo(startDate) > 0){
			this.getView().showErrorNotification(ResManager.loadKDString("当前税（费）款所属期不存在生效的申报项信息 ，请前往“基础设置>纳税主体信息”进行维护。",
					"WaterSoilAccountEditPlugin_3", "taxc-totf", new Object[0]));
			return true;
		}
		if (effectiveend != null &&
				((startDate.compareTo(effectiveend) > 0 || endDate.compareTo(effectiveend) > 0))){
			this.getView().showErrorNotification(ResManager.loadKDString("当前税（费）款所属期不存在生效的申报项信息 ，请前往“基础设置>纳税主体信息”进行维护。",
					"WaterSoilAccountEditPlugin_3", "taxc-totf", new Object[0]));
			return true;
		}
		// beginInit and endInit keep these writes from re-entering the date branch of
		// propertyChanged, which would call setDeclareDate again.
		getModel().beginInit();
		getModel().setValue(STARTDATE,startDate);
		getModel().setValue(ENDDATE,endDate);
		getModel().setValue("taxperiod", taxperiod);
		getModel().endInit();
		this.getView().updateView();
		return false;
	}
}
