/*
 * Drives the edit form for one organization's sharing plans, where each card in the planentity
 * card entry holds its own shared-with organizations (orgentity) and rule references (ruleentity).
 * When the form opens or its org changes, the code looks up the plan bill for that org and share
 * type, then reloads the form through showBill and the refresh operation, carrying orgid,
 * shareMeType and an initialized flag in the show parameters. The header fields planname and
 * autoshar mirror the selected card. resetPlanName copies them in, and propertyChanged copies them
 * back unless the page cache flag "refresh" is "true"; beforeDoOperation sets that flag and
 * afterDoOperation clears it around a refresh. The organization and rule pickers return through
 * closedCallBack, which rebuilds the selected plan's sub-entries, and saving is refused until
 * every plan has a unique name, at least one org and at least one rule.
 */
package kd.taxc.totf.formplugin.rule.sharingplan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.Refresh;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.totf.common.enums.TotfRuleQueryEnum;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Listens for card selection on planentity and for tab switches on the tab container; both
 * listeners are added in initialize.
 */
public class SharingPlanEdit extends AbstractBillPlugIn implements SelectRowsEventListener, TabSelectListener {
    /**
     * Key of the tab container; each tab in it is keyed by a TotfRuleQueryEnum name followed by
     * TAB.
     */
    private static final String TABAP = "tabap";
    /**
     * Custom parameter key under which the current tab key is handed to the rule picker.
     */
    private static final String CURRENT_TAB = "current_tab";
    private static final String ORG = "org";
    /**
     * Suffix joined to an enum name to form a tab key, e.g. enum name "x" gives tab key "xtab".
     */
    private static final String TAB = "tab";
    private static final String WATER_FUND_NOTAX = "sljjbhssr";


    @Override
    public void initialize() {
        // Registers this plugin for card selection and tab selection, then shows only the tab of
        // the current share type.
        CardEntry planentity = getControl("planentity");
        planentity.addSelectRowsListener(this);
        Tab tab = this.getView().getControl(TABAP);
        tab.addTabSelectListener(this);
        setShareTypeVisible();
    }

    @Override
    public void registerListener(EventObject e) {
        // Four of these keys open the organization picker in click, and labelcreate forwards to
        // the add-plan button.
        this.addClickListeners("flex_addorg", "vector_addorg", "label_addorg", "label_moreorg", "labelcreate");
        this.addItemClickListeners("advcontoolbarap1");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The org comes from the "orgid" custom parameter, or from the request's current org when
        // that parameter is absent.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // 展示编辑页
        Object orgid = getOrgid(customParams);
        if (orgid != null) {
            this.getModel().setValue(ORG, orgid);
        }


        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
        // The lookup runs only while "initialized" is missing from the show parameters. showBill
        // stores that flag with the other parameters before it triggers refresh, so any later pass
        // skips the query and the reload.
        if (org != null && customParams.containsKey("initialized") == false) {
            String orgId = org.getString("id");
            Map<String, Object> custom = new HashMap<>();
            custom.put("orgid", orgId);
            custom.put("initialized", Boolean.TRUE);
            Object shareMeType = this.getView().getFormShowParameter().getCustomParams().get("shareMeType");
            custom.put("shareMeType", shareMeType);
            // 查方案
            QFilter filter = new QFilter("org", QCP.equals, Long.parseLong(orgId));
            // Matches plans whose shareType equals the requested type or is empty; the array
            // entries are combined with the org filter, and queryOne returns at most one id.
            QFilter typeFilter = new QFilter("shareType", QCP.equals, shareMeType).or(new QFilter("shareType", QCP.equals, ""));
            DynamicObject plan = QueryServiceHelper.queryOne("totf_edit_sharingplan", "id",
                    new QFilter[]{filter, typeFilter});
            // A found id reopens the form on that bill in edit status; when nothing is found, the
            // form reloads as a new bill with the same parameters.
            this.showBill(plan != null ? plan.getLong("id") : null, custom);
        }
        setShareTypeVisible();
    }

