// Replacement for the sibling tax module's list of multi-sheet declarations: new, pay with a pay date, status operations, open.
package kd.taxc.bdtaxr.formplugin.taxdeclare;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.business.serviceImpl.taxdeclare.DeclareTemplateServiceImpl;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;

/**
 * Lists the declarations (rows of the model's header table) of the template types, by templatetype.number. The edit
 * form of a template type is declare-templates.properties {@code <type>.form}. "pay" asks for the pay date in the
 * dialog bdtaxr_paydate, whose return (a Date) comes back under action id "payDateConfirm"; submit, unsubmit, audit
 * and unaudit set the ticked declarations' billstatus (B, A, C, B); "import" opens the import dialog, and the list
 * reloads when it closes. After an operation setCustomCheckInfo reports its outcome.
 */
public abstract class AbstractDeclareReportMultiQueryListPlugin extends AbstractListPlugin {

    public abstract String getModelNumber();

    protected abstract List<String> getTemplateTypeList();

    /** Adds custom params of the subclass for opening a declaration. */
    protected abstract void setExtendCustomParams(Map<String, Object> customParams, DynamicObject object);

    /** Reports an operation's outcome; true when it passed without a message. */
    protected boolean setCustomCheckInfo(AfterDoOperationEventArgs evt) {
        if (!evt.getOperationResult().isSuccess()) {
            getView().showErrorNotification(evt.getOperationResult().getMessage());
            return false;
        }
        return true;
    }

    /** The template type that an operation of the list creates: the list's first. */
    protected String getQuerytype(String opKey) {
        return getTemplateTypeList().get(0);
    }

    /** Opens the declaration form of the template type with the custom params, in a new tab unless a show type is given. */
    protected void showDeclarePage(String type, Map<String, Object> customParams, ShowType showType, DynamicObject object) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(DeclareTemplateServiceImpl.getTemplateConfig(type, "form"));
        parameter.getOpenStyle().setShowType(showType == null ? ShowType.MainNewTabPage : showType);
        parameter.getFormConfig().setAppId(getView().getFormShowParameter().getFormConfig().getAppId());
        parameter.setCustomParams(customParams);
        getView().showForm(parameter);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        e.addCustomQFilter(new QFilter("templatetype.number", "in", getTemplateTypeList()));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        BillList list = getControl("billlistap");
        ListSelectedRowCollection rows = list.getSelectedRows();
        switch (evt.getOperateKey()) {
            case "pay":
                if (rows.isEmpty()) {
                    getView().showTipNotification(ResManager.loadKDString("请选择要缴款的申报表。", "AbstractDeclareReportMultiQueryListPlugin_0", "taxc-bdtaxr"));
                    return;
                }
                open("bdtaxr_paydate", "payDateConfirm");
                return;
            case "import":
                open("bdtaxr_declare_import", "import");
                return;
            case "submit":
            case "audit":
            case "unsubmit":
            case "unaudit":
                String status = "submit".equals(evt.getOperateKey()) || "unaudit".equals(evt.getOperateKey()) ? "B"
                        : "audit".equals(evt.getOperateKey()) ? "C" : "A";
                String table = MultiTableEnum.getMultiTableByModelNumber(getModelNumber()).getDeclareMainTable();
                DynamicObject[] declares = BusinessDataServiceHelper.load(table, "id,billstatus",
                        new QFilter[]{new QFilter("id", "in", rows.getPrimaryKeyValues())});
                for (DynamicObject declare : declares) {
                    declare.set("billstatus", status);
                    declare.set("modifytime", new Date());
                    declare.set("modifier", RequestContext.get().getUserId());
                }
                SaveServiceHelper.save(declares);
                break;
            default:
                break;
        }
        if (setCustomCheckInfo(evt)) {
            getView().showSuccessNotification(ResManager.loadKDString("操作成功", "AbstractDeclareReportMultiQueryListPlugin_1", "taxc-bdtaxr"));
        }
    }

    private void open(String formId, String actionId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, actionId));
        getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        if ("import".equals(e.getActionId())) {
            ((BillList) getControl("billlistap")).refresh();
        }
    }
}
