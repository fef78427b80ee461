/*
 * List plugin for the water conservancy construction fund summary ledger. It caches the default
 * organization from the common filter and hides the undeclare choice in the declaration status
 * filter. The taxable-item hyperlink opens the detail or organization-list form. The toolbar
 * operations auto-collect, manage relief code and delete relief code open a form or a confirmation
 * with an action id; closedCallBack and confirmCallBack dispatch on those ids to refresh the list
 * or update the selected ledgers. The organization passed to child forms comes from the control
 * filter or, failing that, from the cached default.
 */
package kd.taxc.totf.formplugin.account;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.totf.business.engine.WaterFundHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 水利建设基金台账list插件
 *
 */
public class WaterFundAccountListPlugin extends AbstractListPlugin {
	private static final String TOTF_WAFUND_AUTOCOLLECT = "totf_wafund_autocollect";
	private static final String TOTF_WATER_FUND = "totf_water_fund";
	private static final String TOTF_ACCOUNT_ORGLIST = "totf_water_fund_orgs";
	private static final String ORG_ID = "orgId";
	private static final String STARTDATE = "startdate";
	private static final String ENDDATE = "enddate";
	private static final String SERIALNO = "serialno";
	private static final String BTN_AUTOCOLLECT = "autocollect";
	private static final String BTN_HYPERLINK = "hyperlink";
	/**
	 * Relief code numbers that switch updateJmCode to a fixed 10 percent deduction instead of the
	 * helper's result.
	 */
	private static final String JZJMCODE_NUMBER = "6499042402";
	private static final String JZZXQY_NUMBER = "3499032401";

