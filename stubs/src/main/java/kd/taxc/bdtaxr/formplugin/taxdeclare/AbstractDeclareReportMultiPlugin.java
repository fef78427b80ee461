// Replacement for the sibling tax module's multi-sheet declaration form base: the declaration of a period, its hooks and operations.
package kd.taxc.bdtaxr.formplugin.taxdeclare;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.business.serviceImpl.taxdeclare.DeclareTemplateServiceImpl;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.refactor.template.DeclareSheetEngine;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * The declaration of one template type for an org and a period, in the header table of its model. The subclass
 * sets the form up and calls afterCreateNewData last: custom params go through paraCustomParams and initPeriod, the
 * period comes from the cache (or the custom params skssqq/skssqz of a form opened from history, read-only when
 * "readonly"), and loadData opens it. Page cache: orgid, skssqq, skssqz, billno, sbbid, needMsg, operation.
 * Toolbar "toolbarap": its items run the operation of the same key (edit, save, cancel, submit, audit, recalc).
 */
public abstract class AbstractDeclareReportMultiPlugin extends AbstractFormPlugin {

    protected abstract String getModelNumber();

    public abstract String getTemplateType();

    public abstract String getTaxType();

    /** The tax periods the declaration may cover. */
    protected String[] getTaxLimits() {
        return new String[]{"month", "season", "halfyear", "year"};
    }

    protected boolean isDefaultOrg() {
        return true;
    }

    protected boolean viewDialog() {
        return true;
    }

    /** The subclass's own initialisation after the data is loaded. */
    public void init() {
    }

    /** Sets up the period of a new form; subclasses choose it. */
    public void initPeriod(IDataModel model, IPageCache pageCache, String orgId, Map<String, Object> customParams) {
    }

    /** A client callback of the declaration sheet. */
    public void clientCallBackMethod(Map<String, String> dataMap, String sheetid) {
    }

    protected Map<String, String> getBizParams() {
        return new HashMap<>();
    }

    /** Fills the request of the declaration; the returned one is used. */
    protected DeclareRequestModel setRequestModel(DeclareRequestModel requestModel) {
        return requestModel;
    }

    protected Long getCustomOrg(Map<String, Object> customParams) {
        Object org = customParams.get("orgid");
        return org == null ? RequestContext.get().getOrgId() : Long.valueOf(org.toString());
    }

    protected Map<String, Object> paraCustomParams(Map<String, Object> customParams) {
        return customParams;
    }

    /** A filter added to the lookups of the declaration header, or null. */
    protected QFilter getDeclareMainQueryParams() {
        return null;
    }

    /** The key of the declaration on the page: org, period and template. */
    protected String getUniKey() {
        IPageCache cache = getPageCache();
        return String.format("%s_%s_%s_%s", cache.get("orgid"), cache.get("skssqq"), cache.get("skssqz"), getTemplateType());
    }

