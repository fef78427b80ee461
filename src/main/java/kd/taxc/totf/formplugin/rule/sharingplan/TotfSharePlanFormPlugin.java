/*
 * Runs the tax share-plan page: a list of plans ("planentity") with the shared rules
 * ("ruleentity") and target organizations ("orgentity") of the selected plan. Plans are loaded
 * only for create orgs the current user holds permission on, and a new plan gets a default create
 * org. The rule picker is narrowed to public, enabled rules of that org. A save must pass checks
 * for a unique name per create org, a usable tax org and non-empty entries, while closing or
 * switching plans compares the form with the stored plan. The page-cache flag under CREATEPLAN_KEY
 * decides whether a createorg change asks to clear the entries; it is set to "false" around
 * programmatic createorg changes so they raise no such prompt.
 */
package kd.taxc.totf.formplugin.rule.sharingplan;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bos.perm.PermDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.formplugin.shareplan.AbstractSharePlanFormPlugin;
import kd.taxc.totf.common.enums.RuleTypeEnum;

import org.apache.commons.collections.CollectionUtils;

/**
 * Implements Consumer of BeforeF7ViewDetailEvent so that accept can serve as the rule field's
 * view-detail listener; the same instance is also registered as the createorg F7 select listener.
 */
public class TotfSharePlanFormPlugin extends AbstractSharePlanFormPlugin implements Consumer<BeforeF7ViewDetailEvent> {

    /**
     * 标记是否可以创建新方案
     */
    private static final String CREATEPLAN_KEY = "createplan";

    /**
     * Platform line separator, used by checkChangeData to join several change messages into one
     * text.
     */
    private String SEPARATOR = System.getProperty("line.separator");

    @Override
    protected void initData() {
        super.initData();
        // Maps the plan's createorg field to the list column carcreateorg. When a plan switch is
        // confirmed, confirmCallBack copies every planFieldMap entry from the stored plan into the
        // list row, and beforeSavePlan reads carcreateorg to build its uniqueness key.
        planFieldMap.put("createorg", "carcreateorg");
    }

    @Override
    protected void planAdd(AfterDoOperationEventArgs args) {
        // Keeps propertyChanged from asking to clear entries when createorg is set while the plan
        // is being added. The flag is turned on only afterwards, so later user edits of createorg
        // on this plan do prompt.
        getPageCache().put(CREATEPLAN_KEY, "false");
        super.planAdd(args);
        getPageCache().put(CREATEPLAN_KEY, "true");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit rule = (BasedataEdit) getView().getControl("rule");
        BasedataEdit createorg = (BasedataEdit) getView().getControl("createorg");
        // Opening a rule's detail goes through accept, which opens the form that matches the
        // rule's group in place of the default view.
        rule.addBeforeF7ViewDetailListener(this::accept);
        createorg.addBeforeF7SelectListener(this);
    }