	@Override
	public void registerListener(EventObject e) {
		// Listens for the auto-collect toolbar item.
		this.addItemClickListeners(new String[] { BTN_AUTOCOLLECT });
	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {

		// 获取所有的公共过滤字段
		List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();

		// Each common filter column with a default writes its first default to the same cache key,
		// so the last such column wins.
		for (FilterColumn filterColumn : filterColumnList) {

			List<Object> defaultValues = filterColumn.getDefaultValues();
			if (null == defaultValues || defaultValues.isEmpty()) {
				continue;
			}
			// The first default value is cast to String, so a non-string default would fail here.
			String orgid = (String) defaultValues.get(0);
			this.getPageCache().put("defaultorgid", orgid);

		}

	}

	@Override
	public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {
		super.listColumnCompareTypesSet(args);

		String listFieldKey = args.getListFieldKey();
		// Removes the undeclare option only from the declaration status column's filter choices.
		if ("sbbid.declarestatus".equals(listFieldKey) )
		{
			List<ValueMapItem> oldComboItems = args.getComboItems();
		
			oldComboItems.removeIf(s -> "undeclare".equals(s.getValue()));
		}
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		String fieldName = args.getFieldName();
		BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
		ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
		// Primary key of the clicked row, used both for the lookup and as pkid for the detail
		// form's summary reload.
		Long pkid = (Long) currentSelectedRowInfo.getPrimaryKeyValue();
		DynamicObject waterFund = QueryServiceHelper.queryOne(TOTF_WATER_FUND, "id,org,startdate,enddate,declaration,prepaytype,sourcedata",
				new QFilter[] { new QFilter("id", QCP.equals, pkid) });
		if (waterFund == null) {
			this.getView().showTipNotification(ResManager.loadKDString("您要读取的水利建设基金台账数据在系统中不存在，可能已经被删除。", "WaterFundAccountListPlugin_0", "taxc-totf", new Object[0]));
			return;
		}
		String sourcedata = waterFund.getString("sourcedata");
		// Only the taxable-item field is intercepted; other hyperlinks keep default behavior.
		if ("taxableitem".equals(fieldName)) {
			// Rows entered by hand or imported have no collected details, so the link is cancelled
			// and nothing opens.
			if ("hand".equals(sourcedata)|| "import".equals(sourcedata)) {
				args.setCancel(true);
				//数据来源手录或导入链接不可用
				return;
			}
			// Default navigation is cancelled and a custom form is opened instead.
			args.setCancel(true);
			FormShowParameter param = new FormShowParameter();
			Map<String, Object> customParams = new HashMap<>();
			customParams.put("pkid", pkid);
			// The serial number passed on is this ledger's own id as a string; the detail form
			// uses it to query and delete details.
			customParams.put(SERIALNO, waterFund.getString("id"));
			customParams.put(ORG_ID, waterFund.getString("org"));
			customParams.put(STARTDATE, waterFund.getString(STARTDATE));
			customParams.put(ENDDATE, waterFund.getString(ENDDATE));
			customParams.put("table_account", TOTF_WATER_FUND);
			customParams.put("table_detail", "totf_waterfund_detail");
			customParams.put("ruletype", "waterfund");
			param.setCustomParams(customParams);
			// A blank prepay type opens the organization-list form; otherwise the single detail
			// form opens.
			param.setFormId(StringUtil.isBlank(waterFund.getString("prepaytype")) ? TOTF_ACCOUNT_ORGLIST : "totf_wafund_account_detai");
			param.getOpenStyle().setShowType(ShowType.NonModal);
			// Callback id hyperlink makes closedCallBack refresh the list when the child closes.
			param.setCloseCallBack(new CloseCallBack(this, BTN_HYPERLINK));
			this.getView().showForm(param);
		}
	}




	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String itemKey = args.getOperateKey();
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		
		// The organization for child forms is the first non-empty org.id control filter value,
		// otherwise the default cached in filterContainerInit; it is stored in this list's own
		// parameter map, which the auto-collect form then receives.
		Optional<Object> orgid = this.getControlFilters().getFilter("org.id").stream()
				.filter(s -> StringUtils.isNotEmpty(s.toString())).findFirst();
		if (orgid.isPresent()) {
			customParams.put("orgid", orgid.get());
		} else {
			customParams.put("orgid", this.getPageCache().get("defaultorgid"));
		}
		
		if (BTN_AUTOCOLLECT.equals(itemKey)) {
			FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId(TOTF_WAFUND_AUTOCOLLECT);
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			parameter.setCloseCallBack(new CloseCallBack(this, BTN_AUTOCOLLECT));
			parameter.setCustomParams(customParams);
			this.getView().showForm(parameter);
		} else if ("managejmcode".equals(itemKey)) {
			// Limits the relief code list to tax category number 030; the chosen rows come back
			// through closedCallBack under managejmcode.
			QFilter filter = new QFilter("taxcategory.number", QCP.equals, "030");
			ListShowParameter parameter = ShowFormHelper.createShowListForm("tpo_taxdeduction", false, 2);
			parameter.setCloseCallBack(new CloseCallBack(this, "managejmcode"));
			parameter.getListFilterParameter().setFilter(filter);
			this.getView().showForm(parameter);
		} else if ("deldeductioncode".equals(itemKey)) {
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("deldeductioncode", this);
			Map<Integer, String> btnNameMaps = new HashMap<>();
			btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "WaterFundAccountListPlugin_2","taxc-totf", new Object[0]));
			btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "WaterFundAccountListPlugin_3","taxc-totf", new Object[0]));
			MessageBoxOptions options = MessageBoxOptions.OKCancel;
			String msg = ResManager.loadKDString("是否删除所选数据的减免性质代码及其减免税额？","WaterFundAccountListPlugin_4","taxc-totf", new Object[0]);
			// The answer comes back in confirmCallBack under the id deldeductioncode.
			this.getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		String actionId = closedCallBackEvent.getActionId();
		if (BTN_AUTOCOLLECT.equals(actionId)) {
			this.getView().invokeOperation("refresh");
		} else if (BTN_HYPERLINK.equals(actionId)) {
			this.getView().invokeOperation("refresh");
		} else if ("managejmcode".equals(actionId)) {
			// The picked relief code rows; an empty or cancelled selection leaves the ledgers
			// unchanged.
			ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
			if (EmptyCheckUtils.isNotEmpty(returnData)) {
				updateJmCode(returnData);
			}
		}
	}

	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		String callBackId = messageBoxClosedEvent.getCallBackId();
		// Only a Yes answer clears the codes; cancel does nothing.
		if ("deldeductioncode".equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
			deleteJmCode();
		}

	}

	private void deleteJmCode() {
		BillList billList = this.getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		// Loads full records for the selected keys so the amounts and relief fields can be changed
		// and saved.
		DynamicObject[] selectRows = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(),
				EntityMetadataCache.getDataEntityType("totf_water_fund"));
		// Only rows that have a relief code are reset, e.g. three selected with one coded saves
		// just that one.
		List<DynamicObject> taxDeductionList = Arrays.stream(selectRows)
				.filter(e -> e.getDynamicObject("taxdeduction") != null).collect(Collectors.toList());
		if (CollectionUtils.isNotEmpty(taxDeductionList)) {
			for (DynamicObject waterFund : taxDeductionList) {
				// Clearing the code restores the undeducted state: deduction zero and payable
				// amount back to the full amount.
				waterFund.set("deductionamount", BigDecimal.ZERO);
				waterFund.set("bqybtse", waterFund.getBigDecimal("amount"));
				waterFund.set("taxdeduction", 0L);
			}
			SaveServiceHelper.save(taxDeductionList.toArray(new DynamicObject[]{}));
			this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。","WaterFundAccountListPlugin_7","taxc-totf", new Object[0]));
			billList.refresh();
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("所选数据没有可删除的减免代码。", "WaterFundAccountListPlugin_6","taxc-totf", new Object[0]));
		}
	}

	private void updateJmCode(ListSelectedRowCollection returnData) {
		// Only the first picked code is applied, to every selected ledger.
		ListSelectedRow row = returnData.get(0);
		Long jmcodeId = (Long) row.getPrimaryKeyValue();
		String jmcodeNumber = row.getNumber();
		BillList billList = this.getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		DynamicObject[] waterFunds = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(),
				EntityMetadataCache.getDataEntityType("totf_water_fund"));
		for (DynamicObject waterFund : waterFunds) {
			// Default deduction comes from the helper with mode 1 and is replaced for the two
			// special codes.
			BigDecimal deductionamount = WaterFundHelper.calcDeductionAmount(waterFund.getBigDecimal("amount"), "1");
			if (Arrays.asList(new String[]{JZJMCODE_NUMBER, JZZXQY_NUMBER}).contains(jmcodeNumber)) {
				// For the two special codes the deduction is 10 percent of the amount to two
				// decimals, e.g. 1000 gives 100.00.
				deductionamount = BigDecimalUtil.multiplyObject(waterFund.getBigDecimal("amount"), new BigDecimal("0.10"), 2);
			}
			waterFund.set("deductionamount", deductionamount);
			// Payable amount is amount minus deduction, e.g. 1000 minus 100.00 gives 900.00.
			waterFund.set("bqybtse", BigDecimalUtil.subtractObject(waterFund.getBigDecimal("amount"), deductionamount));
			waterFund.set("taxdeduction", jmcodeId);
		}
		// All selected ledgers are saved in one call, then the list is refreshed to show the new
		// values.
		SaveServiceHelper.save(waterFunds);
		this.getView().showSuccessNotification(ResManager.loadKDString("更新减免性质代码成功。","WaterFundAccountListPlugin_1","taxc-totf", new Object[0]));
		billList.refresh();
	}
}