    /**
     * 获取组织id
     * @param customParams 启动参数
     * @return 组织id
     */
    public Object getOrgid(Map<String, Object> customParams) {
        // A caller-supplied orgid wins, and only its absence falls back to the request context
        // org.
        Object orgId = customParams.get("orgid");
        if (orgId != null) {
            return orgId;
        }
        return RequestContext.get().getOrgId();
    }

    // 根据是否已有被共享组织，切换添加组织标签的显示
    private void updateAddLableName() {
        // getEntryEntity("orgentity") reads the org rows of the current planentity row.
        // label_moreorg is shown when that plan already has orgs, and label_addorg is shown when
        // it has none or the collection is null.
        DynamicObjectCollection orgEntity = this.getModel().getEntryEntity("orgentity");
        if (null != orgEntity && !orgEntity.isEmpty()) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"label_moreorg"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"label_addorg"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"label_moreorg"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"label_addorg"});
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Fills the header fields from card 0 before the view binds, or blanks them when no card
        // exists.
        resetPlanName(0);
        DynamicObjectCollection entity = this.getModel().getEntryEntity("ruleentity");
        Object shareMeType = this.getView().getFormShowParameter().getCustomParams().get("shareMeType");
        // Only the enum constant whose code equals shareMeType gets its list filtered. Unlike
        // refreshRuleList, setFilter neither adds the enable filter nor calls refreshData.
        for (TotfRuleQueryEnum totfRuleQueryEnum : TotfRuleQueryEnum.values()) {
            if (shareMeType.equals(totfRuleQueryEnum.getCode())) {
                setFilter(entity, totfRuleQueryEnum.getName());
            }
        }
        setShareTypeVisible();
    }

    @Override
    public void afterBindData(EventObject e) {
        CardEntry planentity = (CardEntry) this.getControl("planentity");
        // selectRowsChanged passes row 0 as the new selection to the select-rows listeners, which
        // include selectRowsChange registered in initialize. That resets the header fields and
        // reselects the current tab so its rule list follows card 0.
        planentity.selectCard(0);
        planentity.selectRowsChanged(Collections.singletonList(0), null);
        updateAddLableName();
        setVisible();

        Tab tab = (Tab)this.getControl(TABAP);
        Object shareMeType = this.getView().getFormShowParameter().getCustomParams().get("shareMeType");
        for (TotfRuleQueryEnum totfRuleQueryEnum : TotfRuleQueryEnum.values()) {
            if (shareMeType.equals(totfRuleQueryEnum.getCode())) {
                // Opens the tab whose key is the matching enum name plus TAB.
                tab.selectTab(totfRuleQueryEnum.getName() + TAB);
            }
        }

    }

    private void setVisible() {
        // With 0 plan rows, the empty-state panels flexnodata and planflex are shown and the card
        // panels are hidden; with 1 or more rows, the reverse applies.
        int row = this.getModel().getEntryRowCount("planentity");
        if (row > 0) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexnodata", "planflex"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"flexdata", "planentity"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"flexnodata", "planflex"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexdata", "planentity"});
        }

    }

    private void setShareTypeVisible() {
        // Walks every enum constant, showing the tab whose code equals shareMeType and hiding all
        // the others.
        Object shareMeType = this.getView().getFormShowParameter().getCustomParams().get("shareMeType");
        for (TotfRuleQueryEnum totfRuleQueryEnum : TotfRuleQueryEnum.values()) {
            if (shareMeType.equals(totfRuleQueryEnum.getCode())) {
                this.getView().setVisible(Boolean.TRUE, new String[]{totfRuleQueryEnum.getName()+"tab"});
            }else{
                this.getView().setVisible(Boolean.FALSE, new String[]{totfRuleQueryEnum.getName()+"tab"});
            }
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Org changes reload the form for the new org, because each org and share type has its own
        // plan bill.
        if (ORG.equals(e.getProperty().getName())) {
            // Clears the data-changed flag before the form is reloaded for the new org.
            this.getModel().setDataChanged(false);
            Map<String, Object> custom = new HashMap<>();
            DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
            ChangeData changeData = e.getChangeSet()[0];
            DynamicObject oldValue = (DynamicObject) changeData.getOldValue();
            DynamicObject newValue = (DynamicObject) changeData.getNewValue();
            // Only a change from one org to another triggers a reload. When the user clears the
            // org, the old org is written back, and that write fires this method again with old
            // value null and new value set, so neither branch runs.
            if (org != null && newValue != null && oldValue != null) {
                String orgid = org.getString("id");
                custom.put("orgid", orgid);
                Object shareMeType = this.getView().getFormShowParameter().getCustomParams().get("shareMeType");
                custom.put("shareMeType", shareMeType);

                QFilter typeFilter = new QFilter("shareType", QCP.equals, shareMeType).or(new QFilter("shareType", QCP.equals, ""));
                QFilter filter = new QFilter("org", QCP.equals, Long.parseLong(orgid));
                DynamicObject plan = QueryServiceHelper.queryOne("totf_edit_sharingplan", "id",
                        new QFilter[]{filter, typeFilter});
                this.showBill(plan != null ? plan.getLong("id") : null, custom);
            } else if (newValue == null) {
                this.getModel().setValue("org", oldValue);
            }
        } else if ("planname".equals(e.getProperty().getName())) {
            CardEntry planentity = (CardEntry) this.getControl("planentity");
            int[] selectRows = planentity.getSelectRows();
            // Copies the edited header name into the selected card, except while the cache flag
            // "refresh" is "true". This stops header values set during a refresh from being
            // written back into a card.
            if (selectRows.length > 0 && !"true".equals(this.getPageCache().get("refresh"))) {
                this.getModel().setValue("name", e.getChangeSet()[0].getNewValue(), selectRows[0]);
            }
            // Refreshes the add-org labels for the selected plan's org list.
            this.updateAddLableName();
        } else if ("autoshar".equals(e.getProperty().getName())) {
            CardEntry planentity = (CardEntry) this.getControl("planentity");
            int[] selectRows = planentity.getSelectRows();
            if (selectRows.length > 0 && !"true".equals(this.getPageCache().get("refresh"))) {
                // Same write-back as planname, but for the autoshar flag into the card's
                // entryautoshar field.
                this.getModel().setValue("entryautoshar", e.getChangeSet()[0].getNewValue(), selectRows[0]);
            }
        } else if ("orgid".equals(e.getProperty().getName()) ) {
            this.updateAddLableName();
        }
        // Runs after every property change, whichever branch was taken.
        setShareTypeVisible();
    }

    /**
     * 展示共享方案（有方案显示方案，无方案新建方案）
     * @param pkId
     * @param customParams
     */
    private void showBill(Object pkId, Map<String, Object> customParams) {
        // Changes the current form's show parameter instead of opening a new form, then lets the
        // refresh operation reload from it. With a pkId, the model id is set and the bill opens in
        // edit status; with null, it opens in add-new status.
        BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        billShowParameter.getCustomParams().putAll(customParams);
        if (pkId != null) {
            billShowParameter.setPkId(pkId);
            this.getModel().setValue("id", pkId);
            billShowParameter.setBillStatus(BillOperationStatus.EDIT);
            billShowParameter.setStatus(OperationStatus.EDIT);
        } else {
            billShowParameter.setBillStatus(BillOperationStatus.ADDNEW);
            billShowParameter.setStatus(OperationStatus.ADDNEW);
        }
        this.getView().invokeOperation("refresh");

    }

    /**
     * Builds the list control key from the type name, e.g. "x" gives "xlist". It collects ruleid
     * from the selected plan's ruleentity rows whose type equals that name, limits the list to
     * those ids among enabled rules, and reloads the list.
     */
    private void refreshRuleList(String type) {
        BillList list = getControl(type + "list");
        ListFilterParameter filterParameter = new ListFilterParameter();
        List<Long> ids = new ArrayList<>();
        DynamicObjectCollection entity = this.getModel().getEntryEntity("ruleentity");
        if (entity != null) {
            for (DynamicObject object : entity) {
                if (type.equals(object.getString("type"))) {
                    ids.add(object.getLong("ruleid"));
                }
            }
        }
        QFilter idsFilter = new QFilter("id", QCP.in, ids);
        filterParameter.setFilter(idsFilter);
        QFilter enableFilter = new QFilter("enable", QCP.equals, Boolean.TRUE);
        filterParameter.getQFilters().add(enableFilter);

        list.setFilterParameter(filterParameter);
        list.refreshData();
    }

    /**
     * 按规则分录中该类型的规则设置对应规则列表的过滤条件
     * @param entity 原规则列表
     */
    private void setFilter(DynamicObjectCollection entity, String type) {
        // Applies the same id filter as refreshRuleList to the given collection. It does not add
        // the enable filter and does not reload the list.
        BillList list = getControl(type + "list");
        ListFilterParameter filterParameter = new ListFilterParameter();
        List<Long> ids = new ArrayList<>();

        if (entity != null) {
            for (DynamicObject object : entity) {
                if (type.equals(object.getString("type"))) {
                    ids.add(object.getLong("ruleid"));
                }
            }
        }
        QFilter idsFilter = new QFilter("id", QCP.in, ids);
        filterParameter.setFilter(idsFilter);

        list.setFilterParameter(filterParameter);
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        // Any of the four add-org controls opens the picker, but only when a plan is selected,
        // because the result is written into that plan's org sub-entry.
        if ((source instanceof Vector && "vector_addorg"
                .equals(((Vector) source).getKey())) || (source instanceof Label && "label_addorg"
                .equals(((Label) source).getKey())) || (source instanceof Label && "label_moreorg"
                .equals(((Label) source).getKey())) || (source instanceof Container && "flex_addorg"
                .equals(((Container) source).getKey()))) {
            if (checkPlanNotSelected()) {
                return;
            }
            this.showOrgSelect();
        } else if (source instanceof Label && "labelcreate".equals(((Label) source).getKey())) {
            Button button = getControl("button_addplan");
            // The create label works by clicking the add-plan button, so adding a plan goes
            // through that button's own operation.
            button.click();
        }

    }

    // 检查未选中方案
    private boolean checkPlanNotSelected() {
        // Returns true after showing an error when no card is selected; callers stop whenever it
        // returns true.
        EntryGrid planentity = (EntryGrid) this.getControl("planentity");
        int[] selectedRows = planentity.getSelectRows();
        if (selectedRows != null && selectedRows.length != 0) {
            return false;
        } else {
            // 没有共享方案被选中时提示先添加共享方案
            this.getView().showErrorNotification(
                    ResManager.loadKDString("没有共享方案被选中，请先添加共享方案。", "SharingPlanEdit_0", "taxc-totf", new Object[0]));
            return true;
        }
    }

    /**
     * True when every selected row index equals row. With one selected card, only that card
     * matches; with no selection, allMatch on an empty stream is true for every row.
     */
    private boolean isCurrentSelect(int row) {
        EntryGrid planentity = (EntryGrid) this.getControl("planentity");
        int[] rows = planentity.getSelectRows();
        return Arrays.stream(rows).allMatch(s->{
            return s==row;
        });
    }

    // 弹出组织机构选择页面
    // 当前选中的单行方案中已经选择了部分组织，将已经选择的组织设置为默认选中项。
    // 但是筛选项组织范围不受所选中方案的影响，一律显示在登录组织下含本级的所有组织范围。
    private void showOrgSelect() {
        // Opens the org list in multi-select mode, titled with the resource string.
        ListShowParameter parameter = ShowFormHelper.createShowListForm("bos_org", true, 2);
        parameter.setCaption(
                ResManager.loadKDString("选择被共享组织", "SharingPlanEdit_1", "taxc-totf", new Object[0]));
        // seq is 1-based, so it is reduced by one to compare with 0-based selected indexes; e.g.
        // seq 2 matches selected row 1.
        Optional<DynamicObject> optional = getModel().getEntryEntity("planentity").stream().filter(s -> isCurrentSelect(s.getInt("seq") - 1)).findFirst();
        ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();
        if (optional.isPresent()) {
            DynamicObject planentity = optional.get();
            DynamicObjectCollection orgEntity = planentity.getDynamicObjectCollection("orgentity");
            for (DynamicObject entity : orgEntity) {
                ListSelectedRow row = new ListSelectedRow();
                DynamicObject org = entity.getDynamicObject("orgid");
                row.setName(org.getString("name"));
                row.setNumber(org.getString("number"));
                row.setPrimaryKeyValue(org.get("id"));
                listSelectedRowCollection.add(row);
            }
        }
        // Preselects the plan's current orgs, so the picker returns the full set the user leaves
        // selected, not just the additions.
        parameter.setListSelectedRowCollection(listSelectedRowCollection);
        // 获取登录组织
        DynamicObject org = (DynamicObject)this.getModel().getValue(ORG);
        if (org == null) {
            // 请先选中税务组织。
            this.getView().showErrorNotification(ResManager.loadKDString("请先选中税务组织。", "SharingPlanEdit_2", "taxc-totf", new Object[0]));
            return;
        }
        List<QFilter> filters = parameter.getListFilterParameter().getQFilters();
        List<Long> orgList= new ArrayList<>();
        orgList.add(org.getLong("id"));
        // Lists the header org and all its subordinates in the local default view; the true
        // argument includes the org itself.
        List<Long> subOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(OrgUtils.getLocalDefaultViewId(),orgList,true);
        filters.add(new QFilter("id", "in", subOrgIds.toArray()));

        //默认显示税务组织
        filters.add(new QFilter("id", QCP.in, TaxcMainDataServiceHelper.queryTaxcMainOrgIds().getData()));

        // The returned selection is handled in closedCallBack under the action id "selectorg".
        parameter.setCloseCallBack(new CloseCallBack(this, "selectorg"));
        this.getView().showForm(parameter);
    }

    // 切换选中行，刷新方案名字段
    @Override
    public void selectRowsChange(SelectRowsEvent evt) {
        List<Integer> newRows = evt.getNewRows();
        if (newRows != null && newRows.size() > 0) {
            // Only the first newly selected row drives the header fields.
            Integer startRowIndex = newRows.get(0);
            // 重设方案名
            resetPlanName(startRowIndex);
            // 触发字段tab选中事件
            Tab tab = this.getControl(TABAP);
            // Reselecting the current tab fires tabSelected, which reloads that tab's rule list
            // for the newly selected plan.
            tab.selectTab(tab.getCurrentTab());
        }
        this.updateAddLableName();
    }

    /**
     * 重设方案名
     * @param startRowIndex
     */
    private void resetPlanName(Integer startRowIndex) {
        // -1 arrives from afterDeleteRow when row 0 is deleted, and maps to 0, the card that moved
        // up into that slot.
        if (-1 == startRowIndex) {
            startRowIndex = 0;
        }

        // Reads the single row in [startRowIndex, startRowIndex + 1). When no row is there, the
        // header name is blanked and autoshar is set to false.
        DynamicObject[] planentities = this.getModel().getEntryEntity("planentity", startRowIndex,
                startRowIndex + 1);
        if (planentities != null && planentities.length > 0) {
            this.getModel().setValue("planname", planentities[0].getString("name"));
            this.getModel().setValue("autoshar", planentities[0].getBoolean("entryautoshar"));
        } else {
            this.getModel().setValue("planname", "");
            this.getModel().setValue("autoshar", Boolean.FALSE);
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // Selects each new card so the header fields and rule tabs follow it.
        if (e.getEntryProp().getName().equals("planentity")) {
            CardEntry planentity = (CardEntry) this.getControl("planentity");
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            if (rowDataEntities != null && rowDataEntities.length > 0) {
                int rowIndex = rowDataEntities[0].getRowIndex();
                planentity.selectCard(rowIndex);
                planentity.selectRowsChanged(Collections.singletonList(rowIndex), null);
            }
            DynamicObjectCollection planen = this.getModel().getEntryEntity("planentity");
            // When the first plan is added, the header shareType takes the opening share type;
            // adding more plans leaves it unchanged.
            if (CollectionUtils.isNotEmpty(planen) && planen.size() == 1) {
                this.getModel().setValue("shareType", this.getView().getFormShowParameter().getCustomParam("shareMeType"));
            }
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        Object shareMeType = this.getView().getFormShowParameter().getCustomParams().get("shareMeType");
        // After a plan is deleted, the header shows the card just before the first deleted index,
        // e.g. deleting row 2 shows row 1. The rule list of the current share type is then
        // reloaded for the new selection.
        if (e.getEntryProp().getName().equals("planentity")) {
            // 重设方案名
            this.resetPlanName(e.getRowIndexs()[0] - 1);
            // 删除共享方案后，刷新当前共享类型的规则列表
            for (TotfRuleQueryEnum totfRuleQueryEnum : TotfRuleQueryEnum.values()) {
                if (shareMeType.equals(totfRuleQueryEnum.getCode())) {
                    this.refreshRuleList(totfRuleQueryEnum.getName());
                }
            }
            // 刷新添加组织标签的显示
            this.updateAddLableName();
        }
        setShareTypeVisible();
    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
        // Nothing is reloaded when no card is selected. Otherwise the tab key is matched against
        // each enum name plus TAB to find the list to refresh.
        String tabKey = evt.getTabKey();
        EntryGrid planentity = (EntryGrid) this.getControl("planentity");
        int[] rows = planentity.getSelectRows();
        if (rows == null || rows.length == 0) {
            return;
        }
        for (TotfRuleQueryEnum totfRuleQueryEnum : TotfRuleQueryEnum.values()) {
            if (tabKey.equals(totfRuleQueryEnum.getName() + TAB)) {
                this.refreshRuleList(totfRuleQueryEnum.getName());
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // A null return leaves the org list unchanged, while an empty collection removes every org
        // from the plan.
        if ("selectorg".equals(evt.getActionId())) {
            ListSelectedRowCollection orgs = (ListSelectedRowCollection) evt.getReturnData();
            if (orgs != null) {
                EntryGrid planentity = (EntryGrid) this.getControl("planentity");
                int[] selectRows = planentity.getSelectRows();
                // Uses the first selected card; the picker is only opened after
                // checkPlanNotSelected has confirmed a selection.
                int planIndex = selectRows[0];
                // Makes the selected plan current so orgentity calls act on its sub-entry;
                // planIndex passed to setValue names the same parent row.
                this.getModel().setEntryCurrentRowIndex("planentity", planIndex);
                // The old org rows are dropped and one row is created for each returned org,
                // inside beginInit and endInit. The grid is then redrawn explicitly with
                // updateView.
                this.getModel().beginInit();
                // 将原来的组织列表删除
                this.getModel().deleteEntryData("orgentity");
                // 依次创建最新的组织列表
                for (ListSelectedRow selectedRow : orgs) {
                    int index = this.getModel().createNewEntryRow("orgentity");
                    this.getModel().setValue("orgid", selectedRow.getPrimaryKeyValue(), index, planIndex);
                }
                this.getModel().endInit();
                this.getView().updateView("orgentity");
            }
        } else if ("totf_select_rule".equals(evt.getActionId())) {
            // Maps a type name to rule ids. The whole ruleentity of the selected plan is replaced
            // by every type in the map.
            Map<String, Object[]> idmap = (Map<String, Object[]>) evt.getReturnData();
            Object shareMeType = this.getView().getFormShowParameter().getCustomParams().get("shareMeType");
            if (idmap != null) {
                EntryGrid planentity = (EntryGrid) this.getControl("planentity");
                int[] rows = planentity.getSelectRows();
                if (rows == null || rows.length <= 0) {
                    return;
                }
                int planindex = rows[0];
                this.getModel().beginInit();
                this.getModel().deleteEntryData("ruleentity");
                // 依次创建最新的规则列表
                for (Map.Entry<String, Object[]> entry : idmap.entrySet()) {
                    String type = entry.getKey();
                    Object[] value = entry.getValue();
                    for(Object id : value) {
                        int ruleindex = this.getModel().createNewEntryRow("ruleentity");
                        // The map key is stored as the row's type, and refreshRuleList and
                        // setFilter compare it with an enum name.
                        this.getModel().setValue("type", type, ruleindex, planindex);
                        this.getModel().setValue("ruleid", id, ruleindex, planindex);
                    }
                }
                this.getModel().endInit();

                this.getView().updateView("ruleentity");

                // 刷新当前共享类型的规则列表
                for (TotfRuleQueryEnum totfRuleQueryEnum : TotfRuleQueryEnum.values()) {
                    // Only the list for the opening share type is reloaded after the rule entries
                    // are rebuilt.
                    if (shareMeType.equals(totfRuleQueryEnum.getCode())) {
                        this.refreshRuleList(totfRuleQueryEnum.getName());
                    }
                }
            }
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Saving runs these checks in order, and the first failure cancels the save: header name
        // blank, no plans, then an org that fails the tax main check.
        if (args.getSource() instanceof Save) {
            // 判断方案名称是否填写
            String planname = (String) this.getModel().getValue("planname");
            // The header name mirrors only the selected card, so this check covers that card
            // alone; every card's name is checked in the loop below.
            if (StringUtil.isBlank(planname)) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("请填写“方案名称”。", "SharingPlanEdit_14", "taxc-totf", new Object[0]));
                args.setCancel(true);
                return;
            }
            // 当前没有数据，不允许保存。
            int planCount = this.getModel().getEntryRowCount("planentity");
            if (planCount == 0) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("当前数据为空。", "SharingPlanEdit_3", "taxc-totf", new Object[0]));
                args.setCancel(true);
                return;
            }
            //方案保存时校验税务主体
            DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
            // The tax main check runs only when a header org is set.
            if (org != null && !TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong("id")).isSuccess()) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。","SharingPlanEdit_15", "taxc-totf", new Object[0]));
                args.setCancel(true);
                return;
            }

            // 保存前校验
            DynamicObjectCollection planentity = this.getModel().getEntryEntity("planentity");

            // 校验共享方案有无重复的方案名和方案是否配置合规
            Set<String> planNames = new HashSet<>(planentity.size());
            // The loop moves the current plan row so that the orgentity and ruleentity reads
            // return that plan's sub-entries. The row is then put back, after a failed check too.
            int currentRowIndex = this.getModel().getEntryCurrentRowIndex("planentity");
            // For each plan, the checks run in order: duplicate name, then no orgs, then no rules;
            // the first failure cancels the save and stops the loop. E.g. with plans A, B, A, the
            // third row finds A already in the set and reports A.
            for (int row = 0; row < planentity.size(); row++) {
                this.getModel().setEntryCurrentRowIndex("planentity", row);
                int orgCount = this.getModel().getEntryRowCount("orgentity");
                String planName = planentity.get(row).getString("name");
                if (planNames.contains(planName)) {
                    String errMsg = String.format(ResManager.loadKDString("方案名称（%s）重复，请设置不同的方案名称。", "SharingPlanEdit_4", "taxc-totf", new Object[0]), planName);
                    this.getView().showErrorNotification(errMsg);
                    args.setCancel(true);
                    break;
                }
                planNames.add(planName);
                // 被共享组织至少要有一条
                if (orgCount == 0) {
                    String errMsg = String.format(ResManager.loadKDString("方案（%s）配置有误，被共享组织为空，请至少选择一个被共享组织。", "SharingPlanEdit_5", "taxc-totf", new Object[0]), planName);
                    this.getView().showErrorNotification(errMsg);
                    args.setCancel(true);
                    break;
                }
                // 方案中规则条数不可以为0
                DynamicObjectCollection ruleentity = this.getModel().getEntryEntity("ruleentity");
                if (ruleentity.size() == 0) {
                    String errMsg = String.format(ResManager.loadKDString("方案（%s）配置有误，共享规则为空，请至少选择一条共享规则。", "SharingPlanEdit_6", "taxc-totf", new Object[0]), planName);
                    this.getView().showErrorNotification(errMsg);
                    args.setCancel(true);
                    break;
                }
            }
            this.getModel().setEntryCurrentRowIndex("planentity", currentRowIndex);

        } else if (args.getSource() instanceof Refresh) {
            // Marks the refresh in the page cache so propertyChanged stops copying header values
            // into cards until afterDoOperation clears the flag.
            this.getPageCache().put("refresh", "true");
        } else if (args.getSource() instanceof DeleteEntry) {
            DeleteEntry deleteEntry = (DeleteEntry) args.getSource();
            // The org delete is cancelled here and shown as a confirmation instead; the rows are
            // removed only in confirmCallBack. The message names only the first selected org.
            if ("deleteorg".equals(deleteEntry.getOperateKey())) {
                args.setCancel(true);
                EntryGrid orgGrid = (EntryGrid) this.getControl("orgentity");
                // 拿到被删除行的值
                String orgName = this.getModel().getEntryRowEntity("orgentity", orgGrid.getSelectRows()[0]).getString("orgid.name");
                // The callback id "orgDeleteConform" must match the one checked in
                // confirmCallBack.
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("orgDeleteConform", this);
                Map<Integer, String> btnNameMaps = new HashMap<>();
                btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                        ResManager.loadKDString("取消", "SharingPlanEdit_7", "taxc-totf", new Object[0]));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                        ResManager.loadKDString("确定", "SharingPlanEdit_8", "taxc-totf", new Object[0]));
                // 确认是否将选中的组织从方案中剔除
                String msg = String.format(
                        ResManager.loadKDString("是否将“%1$s”从“%2$s”规则中剔除？", "SharingPlanEdit_9", "taxc-totf", new Object[0]),
                        orgName, this.getModel().getValue("planname"));
                this.getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Save, confirmCallBacks,
                        btnNameMaps);
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Opens the rule picker modally with the header org, the selected plan's rule rows and the
        // current tab key. Its result is read in closedCallBack's totf_select_rule branch.
        if (args.getOperateKey().equals("editrule")) {
            if (checkPlanNotSelected()) {
                return;
            }
            Map<String, Object> custom = new HashMap<>();
            custom.put(ORG, this.getModel().getValue(ORG));
            custom.put("ruleentity", this.getModel().getEntryEntity("ruleentity"));

            Tab tabap = (Tab) this.getControl(TABAP);
            custom.put(CURRENT_TAB, tabap.getCurrentTab());
            PageShowCommon.showForm(ShowType.Modal, "totf_select_rule", this.getView(), custom, this);

        } else if (args.getSource() instanceof DeleteEntry) {
            DeleteEntry deleteEntry = (DeleteEntry) args.getSource();
            // After a plan row is deleted, the whole bill is written straight away with
            // SaveServiceHelper rather than the Save operation, so beforeDoOperation's save checks
            // are not run. An operation log entry is then written.
            if ("deleteplan".equals(deleteEntry.getOperateKey())) {
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                SaveServiceHelper.save(new DynamicObject[]{dataEntity});
                DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
                String operateName = ResManager.loadKDString("删除方案", "SharingPlanEdit_12", "taxc-totf", new Object[0]);
                String operateDescription = String.format(
                        ResManager.loadKDString("%1$s的共享方案删除成功。", "SharingPlanEdit_13", "taxc-totf", new Object[0]),
                        org != null ? org.getString("name") : "");
                OperatorDialogUtils.operateDialog("qtsf", "totf_edit_sharingplan", operateName,
                        operateDescription);
            }
        } else if (args.getOperateKey().equals("refresh")) {
            // Clears the flag set in beforeDoOperation, so header edits flow into cards again.
            if ("true".equals(this.getPageCache().get("refresh"))) {
                this.getPageCache().put("refresh", "false");
            }
        } else if (args.getOperateKey().equals("save") && args.getOperationResult().isSuccess()) {
            DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
            String operateName = ResManager.loadKDString("保存", "SharingPlanEdit_10", "taxc-totf", new Object[0]);
            String operateDescription = String.format(
                    ResManager.loadKDString("%1$s的共享方案保存成功。", "SharingPlanEdit_11", "taxc-totf", new Object[0]),
                    org != null ? org.getString("name") : "");
            OperatorDialogUtils.operateDialog("qtsf", "totf_edit_sharingplan", operateName,
                    operateDescription);
        }
        // Panels and share-type tabs are reset after every operation, whatever its key.
        setVisible();
        setShareTypeVisible();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // On Yes, every selected org row is removed and the add-org labels are updated; on Cancel,
        // nothing changes.
        if (StringUtils.equals("orgDeleteConform", callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                EntryGrid orgGrid = (EntryGrid) this.getControl("orgentity");
                this.getModel().deleteEntryRows("orgentity", orgGrid.getSelectRows());
                updateAddLableName();
            } else if (MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())) {
                return;
            }
        }
    }
}