    /**
     * Loads full plan objects whose createorg is one of the orgs the user has permission on.
     * Matching ids are queried first and then loaded in one batch by entity type. If the
     * permission lookup fails or returns null, orgIds stays an empty list. checkChangeData uses
     * the result as the stored state that the form is compared with.
     */
    protected DynamicObject[] loadPlanDatas() {
        List<Long> orgIds = new ArrayList<>(10);
        TaxResult<List<Long>> result = PermDataServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId(), "40");
        if (result != null && result.isSuccess()) {
            orgIds = result.getData();
        }
        QFilter[] filters = new QFilter[]{new QFilter("createorg", "in", orgIds)};
        return BusinessDataServiceHelper.load(
                QueryServiceHelper.query(getSharePlanEntityName(), "id", filters)
                        .stream().map(s -> s.getLong("id")).toArray(),
                EntityMetadataCache.getDataEntityType(getSharePlanEntityName()));
    }

    /**
     * Returns null for ids of zero or below, which marks a plan row that was never saved;
     * confirmCallBack relies on this to drop such a row instead of reloading it.
     */
    protected DynamicObject loadPlanData(Long id) {
        return id > 0 ? BusinessDataServiceHelper.loadSingle(id, getSharePlanEntityName()) : null;
    }

    protected String getSharePlanEntityName() {
        return "totf_shareplan";
    }

    /**
     * After the base class adds the row, sets createorg to the tax org of the first tax-main
     * record found for the user's permitted orgs. When the user has no permitted orgs, or none of
     * them matches a record, createorg is set to null.
     */
    @Override
    protected void createNewPlan(int selectRow) {
        super.createNewPlan(selectRow);
        Long createOrg = null;
        //优先取当前用户所在有权限的税务组织
        TaxResult<List<Long>> result = PermDataServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId(), "40");
        if (null != result && result.getData().size() > 0) {
            TaxResult<List<DynamicObject>> orgIdList = TaxcMainDataServiceHelper.queryTaxcMainByOrgIds(result.getData());
            if (orgIdList.isSuccess() && orgIdList.getData().size() > 0) {
                createOrg = orgIdList.getData().get(0).getLong("taxorg.id");
            }
        }
        getModel().setValue("createorg", createOrg);
    }

    /**
     * Narrows the rule picker to the current create org; with no create org the picker is
     * cancelled and an error is shown. Rules already used in entry rows that have a pk value and a
     * rule are excluded. Only public, enabled rules under the fixed rule-group parent are listed,
     * and the group tree is limited to long numbers starting with the given prefix.
     */
    protected void setRuleFilter(BeforeF7SelectEvent event) {
        DynamicObject org = (DynamicObject) getModel().getValue("createorg");
        if (org == null) {
            getView().showErrorNotification(ResManager.loadKDString("请先选择创建组织。", "TotfSharePlanFormPlugin_1", "taxc-totf", new Object[0]));
            event.setCancel(true);
            return;
        }
        // 适用组织不包含本组织的不可选
        DynamicObjectCollection rules = getModel().getEntryEntity("ruleentity");
        List<Long> ruleIds = rules.stream().filter(o -> o.getPkValue() != null && o.getDynamicObject("rule") != null).map(v -> v.getLong("rule.id")).collect(Collectors.toList());
        QFilter ruleIdsFilter = new QFilter("id", "not in", ruleIds);
        QFilter orgFilter = new QFilter("org", "=", org.getLong("id"));
        QFilter ruletypeFilter = new QFilter("ruletype", "=", "public");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        //只展示指定规则组下的共享规则
        QFilter groupIdFilter = new QFilter("group.parent", "=", 2015937644915316736L);
        event.getCustomQFilters().add(orgFilter);
        event.getCustomQFilters().add(ruletypeFilter);
        event.getCustomQFilters().add(ruleIdsFilter);
        event.getCustomQFilters().add(enableFilter);
        event.getCustomQFilters().add(groupIdFilter);

        //规则分组筛选类型
        QFilter longNumberfilter = new QFilter("longnumber", "like", "tysbtzgzpz%");
        ((ListShowParameter) event.getFormShowParameter()).getTreeFilterParameter().setQFilters(Lists.newArrayList(longNumberfilter));
        //是否显示已审核。false:只显示未审核的视图；true:显示所有视图；
        ((ListShowParameter) event.getFormShowParameter()).setShowApproved(false);
    }

    /**
     * Locks createorg once the row at startRowIndex belongs to a stored plan (id not 0) and
     * unlocks it for an unsaved one. An index of -1 is read as the first row; for example, -1
     * reads row 0, and if its id is 0 createorg becomes editable.
     */
    protected void afterRestPlanName(Integer startRowIndex) {
        if (-1 == startRowIndex) {
            startRowIndex = 0;
        }
        DynamicObject[] planentities = getModel().getEntryEntity("planentity", startRowIndex, startRowIndex + 1);
        if (planentities != null && planentities.length > 0) {
            if (planentities[0].getLong("id") == 0) {
                getView().setEnable(true, "createorg");
            } else {
                getView().setEnable(false, "createorg");
            }
        }
    }

    /**
     * On save, runs the checks in order and stops at the first failure: name uniqueness, a usable
     * tax-main create org, at least one filled org row, then at least one filled rule row. A
     * failed check cancels the operation and returns before super.beforeDoOperation runs.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        if (StringUtil.equalsIgnoreCase(operateKey, "save")) {
            if (!beforeSavePlan()) {
                args.setCancel(true);
                return;
            }
            DynamicObject createorg = (DynamicObject) getModel().getValue("createorg");
            if (createorg != null) {
                // A false result cancels the save with an error; a null createorg skips this check
                // entirely.
                if (!TaxcMainDataServiceHelper.isTaxcMainByOrgId(createorg.getLong("id")).getData()) {
                    getView().showErrorNotification(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "TotfSharePlanFormPlugin_26", "taxc-totf", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
            // Name of the selected plan row, used only to fill the error messages below.
            String planName = getModel().getEntryEntity("planentity").get(getSelectRows()).getString("carname");
            DynamicObjectCollection orgentity = getModel().getEntryEntity("orgentity");
            List<DynamicObject> orgRows = orgentity.stream()
                    .filter(o2 -> null != o2.getDynamicObject("org"))
                    .collect(Collectors.toList());
            if (orgRows.isEmpty()) {
                String errMsg = String.format(ResManager.loadKDString("方案（%s）配置有误，被共享组织为空，请至少选择一个被共享组织。", "TotfSharePlanFormPlugin_4", "taxc-totf", new Object[0]), planName);
                getView().showErrorNotification(errMsg);
                args.setCancel(true);
                return;
            }
            DynamicObjectCollection ruleentity = getModel().getEntryEntity("ruleentity");
            List<DynamicObject> ruleRows = ruleentity.stream()
                    .filter(o2 -> null != o2.getDynamicObject("rule"))
                    .collect(Collectors.toList());
            if (ruleRows.isEmpty()) {
                String errMsg = String.format(ResManager.loadKDString("方案（%s）配置有误，共享规则为空，请至少选择一条共享规则。", "TotfSharePlanFormPlugin_5", "taxc-totf", new Object[0]), planName);
                getView().showErrorNotification(errMsg);
                args.setCancel(true);
                return;
            }
        }
        // Deleting an org row is always cancelled here and replaced by a confirmation that names
        // the first selected org and the plan. Its callback id "orgDeleteConform" matches neither
        // branch in confirmCallBack, so the answer is passed to the base class.
        if (args.getSource() instanceof DeleteEntry) {
            DeleteEntry deleteEntry = (DeleteEntry) args.getSource();
            if ("deleteorg".equals(deleteEntry.getOperateKey())) {
                args.setCancel(true);
                EntryGrid orgGrid = (EntryGrid) getControl("orgentity");
                String orgName = getModel().getEntryRowEntity("orgentity", orgGrid.getSelectRows()[0]).getString("org.name");
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("orgDeleteConform", this);
                Map<Integer, String> btnNameMaps = new HashMap<>();
                btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "TotfSharePlanFormPlugin_6", "taxc-totf", new Object[0]));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确定", "TotfSharePlanFormPlugin_7", "taxc-totf", new Object[0]));
                String msg = String.format(ResManager.loadKDString("是否将“%1$s”从“%2$s”方案的共享范围中剔除？", "TotfSharePlanFormPlugin_8", "taxc-totf", new Object[0]), orgName, getModel().getValue("planname"));
                getView().showConfirm(msg, "",  MessageBoxOptions.OKCancel, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
            }
        }
        super.beforeDoOperation(args);
    }

    /**
     * A plan is unique by name and create org together. The same name under different create orgs
     * is allowed. Rows without a carcreateorg count as one create org.
     */
    protected boolean beforeSavePlan() {
        DynamicObjectCollection planentityCollection = getModel().getEntryEntity("planentity");
        int planCount = planentityCollection.getRowCount();
        // An empty plan list blocks the save with an error instead of passing.
        if (planCount == 0) {
            getView().showErrorNotification(ResManager.loadKDString("当前数据为空。", "TotfSharePlanFormPlugin_22", "taxc-totf", new Object[0]));
            return false;
        }
        Set<String> planKeys = new HashSet<>(planentityCollection.size());
        for (int row = 0; row < planentityCollection.size(); row++) {
            String planName = planentityCollection.get(row).getString("carname");
            DynamicObject carCreateOrg = planentityCollection.get(row).getDynamicObject("carcreateorg");
            String planCreateOrg = carCreateOrg == null ? "" : carCreateOrg.getString("id");
            // The key is the name followed by the create-org id. For example, "Tax" with org 100
            // gives "Tax100", and "Tax" with no org gives "Tax". The first row whose key is
            // already in the set fails the save.
            String uniqueFields = planName + planCreateOrg;
            if (planKeys.contains(uniqueFields)) {
                String errMsg = String.format(ResManager.loadKDString("方案名称（%s）重复，请设置不同的方案名称。", "TotfSharePlanFormPlugin_21", "taxc-totf", new Object[0]), planName);
                getView().showErrorNotification(errMsg);
                return false;
            }
            planKeys.add(uniqueFields);
        }
        return true;
    }

    /**
     * Stops the close button when checkChangeData reports changes, and asks whether to leave
     * without saving, with the change text shown as detail. The "bar_close" callback falls through
     * to the base-class confirmCallBack. When there are no changes, the close goes ahead
     * untouched.
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        if (StringUtil.equalsIgnoreCase(evt.getItemKey(), "bar_close")) {
            String resultMsg = checkChangeData();
            if (StringUtil.isNotBlank(resultMsg)) {
                evt.setCancel(true);
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("bar_close", this);
                Map<Integer, String> btnNameMaps = new HashMap<>(2);
                btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("返回编辑", "TotfSharePlanFormPlugin_11", "taxc-totf", new Object[0]));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "TotfSharePlanFormPlugin_12", "taxc-totf", new Object[0]));
                MessageBoxOptions options = MessageBoxOptions.YesNo;
                String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。", "TotfSharePlanFormPlugin_13", "taxc-totf", new Object[0]);
                getView().showConfirm(msg, resultMsg, options, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
            }
        }
    }

    /**
     * Writes an operation log after a plan is deleted or saved, if it has a createorg. Number,
     * name and org are read from the model before the base class handles the operation. After a
     * delete or a successful save the createplan flag turns "false", so later createorg edits do
     * not prompt until planAdd or a declined createorg change turns it back on.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        String userName =  RequestContext.get().getUserName();
        Object number = getModel().getValue("number");
        DynamicObject createorg = (DynamicObject) getModel().getValue("createorg");
        OrmLocaleValue name = (OrmLocaleValue) getModel().getValue("name");
        if(StringUtil.equalsIgnoreCase(operateKey, "plandel")){
            getPageCache().put(CREATEPLAN_KEY, "false");
            if(getModel().getValue("createorg")!=null){
                String msg = String.format(ResManager.loadKDString("用户 %1$s 删除了编码为 %2$s 创建组织为 %3$s 的 %4$s 共享方案",
                        "TotfSharePlanFormPlugin_9", "taxc-totf", new Object[0]),
                        userName, number, createorg.getString("name"),name.getLocaleValue());
                OperatorDialogUtils.operateDialog("qtsf_fsstysbb", getView().getFormShowParameter().getFormId(),ResManager.loadKDString("删除方案", "TotfSharePlanFormPlugin_24", "taxc-totf", new Object[0]), msg);
            }
        }
        if (StringUtil.equalsIgnoreCase(operateKey, "save")) {
            OperationResult result = args.getOperationResult();
            if (result.isSuccess()) {
                getPageCache().put(CREATEPLAN_KEY, "false");
            }
            if(result.isSuccess() && getModel().getValue("createorg")!=null){
                String msg = String.format(ResManager.loadKDString("用户 %1$s 编辑保存了编码为 %2$s 创建组织为 %3$s 的 %4$s 共享方案",
                        "TotfSharePlanFormPlugin_10", "taxc-totf", new Object[0]),
                        userName,number,createorg.getString("name"),name.getLocaleValue());
                OperatorDialogUtils.operateDialog("qtsf_fsstysbb", getView().getFormShowParameter().getFormId(),ResManager.loadKDString("保存", "TotfSharePlanFormPlugin_25", "taxc-totf", new Object[0]),msg);
            }
        }
        super.afterDoOperation(args);
    }

    /**
     * For createorg, Yes clears both entries and runs ruleadd and orgadd. No restores the id that
     * propertyChanged saved in "olddata", with the flag off so the restore does not prompt again.
     * For cardSwitch, the plan being left is either reverted or dropped. Every other callback goes
     * to the base class.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String fieldKey = messageBoxClosedEvent.getCallBackId();
        if (StringUtil.equalsIgnoreCase(fieldKey, "createorg")) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                //清除分录规则
                getModel().deleteEntryData("ruleentity");
                getModel().deleteEntryData("orgentity");
                getView().invokeOperation("ruleadd");
                getView().invokeOperation("orgadd");
                DynamicObject createorg = (DynamicObject) getModel().getValue("createorg");
                if (null == createorg) {
                    // Returning here skips the base-class call at the end. When a create org is
                    // set, execution continues, and the base class also receives the createorg
                    // answer.
                    return;
                }
            } else {
                //放弃更改，恢复原来的值
                getPageCache().put(CREATEPLAN_KEY, "false");
                getModel().setValue("createorg", getPageCache().get("olddata"));
                getPageCache().put(CREATEPLAN_KEY, "true");
            }
        }
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult()) && StringUtil.equalsIgnoreCase(fieldKey, "cardSwitch")) {
            // 方案切换确认后，将可标记参数设为false
            getPageCache().put(CREATEPLAN_KEY, "false");
        }
        if (StringUtil.equalsIgnoreCase(fieldKey, "cardSwitch")) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                // "oldRow" and "newRow" in the page cache hold the plan row being left and the row
                // chosen; both are parsed as integers here.
                String oldRow = getPageCache().get("oldRow");
                DynamicObjectCollection collection = getModel().getEntryEntity("planentity");
                DynamicObject oldObject = collection.get(Integer.parseInt(oldRow));
                // Reverts the plan being left: it is reloaded from storage, and its list row and
                // entries are rebuilt from the stored values, discarding unsaved edits. Disabled
                // rules are left out of the rebuilt rule entry.
                DynamicObject planRow = loadPlanData(oldObject.getLong("id"));
                if (null != planRow) {
                    List<String> ruleList = planRow.getDynamicObjectCollection("ruleentity")
                            .stream()
                            .filter(r -> (null != r.getDynamicObject("rule") && "1".equals(r.getString("rule.enable"))))
                            .map(o -> o.getString("rule.id"))
                            .collect(Collectors.toList());
                    List<String> orgList = planRow.getDynamicObjectCollection("orgentity")
                            .stream()
                            .map(o -> o.getString("org.id"))
                            .collect(Collectors.toList());
                    // Stores the serialized stored plan in the row's olddata field, then copies
                    // the mapped plan fields (createorg into carcreateorg among them) so the list
                    // row shows the stored values again.
                    oldObject.set("olddata", DynamicObjectSerializeUtil.serialize(new Object[]{planRow},
                            EntityMetadataCache.getDataEntityType(getSharePlanEntityName())));
                    for (Map.Entry<String, String> entry : planFieldMap.entrySet()) {
                        oldObject.set(entry.getValue(), planRow.get(entry.getKey()));
                    }
                    // Makes the plan being left current again before its rule and org entries are
                    // cleared and refilled from the stored id lists; each id string is turned back
                    // into a Long for setValue.
                    getModel().setEntryCurrentRowIndex("planentity", Integer.parseInt(oldRow));
                    //清除分录规则
                    getModel().deleteEntryData("ruleentity");
                    ruleList.stream().forEach(o -> {
                        int subRowIndex = getModel().createNewEntryRow("ruleentity");
                        getModel().setValue("rule", Long.valueOf(o), subRowIndex);
                    });
                    //清除分录组织
                    getModel().deleteEntryData("orgentity");
                    orgList.stream().forEach(o -> {
                        int subRowIndex = getModel().createNewEntryRow("orgentity");
                        getModel().setValue("org", Long.valueOf(o), subRowIndex);
                    });
                    getView().updateView("planentity");
                } else {
                    // 如果该记录为新建未保存，返回编辑时删除当前数据
                    getModel().deleteEntryRow("planentity", Integer.parseInt(oldRow));
                    // A row below the deleted one has moved up by one.
                    int newRow = Integer.parseInt(getPageCache().get("newRow"));
                    // For example, with oldRow 1 and newRow 3, deleting row 1 moves the chosen
                    // plan to row 2, while newRow 0 stays 0.
                    getPageCache().put("newRow", String.valueOf(newRow > Integer.parseInt(oldRow) ? newRow - 1 : newRow));
                }
                selectListRow(Integer.parseInt(getPageCache().get("newRow")));
            } else {
                // Answering No keeps the user on the plan they were editing.
                selectListRow(Integer.parseInt(getPageCache().get("oldRow")));
            }
        } else {
            super.confirmCallBack(messageBoxClosedEvent);
        }
    }

    /**
     * Reacts only to createorg, and only while the flag is "true", which planAdd sets after adding
     * and the No branch of confirmCallBack sets after restoring. The old value's id, or "" when
     * there was none, goes to "olddata" so a No answer can restore it. Then the clear-entries
     * confirmation is shown with callback id "createorg".
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if ("createorg".equals(key)) {
            String createplan = getPageCache().get(CREATEPLAN_KEY);
            if ("true".equals(createplan)) {
                Object oldValue = e.getChangeSet()[0].getOldValue();
                if (null == oldValue) {
                    getPageCache().put("olddata", "");
                } else {
                    getPageCache().put("olddata", "taxpayertype".equals(key) ? oldValue.toString() : ((DynamicObject) oldValue).getString("id"));
                }
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(key, this);
                showConfirmCallBack(confirmCallBacks);
            }
        }
    }

    /**
     * Opens a rule in its own bill form. The rule's group is read from totf_all_rule_config,
     * RuleTypeEnum maps that group to an entry whose getEntry gives the form id, and the form
     * opens in view status in a new main tab. The default detail view is cancelled first, so only
     * this form opens.
     */
    @Override
    public void accept(BeforeF7ViewDetailEvent beforeF7ViewDetailEvent) {
        //阻止系统默认打开
        beforeF7ViewDetailEvent.setCancel(true);
        Object pkId = beforeF7ViewDetailEvent.getPkId();

        DynamicObject ruleObject = QueryServiceHelper.queryOne("totf_all_rule_config", "group", new QFilter[]{new QFilter("id", "=", pkId)});
        String formId = RuleTypeEnum.getStrategyByGroupId(ruleObject.getLong("group")).getEntry();
        BillShowParameter showParameter = new BillShowParameter();
        //设置要创建的form表单id
        showParameter.setFormId(formId);
        showParameter.setPkId(pkId);
        //以下为在客户端打开表单所必须的属性设置
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        //展示出来
        getView().showForm(showParameter);
    }

    /**
     * Builds the text that beforeItemClick shows before closing, where an empty string means there
     * is nothing to warn about; with no plan rows it returns "". When the model has no saved id,
     * the text reports that new plans are unsaved. Otherwise the selected plan is looked up among
     * the stored plans from loadPlanDatas. If it is missing there, it is reported as an unsaved
     * new plan; if found, the label of each differing field is listed.
     */
    private String checkChangeData() {
        DynamicObjectCollection planCollection = getModel().getEntryEntity("planentity");
        if (planCollection.isEmpty()) {
            return "";
        }
        DynamicObject newPlan = getPlanObject(planCollection.get(getSelectRows()));
        StringBuilder msg = new StringBuilder();
        Long planId = (Long) getModel().getValue("id");
        if (planId != null && planId != 0) {
            DynamicObject[] planObject = loadPlanDatas();
            // 以方案id为key,存储旧方案信息(方便比对)
            Map<String, DynamicObject> oldPlanMap = Arrays.stream(planObject).collect(Collectors.toMap(a -> a.getString("id"), b -> b));
            // 变更字段
            StringBuilder words = new StringBuilder();
            String newName = newPlan.getLocaleString("name").toString();
            String id = newPlan.getString("id");
            if (!oldPlanMap.containsKey(id)) {
                String name = String.format(ResManager.loadKDString("共享方案（%s）为新增方案还未保存。", "TotfSharePlanFormPlugin_15", "taxc-totf", new Object[0]), newName);
                if (StringUtil.isBlank(msg)) {
                    msg.append(name);
                } else {
                    msg.append(SEPARATOR).append(name);
                }
            } else {
                DynamicObject oldPlan = oldPlanMap.get(id);
                // Stored enabled rule ids and stored org ids form the baseline. Only enabled rules
                // are counted on both sides, so a disabled rule never shows up as a change.
                List<String> ruleEntityList = oldPlan.getDynamicObjectCollection("ruleentity")
                        .stream()
                        .filter(r -> (null != r.getDynamicObject("rule") && "1".equals(r.getString("rule.enable"))))
                        .map(o -> o.getString("rule.id"))
                        .collect(Collectors.toList());
                List<String> orgEntityList = oldPlan.getDynamicObjectCollection("orgentity")
                        .stream()
                        .map(o -> o.getString("org_id"))
                        .collect(Collectors.toList());

                String oldName = oldPlan.getString("name");
                //新数据多条规则和多条组织
                List<String> ruleList = new ArrayList<>();
                List<String> orgList = new ArrayList<>();
                DynamicObjectCollection ruleCol = newPlan.getDynamicObjectCollection("ruleentity");
                ruleCol.stream().filter(r -> (null != r.getDynamicObject("rule") && "1".equals(r.getString("rule.enable")))).forEach(ruleRow -> ruleList.add(ruleRow.getString("rule.id")));

                DynamicObjectCollection orgCol = newPlan.getDynamicObjectCollection("orgentity");
                orgCol.stream().filter(r -> (null != r.getDynamicObject("org")))
                        .forEach(orgRow -> orgList.add(orgRow.getDynamicObject("org").getString("id")));

                if (!newName.equals(oldName)) {
                    String name = ResManager.loadKDString("方案名称", "TotfSharePlanFormPlugin_16", "taxc-totf", new Object[0]);
                    words.append(name).append(",");
                }

                // Automatic sharing is compared only when both the stored and the current object
                // carry the autoshar property.
                if (oldPlan.containsProperty("autoshar") && newPlan.containsProperty("autoshar")) {
                    // 自动共享
                    String newAutoshar = newPlan.getString("autoshar");
                    String oldAutoshar = oldPlan.getString("autoshar");
                    if (!newAutoshar.equals(oldAutoshar)) {
                        String name = ResManager.loadKDString("自动共享", "TotfSharePlanFormPlugin_17", "taxc-totf", new Object[0]);
                        words.append(name).append(",");
                    }
                }

                // isEqualCollection ignores order but counts repeats: [1,2] against [2,1] is
                // unchanged, while [1,2] against [1,2,2] is a change.
                if (!CollectionUtils.isEqualCollection(ruleList, ruleEntityList)) {
                    String name = ResManager.loadKDString("共享规则卡片", "TotfSharePlanFormPlugin_18", "taxc-totf", new Object[0]);
                    words.append(name).append(",");
                }

                if (!CollectionUtils.isEqualCollection(orgList, orgEntityList)) {
                    String name = ResManager.loadKDString("被共享范围", "TotfSharePlanFormPlugin_19", "taxc-totf", new Object[0]);
                    words.append(name).append(",");
                }
                String name = String.format(ResManager.loadKDString("共享方案（%s）变更字段：", "TotfSharePlanFormPlugin_20", "taxc-totf", new Object[0]), newName);
                if (StringUtil.isNotBlank(words)) {
                    // Drops the trailing comma, so labels collected as "A,B," become "A,B"; this
                    // runs only when at least one field differs.
                    words.deleteCharAt(words.lastIndexOf(","));
                    if (StringUtil.isBlank(msg)) {
                        msg.append(name).append(words);
                    } else {
                        msg.append(SEPARATOR).append(name).append(words);
                    }
                }
            }
        } else {
            String name = ResManager.loadKDString("新增共享方案均未保存。", "TotfSharePlanFormPlugin_14", "taxc-totf", new Object[0]);
            msg.append(name);
        }
        return msg.toString();
    }

    /**
     * 控制组织切换
     */
    private void showConfirmCallBack(ConfirmCallBackListener confirmCallBacks) {
        // Asks before a createorg change clears the entries, but only when at least one rule row
        // or org row is filled. With both entries blank it returns without a dialog; the new
        // createorg stays, no callback arrives and nothing is cleared.
        DynamicObjectCollection ruleEntity = getModel().getEntryEntity("ruleentity");
        long ruleCount = ruleEntity.stream()
                .filter(r -> (null != r.getDynamicObject("rule")))
                .count();
        DynamicObjectCollection orgEntity = getModel().getEntryEntity("orgentity");
        long orgCount = orgEntity.stream()
                .filter(r -> (null != r.getDynamicObject("org")))
                .count();
        if (ruleCount == 0 && orgCount == 0) {
            return;
        }
        Map<Integer, String> btnNameMaps = new HashMap<>(2);
        btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("返回编辑", "TotfSharePlanFormPlugin_2", "taxc-totf", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "TotfSharePlanFormPlugin_3", "taxc-totf", new Object[0]));

        MessageBoxOptions options = MessageBoxOptions.YesNo;
        // The message is filled with the "create org" label, and the two buttons are relabelled as
        // return-to-edit (No) and confirm (Yes).
        String msg = String.format(ResManager.loadKDString("修改“%s”将清空共享规则及共享项目，\r\n您确定要修改吗？", "TotfSharePlanFormPlugin_23", "taxc-totf", new Object[0]), ResManager.loadKDString("创建组织", "TotfSharePlanFormPlugin_27", "taxc-totf", new Object[0]));
        getView().showConfirm(msg, "", options, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
    }
}
