/*
 * Adds actions to the culture construction fee accrual account list. The auto-collect button opens
 * a modal collection form, passing the organization found in the list filter or the default cached
 * when the filter was built. A hyperlink opens a non-modal organization detail form for the
 * clicked account. Managing deduction codes opens the tax deduction list; the code picked there is
 * written to every selected account. Deleting codes asks for confirmation, then clears the
 * deduction on selected accounts that have one. Closing the collection or detail form refreshes
 * the list.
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
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 文化事业建设费计提台账列表
 *
 */
public class WhsyjsfAccountListPlugin extends AbstractListPlugin {
    private static final String TOTF_WHSYJSF_AUTOCOLLECT = "totf_whsyjsf_autocollect";
    private static final String TOTF_WHSYJSF_ACCOUNT = "totf_whsyjsf_account";
    private static final String TOTF_ACCOUNT_ORGLIST = "totf_water_fund_orgs";
    private static final String ORG_ID = "orgId";
    private static final String STARTDATE = "startdate";
    private static final String ENDDATE = "enddate";
    private static final String SERIALNO = "serialno";
    private static final String BTN_AUTOCOLLECT = "autocollect";
    private static final String BTN_HYPERLINK = "hyperlink";

    @Override
    public void registerListener(EventObject e) {
        // Only the auto-collect item gets a click listener here; the actions themselves are
        // handled in afterDoOperation by operation key.
        this.addItemClickListeners(BTN_AUTOCOLLECT);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filterColumn : filterColumnList) {
            List<Object> defaultValues = filterColumn.getDefaultValues();
            // Each column with default values overwrites the cached id, so when several have
            // defaults the last one wins; the first default must be a String.
            if (null != defaultValues && !defaultValues.isEmpty()) {
                String orgid = (String) defaultValues.get(0);
                // 保存组织ID到页面缓存
                getPageCache().put("defaultorgid", orgid);
            }
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancelling the default hyperlink handling lets the custom detail form open instead of
        // the standard bill view.
        args.setCancel(true);
        BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
        ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
        Long pkid = (Long) currentSelectedRowInfo.getPrimaryKeyValue();
        // Reads the org, period and linked declaration's bill and declare status of the clicked
        // account for the parameters below.
        DynamicObject whsyjsfaccount = QueryServiceHelper.queryOne(TOTF_WHSYJSF_ACCOUNT, "id,org,startdate,enddate,sbbid.billstatus,sbbid.declarestatus", new QFilter[]{new QFilter("id", "=", pkid)});
        FormShowParameter param = new FormShowParameter();
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("pkid", pkid);
        // serialno carries the account id as a string, the same record that pkid holds as a Long.
        customParams.put(SERIALNO, whsyjsfaccount.getString("id"));
        customParams.put(ORG_ID, whsyjsfaccount.getString("org"));
        customParams.put(STARTDATE, whsyjsfaccount.getString(STARTDATE));
        customParams.put(ENDDATE, whsyjsfaccount.getString(ENDDATE));
        // Entity names and the ruletype and source markers are passed as plain strings in the
        // opened form's custom parameters.
        customParams.put("table_account", TOTF_WHSYJSF_ACCOUNT);
        customParams.put("table_detail", "totf_whsyjsf_detail");
        customParams.put("ruletype", "waterfund");
        customParams.put("source", "whsyjsf");
        customParams.put("sbbBillStatus", whsyjsfaccount.getString("sbbid.billstatus"));
        customParams.put("sbbDeclareStatus", whsyjsfaccount.getString("sbbid.declarestatus"));
        param.setCustomParams(customParams);
        param.setFormId(TOTF_ACCOUNT_ORGLIST);
        param.getOpenStyle().setShowType(ShowType.NonModal);
        // The BTN_HYPERLINK action id makes closedCallBack refresh the list when this form closes.
        param.setCloseCallBack(new CloseCallBack(this, BTN_HYPERLINK));
        getView().showForm(param);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String itemKey = args.getOperateKey();
        // The org id is worked out for every operation, though only the auto-collect branch passes
        // this map on.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // Takes the first non-empty value of the org.id filter; the "orgid" key is what the
        // auto-collect form reads.
        Optional<Object> orgid = getControlFilters().getFilter("org.id").stream().filter(s -> StringUtils.isNotEmpty(s.toString())).findFirst();
        if (orgid.isPresent()) {
            // 过滤的组织ID不为空时添加到表单参数中
            customParams.put("orgid", orgid.get());
        } else {
            // 过滤中取不到值时，取组织默认值
            customParams.put("orgid", getPageCache().get("defaultorgid"));
        }
        if (BTN_AUTOCOLLECT.equals(itemKey)) {
            // 弹出表单
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(TOTF_WHSYJSF_AUTOCOLLECT);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCloseCallBack(new CloseCallBack(this, BTN_AUTOCOLLECT));
            parameter.setCustomParams(customParams);
            getView().showForm(parameter);
        } else if ("managejmcode".equals(itemKey)) {
            // The deduction list shows only entries whose tax category number is 026.
            QFilter filter = new QFilter("taxcategory.number", "=", "026");
            ListShowParameter parameter = ShowFormHelper.createShowListForm("tpo_taxdeduction", false, 2);
            // Its close callback id brings the chosen deduction back to closedCallBack for
            // updateJmCode.
            parameter.setCloseCallBack(new CloseCallBack(this, "managejmcode"));
            parameter.getListFilterParameter().setFilter(filter);
            getView().showForm(parameter);
        } else if ("deldeductioncode".equals(itemKey)) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("deldeductioncode", this);
            Map<Integer, String> btnNameMaps = new HashMap<>();
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "WhsyjsfAccountListPlugin_0", "taxc-totf"));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "WhsyjsfAccountListPlugin_1", "taxc-totf"));
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            String msg = ResManager.loadKDString("是否删除所选数据的减免性质代码及其减免税额？", "WhsyjsfAccountListPlugin_2", "taxc-totf");
            this.getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks,
                    btnNameMaps);
        }
    }
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Here the enum result is compared, unlike the string result value used in the
        // auto-collect form.
        if ("deldeductioncode".equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            deleteJmCode();
        }
    }

    private void deleteJmCode() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Full account records are loaded for the selected rows because they are changed and saved
        // again.
        DynamicObject[] selectRows = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType(TOTF_WHSYJSF_ACCOUNT));
        // Only accounts that have a deduction code are changed; the others are left as they are.
        List<DynamicObject> taxDeductionList = Arrays.stream(selectRows).filter(e -> e.getDynamicObject("taxdeduction") != null).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(taxDeductionList)) {
            for (DynamicObject whsyjsfaccount : taxDeductionList) {
                whsyjsfaccount.set("deductionamount", BigDecimal.ZERO);
                // Payable tax is reset to the full amount: with amount 100 and deduction 20, the
                // row ends with deduction 0 and bqybtse 100.
                whsyjsfaccount.set("bqybtse", whsyjsfaccount.getBigDecimal("amount"));
                // Setting 0L clears the deduction reference.
                whsyjsfaccount.set("taxdeduction", 0L);
            }
            SaveServiceHelper.save(taxDeductionList.toArray(new DynamicObject[0]));
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "WhsyjsfAccountListPlugin_3", "taxc-totf"));
            billList.refresh();
        } else {
            // Reached when no rows are selected or none of them has a deduction code; nothing is
            // saved.
            this.getView().showTipNotification(ResManager.loadKDString("所选数据没有可删除的减免代码。", "WhsyjsfAccountListPlugin_4", "taxc-totf"));
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if (BTN_AUTOCOLLECT.equals(actionId)) {
            // Refreshing shows any account the auto-collect form generated.
            this.getView().invokeOperation("refresh");
        } else if (BTN_HYPERLINK.equals(actionId)) {
            this.getView().invokeOperation("refresh");
        } else if ("managejmcode".equals(actionId)) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            // An empty return, such as closing the list without choosing, skips the update.
            if(EmptyCheckUtils.isNotEmpty(returnData)){
                updateJmCode(returnData);
            }
        }
    }

    private void updateJmCode(ListSelectedRowCollection returnData) {
        // Only the first chosen deduction is used, even if several were returned.
        ListSelectedRow row = returnData.get(0);
        Long jmcodeId = (Long) row.getPrimaryKeyValue();
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        DynamicObject[] whsyjsfaccounts = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType(TOTF_WHSYJSF_ACCOUNT));
        // Every selected account gets the code, including ones that already had one;
        // deductionamount and bqybtse are not recalculated here.
        for (DynamicObject whsyjsfaccount : whsyjsfaccounts) {
            whsyjsfaccount.set("taxdeduction", jmcodeId);
        }
        SaveServiceHelper.save(whsyjsfaccounts);
        this.getView().showSuccessNotification(ResManager.loadKDString("更新减免性质代码成功。", "WhsyjsfAccountListPlugin_5", "taxc-totf"));
        // The list is refreshed so the new deduction codes appear in the grid.
        billList.refresh();
    }
}
