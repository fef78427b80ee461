/*
 * List plugin for querying declarations of template type "totf_cjrjybzj". After each operation it
 * either opens a new declaration page or forwards the operation to the parent, then refreshes the
 * list. A hyperlink click opens the chosen declaration read-only, or shows the risk dialog for the
 * risk column. When the pay-date dialog closes with a date, the selected declarations are marked
 * paid and saved in one batch. The pay service is then invoked, and one pay message per
 * declaration is sent through DeclareMQSender.
 */
package kd.taxc.totf.formplugin.declare.list;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.mq.DeclareMQSender;
import kd.taxc.bdtaxr.common.mq.DeclareMQType;
import kd.taxc.bdtaxr.common.util.DeclareUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.formplugin.taxdeclare.AbstractDeclareReportMultiQueryListPlugin;

public class CjrjybzjMultiQueryListPlugin extends AbstractDeclareReportMultiQueryListPlugin {
	/**
     * 换行符
     */
	private static final String SEPARATOR = System.getProperty("line.separator");
	
	/**
	 * Empty hook. billListHyperLinkClick calls it just before opening the page, so extra
	 * parameters can be added there.
	 */
	@Override
	protected void setExtendCustomParams(Map<String, Object> customParams, DynamicObject object) {
	}

	@Override
	public String getModelNumber() {
		return MultiTableEnum.TSCOO1.getModel();
	}

	@Override
	protected List<String> getTemplateTypeList() {
		List<String> types = new ArrayList<>();
		types.add("totf_cjrjybzj");
		return types;
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		// "new" opens an empty declaration page whose type comes from getQuerytype. It does not
		// reach the parent handler.
		if ("new".equals(evt.getOperateKey())) {
			String querytype = getQuerytype(evt.getOperateKey());
			Map<String, Object> custom = new HashMap(16);
			custom.put("type", querytype);
			showDeclarePage(querytype, custom, null, null);
		}
		if ("viewflowchart".equals(evt.getOperateKey()) || "import".equals(evt.getOperateKey()) || "export".equals(evt.getOperateKey())) {
			super.afterDoOperation(evt);
		}
		// Only the listed operation keys reach the parent. Any other key skips it, but the list
		// below is still refreshed for every operation.
		if ("submit".equals(evt.getOperateKey()) || "unsubmit".equals(evt.getOperateKey())
				|| "audit".equals(evt.getOperateKey()) || "unaudit".equals(evt.getOperateKey())
				|| "pay".equals(evt.getOperateKey())|| "apply".equals(evt.getOperateKey())
				|| "cancelapply".equals(evt.getOperateKey()) || "cancelpay".equals(evt.getOperateKey())
				|| "rectify".equals(evt.getOperateKey())) {
			super.afterDoOperation(evt);
		}
		BillList billList = this.getControl("billlistap");
		billList.refresh();
	}
	
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// Cancelled so that the default hyperlink handling never runs. This plugin opens the page
		// itself.
		args.setCancel(true);
		BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
		ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
		if (currentSelectedRowInfo == null) {
			return;
		}
		if ("riskcontent".equals(args.getFieldName())) {
			DeclareUtils.showRiskDialog(currentSelectedRowInfo.getPrimaryKeyValue().toString(), this.getView());
			return;
		}

		// Loads the full declaration behind the selected row. It is opened read-only with "from"
		// set to "history", and the period dates are formatted as yyyy-MM-dd.
		DynamicObject object = BusinessDataServiceHelper.loadSingle(currentSelectedRowInfo.getPrimaryKeyValue(), "tpo_declare_main_tsc");
		Map<String, Object> customParams = new HashMap(4);
		customParams.put("entryid", object.getString("id"));
		customParams.put("billno", object.getString("billno"));
		customParams.put("orgid", object.getDynamicObject("org").getString("id"));
		customParams.put("orgname", object.getDynamicObject("org").getString("name"));
		Date skssqq = object.getDate("skssqq");
		Date skssqz = object.getDate("skssqz");
		customParams.put("skssqq", DateUtils.format(skssqq, "yyyy-MM-dd"));
		customParams.put("skssqz", DateUtils.format(skssqz, "yyyy-MM-dd"));
		customParams.put("readonly", Boolean.TRUE);
		customParams.put("from", "history");
		customParams.put("modifytime", object.getDate("modifytime"));
		customParams.put("datatype", object.getString("datatype"));
		setExtendCustomParams(customParams, object);
		
