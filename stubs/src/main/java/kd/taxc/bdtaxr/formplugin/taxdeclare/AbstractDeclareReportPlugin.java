// Replacement for the sibling tax module's declaration form base: control listeners, the declaration sheet, toolbar and operations.
package kd.taxc.bdtaxr.formplugin.taxdeclare;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.taxc.bdtaxr.business.serviceImpl.taxdeclare.DeclareTemplateServiceImpl;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.declare.handler.IDeclareHandler;
import kd.taxc.bdtaxr.common.declare.listener.IControlListener;
import kd.taxc.bdtaxr.common.declare.listener.impl.OrgListener;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;
import kd.taxc.bdtaxr.common.refactor.declare.DeclareExcelImporter;
import kd.taxc.bdtaxr.common.refactor.template.DeclareSheetEngine;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * The declaration form of one template type. Fields org, declaredate, taxoffice, declarenumber; toolbar "toolbarap".
 * <p>
 * A new form takes the org of custom param "orgid" (else the request's org), caches it as "orgid", lets the org
 * listeners check it as on a change of org (a refused org is cleared and goes no further) and calls initModelValue
 * without field events; when that answers true the declaration page opens from the cache (sbbid,
 * sbbbillno, skssqq, skssqz, refresh, operationStatus). A form opened on a declaration's id (a list's hyperlink)
 * shows that declaration read-only when its org passes the same check, after queryNsrxx and doInLoadFromHyperLinkClick.
 * <p>
 * Every field change goes to each control listener, which hands it back through afterPropertyChanged.
 * <p>
 * The declaration page is the declaration (its header in the template's header entity) and its dynamic rows, stored
 * per table with its id in "sbbid". showInnerPage builds the request, lets setRequestModel fill it, and on refresh
 * generates the declaration and fetches its rows anew; the page mode is cached as "operation" (edit/read).
 * While the org stands refused, every operation and every item but bar_close is stopped with the refusal.
 * Toolbar: bar_edit (after checkPermission, in beforeItemClick), bar_save, bar_recalc, bar_reset (a confirm, then the
 * rows fetched anew), bar_import (a sheet's cells from the import dialog), bar_close.
 */
public abstract class AbstractDeclareReportPlugin extends AbstractFormPlugin implements IDeclareHandler {

    private static final String IMPORT = "import";

    private List<IControlListener> controlListeners = Collections.emptyList();
    /** The org that the org listeners refused on this form, until an org passes them; null when none was refused. */
    private Long refusedOrg;

    /** The form's control listeners; the list is only read. */
    protected void setControlListeners(List<IControlListener> controlListeners) {
        this.controlListeners = controlListeners;
    }

    public abstract String getTemplateType();

    /** Initial values of a new form for the org; true when the declaration page can open from the cache at once. */
    public boolean initModelValue(boolean orgChange, String orgId) {
        return false;
    }

    /** Fills the request of the declaration page before it is used. */
    protected void setRequestModel(DeclareRequestModel requestModel) {
    }

    /** The declaration record of the org, template and period ("yyyy-MM-dd"), or null. */
    protected DynamicObject queryNsrxx(String orgId, String templateType, String startdate, String enddate) {
        return YbnsrService.queryYbnsr(orgId, templateType, startdate, enddate, null);
    }

    /** The form was opened on an existing declaration, whose record is given. */
    protected void doInLoadFromHyperLinkClick(DynamicObject nsrxx) {
    }

    @Override
    public void afterPropertyChanged(PropertyChangedArgs args, String changetype) {
    }

    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = getView().getFormShowParameter();
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if (pk != null) {
            openDeclaration(pk);
            return;
        }
        Object customOrg = parameter.getCustomParam("orgid");
        String orgId = customOrg != null ? customOrg.toString() : String.valueOf(RequestContext.get().getOrgId());
        IDataModel model = getModel();
        boolean ready;
        model.beginInit();
        try {
            model.setValue("org", Long.valueOf(orgId));
            getPageCache().put("orgid", orgId);
            if (refuseOpeningOrg(Long.valueOf(orgId))) {
                return;
            }
            ready = initModelValue(false, orgId);
        } finally {
            model.endInit();
        }
        if (ready) {
            String operation = getPageCache().get("operationStatus");
            showInnerPage(Boolean.parseBoolean(getPageCache().get("refresh")), operation == null ? "edit" : operation);
        }
    }

    /**
     * The org listeners' check of the opening org, as on a change of org: true when one refuses it (and has said why);
     * the refused org is then cleared, as after a refused change on a form that had none.
     */
    private boolean refuseOpeningOrg(Long orgId) {
        for (IControlListener listener : controlListeners) {
            if (listener instanceof OrgListener && ((OrgListener) listener).isRefused(getView(), getPageCache(), getModel(), orgId)) {
                refusedOrg = orgId;
                getModel().setValue("org", null);
                getPageCache().remove("orgid");
                return true;
            }
        }
        return false;
    }

    /** Shows the declaration with this id read-only, unless its org is refused; its record goes to doInLoadFromHyperLinkClick. */
    private void openDeclaration(Object pk) {
        String main = DeclareTemplateServiceImpl.getMainEntity(getTemplateType());
        DynamicObject header = main == null ? null : BusinessDataServiceHelper.loadSingle(pk, main);
        if (header == null) {
            getView().showErrorNotification(ResManager.loadKDString("申报表不存在。", "AbstractDeclareReportPlugin_0", "taxc-bdtaxr"));
            return;
        }
        IPageCache cache = getPageCache();
        String orgId = String.valueOf(header.getLong("org"));
        IDataModel model = getModel();
        model.beginInit();
        try {
            model.setValue("org", header.getLong("org"));
            cache.put("orgid", orgId);
            if (refuseOpeningOrg(header.getLong("org"))) {
                return;
            }
            cache.put("sbbid", String.valueOf(header.getPkValue()));
            cache.put("sbbbillno", header.getString("billno"));
            cache.put("skssqq", DateUtils.format(header.getDate("skssqq")));
            cache.put("skssqz", DateUtils.format(header.getDate("skssqz")));
            cache.put("declaredate", DateUtils.format(header.getDate("declaredate")));
            model.setValue("declaredate", header.getDate("declaredate"));
            model.setValue("declarenumber", header.getString("billno"));
            model.setValue("taxoffice", header.getLong("taxauthority"));
            DynamicObject nsrxx = queryNsrxx(orgId, getTemplateType(), cache.get("skssqq"), cache.get("skssqz"));
            if (nsrxx != null) {
                doInLoadFromHyperLinkClick(nsrxx);
            }
        } finally {
            model.endInit();
        }
        showInnerPage(false, "read");
    }

    /** An org that the listeners let stay in the field lifts an earlier refusal. */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        for (IControlListener listener : controlListeners) {
            listener.propertyChanged(e, this, getView(), getPageCache(), getModel());
        }
        Object changed = e.getChangeSet()[0].getNewValue();
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        if ("org".equals(e.getProperty().getName()) && changed instanceof DynamicObject && org != null
                && org.getLong("id") == ((DynamicObject) changed).getLong("id")) {
            refusedOrg = null;
        }
    }

    /** True, with the licence refusal shown again, while the form's org stands refused. */
    private boolean isRefused() {
        if (refusedOrg != null) {
            getView().showErrorNotification(TaxcLicenseCheckDataServiceHelper.check(refusedOrg,
                    getView().getFormShowParameter().getFormConfig().getAppId()).getMessage());
        }
        return refusedOrg != null;
    }

    /** While the org stands refused, every operation is cancelled. */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if (isRefused()) {
            args.setCancel(true);
        }
    }

    /** True when a control listener other than the named class finds its field wanting (and has said so). */
    protected boolean isInvalidInput(String skipListenerClassName) {
        for (IControlListener listener : controlListeners) {
            if (!listener.getClass().getName().equals(skipListenerClassName)
                    && !listener.checkControlValue(getView(), getPageCache(), getModel())) {
                return true;
            }
        }
        return false;
    }

    /** Opens the declaration page of the cached sbbid in "edit" or "read" mode; on refresh it is generated anew. */
    protected void showInnerPage(boolean refresh, String operation) {
        IPageCache cache = getPageCache();
        String sbbid = cache.get("sbbid");
        if (StringUtil.isBlank(sbbid)) {
            getView().showTipNotification(ResManager.loadKDString("请先选择申报表。", "AbstractDeclareReportPlugin_1", "taxc-bdtaxr"));
            return;
        }
        cache.put("operation", operation);
        String orgId = cache.get("orgid");
        DeclareRequestModel requestModel = new DeclareRequestModel();
        requestModel.setId(Long.valueOf(sbbid));
        requestModel.setBillNo(cache.get("sbbbillno"));
        requestModel.setTemplateType(getTemplateType());
        requestModel.setOrgId(StringUtil.isBlank(orgId) ? null : Long.valueOf(orgId));
        requestModel.setSkssqq(cache.get("skssqq"));
        requestModel.setSkssqz(cache.get("skssqz"));
        requestModel.setTemplateId(new DeclareTemplateServiceImpl().getTemplateId(getTemplateType(), orgId,
                DateUtils.stringToDate(cache.get("skssqq")), DateUtils.stringToDate(cache.get("skssqz"))));
        requestModel.setRefresh(refresh);
        setRequestModel(requestModel);
        if (refresh) {
            String error = DeclareSheetEngine.generate(requestModel);
            if (error != null) {
                getView().showErrorNotification(error);
            }
        }
    }

    /** Opens the declaration page again: fetched anew (editable) on refresh, else as stored in the cached mode. */
    protected void openDeclarePage(boolean refresh) {
        String operation = getPageCache().get("operation");
        showInnerPage(refresh, refresh || operation == null ? "edit" : operation);
    }

    /** Shows the declaration page again as stored, in the cached mode. */
    protected void reset() {
        openDeclarePage(false);
    }

    /** Whether the current user holds the permission item for the org on the form; says so when not. */
    protected boolean checkPermission(long orgId, String permItemId, String formId) {
        String appId = getView().getFormShowParameter().getFormConfig().getAppId();
        if (!PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), appId, formId, permItemId)) {
            getView().showErrorNotification(ResManager.loadKDString("无该操作的权限，请联系管理员。", "AbstractDeclareReportPlugin_2", "taxc-bdtaxr"));
            return false;
        }
        return true;
    }

    /** While the org stands refused, every item but bar_close is stopped. */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        if (!"bar_close".equals(evt.getItemKey()) && isRefused()) {
            evt.setCancel(true);
        } else if ("bar_edit".equals(evt.getItemKey())) {
            getView().invokeOperation("edit");
        } else if ("bar_reset".equals(evt.getItemKey())) {
            getView().showConfirm(ResManager.loadKDString("重置将按台账重新取数，手工修改的数据会被覆盖，是否继续？",
                    "AbstractDeclareReportPlugin_3", "taxc-bdtaxr"), new ConfirmCallBackListener("bar_reset", this));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        switch (evt.getItemKey()) {
            case "bar_save":
                getView().invokeOperation("save");
                break;
            case "bar_recalc":
                getView().invokeOperation("recalc");
                break;
            case "bar_import":
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("bdtaxr_declare_import");
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setCustomParam("templatetype", getTemplateType());
                parameter.setCloseCallBack(new CloseCallBack(this, IMPORT));
                getView().showForm(parameter);
                break;
            case "bar_close":
                getView().close();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        if (args.getOperationResult() != null && !args.getOperationResult().isSuccess()) {
            return;
        }
        switch (args.getOperateKey()) {
            case "edit":
                showInnerPage(false, "edit");
                break;
            case "save":
                showInnerPage(false, "read");
                getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AbstractDeclareReportPlugin_4", "taxc-bdtaxr"));
                break;
            case "recalc":
                openDeclarePage(true);
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        if ("bar_reset".equals(e.getCallBackId()) && e.getResult() == MessageBoxResult.Yes) {
            openDeclarePage(true);
        }
    }

    /** The import dialog returns the sheet's cells ("entity#row#field" to text); the imported declaration opens read-only. */
    @Override
    @SuppressWarnings("unchecked")
    public void closedCallBack(ClosedCallBackEvent e) {
        if (!IMPORT.equals(e.getActionId()) || !(e.getReturnData() instanceof Map)) {
            return;
        }
        try {
            Long sbbid = DeclareExcelImporter.importDeclare(getTemplateType(), (Map<String, String>) e.getReturnData());
            getView().showSuccessNotification(ResManager.loadKDString("导入成功。", "AbstractDeclareReportPlugin_5", "taxc-bdtaxr"));
            openDeclaration(sbbid);
        } catch (KDBizException ex) {
            getView().showErrorNotification(ex.getMessage());
        }
    }
}