    /** Whether the period is one of the tax periods (getTaxLimits); says so when needMsg and it is not. */
    protected Boolean isValidDates(Date startDate, Date endDate, Boolean needMsg) {
        boolean valid = startDate != null && endDate != null
                && Arrays.asList(getTaxLimits()).contains(DateUtils.getTaxLimit(startDate, endDate));
        if (!valid && Boolean.TRUE.equals(needMsg)) {
            getView().showTipNotification(ResManager.loadKDString("所属期不是有效的纳税期限。", "AbstractDeclareReportMultiPlugin_0", "taxc-bdtaxr"));
        }
        return valid;
    }

    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = paraCustomParams(getView().getFormShowParameter().getCustomParams());
        IPageCache cache = getPageCache();
        initPeriod(getModel(), cache, cache.get("orgid"), customParams);
        if (cache.get("skssqq") == null && customParams.get("skssqq") != null) {
            cache.put("skssqq", customParams.get("skssqq").toString());
            cache.put("skssqz", String.valueOf(customParams.get("skssqz")));
        }
        if (StringUtil.isBlank(cache.get("skssqq")) || StringUtil.isBlank(cache.get("skssqz"))) {
            return;
        }
        loadData(DateUtils.stringToDate(cache.get("skssqq")), DateUtils.stringToDate(cache.get("skssqz")), Boolean.TRUE, false);
        if (Boolean.TRUE.equals(customParams.get("readonly"))) {
            cache.put("operation", "read");
            getView().setEnable(Boolean.FALSE, "org", "taxoffice", "declaredate");
        }
        init();
    }

    /**
     * Opens the org's declaration of the period: the stored one, else a new one, which is generated with its rows
     * (as is the stored one when refresh).
     */
    public void loadData(Date start, Date end, Boolean needMsg, boolean refresh) {
        IPageCache cache = getPageCache();
        cache.put("needMsg", String.valueOf(needMsg));
        if (!Boolean.TRUE.equals(isValidDates(start, end, needMsg)) || StringUtil.isBlank(cache.get("orgid"))) {
            return;
        }
        String mainTable = MultiTableEnum.getMultiTableByModelNumber(getModelNumber()).getDeclareMainTable();
        DynamicObject header = YbnsrService.queryMultiDeclareMain(mainTable, Long.parseLong(cache.get("orgid")),
                getTemplateType(), DateUtils.format(start), DateUtils.format(end), getDeclareMainQueryParams());
        DeclareRequestModel requestModel = new DeclareRequestModel();
        requestModel.setId(header != null ? header.getLong("id") : DeclareServiceHelper.generateSBBId(mainTable));
        requestModel.setBillNo(header != null ? header.getString("billno") : cache.get("billno"));
        requestModel.setTemplateType(getTemplateType());
        requestModel.setOrgId(Long.valueOf(cache.get("orgid")));
        requestModel.setSkssqq(DateUtils.format(start));
        requestModel.setSkssqz(DateUtils.format(end));
        requestModel.setTemplateId(new DeclareTemplateServiceImpl().getTemplateId(getTemplateType(), cache.get("orgid"), start, end));
        requestModel.setRefresh(refresh || header == null);
        requestModel = setRequestModel(requestModel);
        cache.put("sbbid", String.valueOf(requestModel.getId()));
        cache.put("operation", "edit");
        if (requestModel.getRefresh()) {
            String error = DeclareSheetEngine.generate(requestModel);
            if (error != null) {
                getView().showErrorNotification(error);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        getView().invokeOperation(evt.getItemKey());
    }

    /** edit/cancel switch the page mode, recalc fetches the rows anew, save/submit/audit set the declaration's status. */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        if (args.getOperationResult() != null && !args.getOperationResult().isSuccess()) {
            return;
        }
        IPageCache cache = getPageCache();
        switch (args.getOperateKey()) {
            case "edit":
                cache.put("operation", "edit");
                break;
            case "cancel":
                cache.put("operation", "read");
                break;
            case "recalc":
                loadData(DateUtils.stringToDate(cache.get("skssqq")), DateUtils.stringToDate(cache.get("skssqz")), Boolean.FALSE, true);
                break;
            case "save":
                setStatus("A", ResManager.loadKDString("保存成功。", "AbstractDeclareReportMultiPlugin_1", "taxc-bdtaxr"));
                break;
            case "submit":
                setStatus("B", ResManager.loadKDString("提交成功。", "AbstractDeclareReportMultiPlugin_2", "taxc-bdtaxr"));
                break;
            case "audit":
                setStatus("C", ResManager.loadKDString("审核成功。", "AbstractDeclareReportMultiPlugin_3", "taxc-bdtaxr"));
                break;
            default:
                break;
        }
    }

    private void setStatus(String billstatus, String message) {
        String sbbid = getPageCache().get("sbbid");
        String mainTable = MultiTableEnum.getMultiTableByModelNumber(getModelNumber()).getDeclareMainTable();
        DynamicObject header = StringUtil.isBlank(sbbid) ? null : BusinessDataServiceHelper.loadSingle(Long.valueOf(sbbid), mainTable);
        if (header == null) {
            return;
        }
        header.set("billstatus", billstatus);
        header.set("modifytime", new Date());
        header.set("modifier", RequestContext.get().getCurrUserId());
        SaveServiceHelper.save(new DynamicObject[]{header});
        getPageCache().put("operation", "read");
        getView().showSuccessNotification(message);
    }
}