		String type = object.getString("templatetype.number");
		// A null template type number becomes an empty string through trimToEmpty.
		showDeclarePage(StringUtils.trimToEmpty(type), customParams, null, object);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		String actionId = closedCallBackEvent.getActionId();
		// A null return means the dialog closed without a date, and nothing is paid. Action ids
		// other than "payDateConfirm" and "import" are ignored.
		if (actionId.equals("payDateConfirm")) {
			Date payDate = (Date)closedCallBackEvent.getReturnData();
			if (payDate == null) {
				return;
			}
			BillList billList = getView().getControl("billlistap");
			ListSelectedRowCollection list = billList.getSelectedRows();
			Object[] pkIds = list.getPrimaryKeyValues();
			// Every field of each selected declaration is loaded, so the save in pay writes back
			// complete objects.
			DynamicObject[] declares = BusinessDataServiceHelper.load("tpo_declare_main_tsc", MetadataUtil.getAllFieldToQuery("tpo_declare_main_tsc"), new QFilter[] { new QFilter("id", "in", pkIds) });
			pay(billList, declares, payDate);
		} else if(actionId.equals("import")) {
			super.closedCallBack(closedCallBackEvent);
		}
	}

	@Override
	protected boolean setCustomCheckInfo(AfterDoOperationEventArgs evt) {
		OperationResult opResult = evt.getOperationResult();
		List<IOperateInfo> allErrorOrValidateInfo = opResult.getAllErrorOrValidateInfo();
		// Any error or validation info ends the check with false without showing a message here.
		if (allErrorOrValidateInfo != null && allErrorOrValidateInfo.size() > 0) {
			return false;
		}

		String msg = opResult.getMessage();
		// The list is refreshed before the message check, so it also refreshes when there is no
		// message.
		getView().invokeOperation("refresh");
		//等于null校验没有错误
		if (msg != null) {
			String[] messages = msg.split(SEPARATOR);
			//一行显示不下又显示不全，超过一行消息，提示用弹窗，
			if (messages.length == 1) {
				getView().showErrorNotification(msg);
			} else {
				getView().getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
				OperationResult operationResult = new OperationResult();
				operationResult.setSuccess(false);
				operationResult.setMessage(msg);
				getView().showOperationResult(operationResult);
			}
			return false;
		}
		return true;
	}
	
	private void pay(BillList billlist, DynamicObject[] declares, Date payDate) {
		// A null or empty array does nothing. Otherwise, each declaration gets paid status, pay
		// type "0", the chosen pay date, and the current user as both modifier and payer.
		if (declares != null && declares.length > 0) {
			List<DynamicObject> modifyDynamicObjects = new ArrayList<>(declares.length);
			for (DynamicObject declare : declares) {
				declare.set("paystatus", "paid");
				declare.set("modifytime", new Date());
				declare.set("modifier", RequestContext.get().getUserId());
				declare.set("paytype", "0");
				declare.set("paydate", payDate);
				declare.set("payer", RequestContext.get().getUserId());
				modifyDynamicObjects.add(declare);
			}

			if (!CollectionUtils.isEmpty(modifyDynamicObjects)) {
				SaveServiceHelper.save(modifyDynamicObjects.toArray(new DynamicObject[0]));
				// The ids of the saved declarations are passed as a single list to the manualPay
				// business service.
				List<Long> sbbIds = modifyDynamicObjects.stream().map(d -> d.getLong("id")).collect(Collectors.toList());
				DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "MultiDeclarePayApplyService", "manualPay",
						new Object[] {sbbIds});
				this.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "CjrjybzjMultiQueryListPlugin_1", "taxc-totf", new Object[0]));
				billlist.refresh();
				calcElement(modifyDynamicObjects, "pay");
			}
		}
	}

	/**
	 * For "cancelpay", the pay date is read from the page cache under the declaration id. Any
	 * other act, including "pay" from pay(), looks the date up in the pay records.
	 */
	private void calcElement(List<DynamicObject> modifyDynamicObjects, String act) {
		// 发送消息队列计算要素
		for (DynamicObject declare : modifyDynamicObjects) {
			if ("cancelpay".equals(act)) {
				Date paydate = DateUtils.stringToDate(getPageCache().get(declare.getString("id")));
				DeclareMQSender.sendMQ(declare, paydate, DeclareMQType.PAY.name(), act);
			}else {
				DeclareMQSender.sendMQ(declare, getPayDate(declare), DeclareMQType.PAY.name(), act);
			}
		}
	}
	/**
	 * Returns the pay date of the pay record whose sbbid equals the declaration id, or null when
	 * there is none.
	 */
	private static Date getPayDate(DynamicObject declare) {
		DynamicObject payRecord = QueryServiceHelper.queryOne("bdtaxr_pay_record", "paydate",
				new QFilter[] { new QFilter("sbbid", "=", declare.getString("id")) });
		return null == payRecord ? null : payRecord.getDate("paydate");
	}
	
	
}
