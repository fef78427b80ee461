/*
 * Shows an organization tree beside a tab whose entry grid lists the rules of the selected
 * organization, filtered by the rule type passed in when the form opens. A tree click first
 * validates the organization. An accepted one is stored in the page cache as CURRENT_NODE and the
 * grid is reloaded. A refused one restores the previous selection and its id is kept under
 * CURRENT_TEMP_NODE. Clicking a rule card control, or the addNewRule custom event, opens the rule
 * bill in a new tab with the organization and rule type, and closing that bill reapplies the tree
 * selection. All cross-event state, meaning node, refused node, tab and rule type, lives in the
 * page cache.
 */
package kd.taxc.totf.formplugin.rule;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.util.tree.SearchUtil;

public class TzRuleConfigsPlugin extends AbstractFormPlugin implements TreeNodeClickListener, TabSelectListener {
    /**
     * Key for the rule type in the form's custom params, in the page cache and as the query filter
     * column.
     */
    public static final String RULETYPE = "ruletype";
    /**
     * Rule type value that gets the first background and icon in setBackgroundAndImage; every
     * other value gets the second.
     */
    public static final String PRIVATE = "private";
    /*tree*/
    private static String TREE_ORG = "treeviewap";
    private static final String ENTITY_WATERFUND = "totf_rule_waterfund";
    /**
     * Page-cache key holding, as a string, the id of the organization whose rules are shown.
     */
    private static final String CURRENT_NODE = "CURRENT_NODE";
    //未通过校验的组织临时key
    private static final String CURRENT_TEMP_NODE = "CURRENT_TEMP_NODE";
    /*tab*/
    private static final String CURRENT_TAB = "CURRENT_TAB";
    /**
     * Rule type passed to openRuleForm when a card control is clicked.
     */
    private static final String RULE_TYPE_WATERFUND = "waterfund";
    /**
     * A click on any of these controls, including the labels and panels inside a card, opens the
     * rule bill through click.
     */
    private Set<String> waterfundKeys = new HashSet<>(
            Arrays.asList(
                    "waterfundruleadd", "waterfundruleup", "waterfundruledown", "waterfundrulelabel", "cardflexpanelap1", "cardflexpanelap2",
                    "cardflexpanelap3", "cardflexpanelap4", "cardflexpanelap5", "cardflexpanelap6", "cardflexpanelap7", "waterfund_image",
                    "labelap_modifydate", "labelap_jzjt", "labelap_taxrate", "labelap_enable", "labelap_disable"
            )
    );

    @Override
    public void initialize() {
        // Registered here so that treeNodeClick receives clicks on the organization tree.
        TreeView tree = (TreeView) this.getView().getControl(TREE_ORG);
        tree.addTreeNodeClickListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        Search search = this.getControl("entitysearchap");
        search.addEnterListener(this::orgSearchListener);

        // One click listener covers the card controls and the two search arrow buttons, and click
        // dispatches by control key.
        addClickListeners(waterfundKeys.toArray(new String[0]));
        addClickListeners("searchbefore", "searchnext");

        // Toolbar clicks reach itemClick, which reacts only to refresh.
        addItemClickListeners("toolbarap");

        Tab tabap = getControl("tabap");
        tabap.addTabSelectListener(this);
    }

    /**
     * 组织搜索功能
     *
     * @param event
     */
    private void orgSearchListener(SearchEnterEvent event) {
        IPageCache pageCache = getPageCache();
        // The tree is read back from its JSON form, kept in the page cache under the tree
        // control's key; with nothing cached there is nothing to search.
        String treeCache = pageCache.get(TREE_ORG);
        if (treeCache == null) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "TzRuleConfigsPlugin_0", "taxc-totf"));
            return;
        }
        TreeNode root = SerializationUtils.fromJsonString(treeCache, TreeNode.class);
        List<TreeNode> nodes = SearchUtil.getList(event.getText(), root);
        if (!nodes.isEmpty()) {
            TreeView treeView = this.getView().getControl(TREE_ORG);
            // Only the first match is selected here; the arrow buttons are handled in click.
            TreeUtils.checkNode(getPageCache(), treeView, nodes.get(0).getId());
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "TzRuleConfigsPlugin_0", "taxc-totf"));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("refresh".equals(itemKey)) {
            refreshData();
        }
    }

    private void refreshData() {
        TreeView treeView = (TreeView) this.getView().getControl(TREE_ORG);
        // Existing nodes are cleared before the tree is rebuilt from the organization data.
        treeView.deleteAllNodes();
        IFormView view = this.getView();
        IPageCache cache = this.getPageCache();
        OrgUtils.buildOrgTree(view, treeView, cache);
        //默认选中当前登录的组织
        this.checkNode(treeView, cache);
    }

    /**
     * 页面加载完成操作
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        TreeView treeView = (TreeView) this.getView().getControl(TREE_ORG);
        IFormView view = this.getView();
        IPageCache cache = this.getPageCache();
        /*初始化第一个tab页面*/
        this.getPageCache().put(CURRENT_TAB, "waterfundruletab");
        /*获取入参*/
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The rule type is cached before the tree is built, so any rule load that follows filters
        // by it; if the caller passed none, the cached value is null.
        this.getPageCache().put(RULETYPE, (String) customParams.get(RULETYPE));
        OrgUtils.buildOrgTree(view, treeView, cache);
        //默认选中当前登录的组织
        this.checkNode(treeView, cache);
    }

    /**
     * 加载规则分录
     *
     * @param ruleType
     */
    private void loadwaterfundrule(String ruleType) {
        // Clears the grid first so that rows from a previous organization do not remain.
        getModel().deleteEntryData("waterfundentity");
        // With no selected organization, the filter compares org with 0.
        QFilter org = new QFilter("org", "=", Long.parseLong(getPageCache().get(CURRENT_NODE) == null ? "0" :
                getPageCache().get(CURRENT_NODE)));
        QFilter ruleTypeFilter = new QFilter("ruletype", "=", ruleType);
        // Rows are sorted by ruletype descending, so for example "public" rows come before
        // "private" rows.
        DynamicObjectCollection rules = QueryServiceHelper.query(ENTITY_WATERFUND, "id,org.name as org,org.status" +
                        " as status," + "ruletype,enable,name,modifytime,collectionitem.number",
                new QFilter[]{org, ruleTypeFilter}, "ruletype desc");
        // Values are written between beginInit and endInit so the setValue calls don't raise
        // change events, and updateView then sends the rebuilt grid to the client.
        getModel().beginInit();
        for (DynamicObject rule : rules) {
            int row = getModel().createNewEntryRow("waterfundentity");
            getModel().setValue("waterfundid", rule.get("id"), row);
            getModel().setValue("waterfundrulename", rule.getString("name"), row);
            getModel().setValue("waterfundmodifydate", rule.get("modifytime"), row);
            getModel().setValue("waterfundenable", rule.get("enable"), row);
            // The collection item's number fills the taxname column.
            getModel().setValue("taxname", rule.get("collectionitem.number"), row);
            String ruletype = rule.getString("ruletype");
            getModel().setValue("waterfundruletype", ruletype, row);
            // Styling is sent for each row after the row exists, because it targets the row index.
            setBackgroundAndImage(row, "waterfund", ruletype);
        }
        getModel().endInit();
        this.getView().updateView("waterfundentity");
    }


    /**
     * 分录设置背景颜色，切换icon
     *
     * @param row row
     */
    private void setBackgroundAndImage(int row, String type, String ruletype) {
        Map<String, Object> propertiesMap = new HashMap<>(16);
        Map<String, Object> pmap = new HashMap<>(16);
        // A null ruletype, or any value other than PRIVATE, takes the else branch.
        if (PRIVATE.equals(ruletype)) {
            propertiesMap.put("bc", "#FFF2E9");
            propertiesMap.put("src", "/icons/pc/label/swy_zy_86_86.png");
        } else {
            propertiesMap.put("bc", "#E7F0FF");
            propertiesMap.put("src", "/icons/pc/label/swy_fp_86_86.png");
        }
        // The same map is put under both keys, so the row's panel and image get the same
        // background and icon; with type "waterfund" the keys are waterfund_flex and
        // waterfund_image.
        pmap.put(type + "_flex", propertiesMap);
        pmap.put(type + "_image", propertiesMap);
        ClientViewProxy client = (ClientViewProxy) this.getView().getService(IClientViewProxy.class);
        //type为分录标识
        client.invokeControlMethod(type + "entity", "setCustomProperties", new Object[]{row, pmap});
    }

    /**
     * 默认选中
     */
    private void checkNode(TreeView treeView, IPageCache cache) {
        // Prefers the organization already selected in this page and otherwise falls back to the
        // login organization from the request context.
        Object orgid = cache.get(CURRENT_NODE);
        if (orgid == null || StringUtils.isEmpty(String.valueOf(orgid))) {
            orgid = RequestContext.get().getOrgId();
        }
        if (orgid != null) {
            //默认选中当前登录的组织
            TreeUtils.checkNode(cache, treeView, String.valueOf(orgid));
            return;
        }
        if (cache.get(CURRENT_NODE) != null) {
            String status = OrgUtils.getOrgStatusById(cache.get(CURRENT_NODE));
            if ("2".equals(status)) {
                TreeUtils.checkNode(cache, treeView, cache.get(CURRENT_NODE));
                return;
            }
        }
        DynamicObject org =null;
        try{
            org = (DynamicObject)this.getView().getParentView().getModel().getValue("org");
        }catch (Exception ee){
            org=null;
        }
        if (org != null && "1".equals(org.getString("enable"))) {
            //选中父页面的组织
            TreeUtils.checkNode(cache, treeView, org.getString("id"));
        } else {
            TreeUtils.checkFirstNode(cache, treeView);
        }
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (waterfundKeys.contains(key)) {
            EntryGrid waterfundentity = this.getControl("waterfundentity");
            int[] selectRows = waterfundentity.getSelectRows();
            // The first selected row opens the existing rule for editing; with no selection, or from
            // the add-rule button, a new rule is created.
            Object pkid = selectRows.length > 0 ? getModel().getValue("waterfundid", selectRows[0]) : null;
            // Of the card keys, only waterfundruleadd contains "ruleadd", so that button opens a
            // blank bill even when a row is selected.
            if (key.contains("ruleadd")) {
                pkid = null;
            }
            openRuleForm(ENTITY_WATERFUND, pkid, RULE_TYPE_WATERFUND);
        }
        if ("searchbefore".equals(key) || "searchnext".equals(key)) {
            //点击左右图标
            String[] btns = new String[]{"searchbefore", "searchnext"};
            // Arrow clicks are passed to SearchUtil together with the tree and both button keys.
            SearchUtil.getLeftOrRight(getPageCache(), getView(), key, (TreeView) this.getControl(TREE_ORG), btns, TREE_ORG);
        }
    }

    /**
     * 跳转表单关闭回调
     *
     * @param event
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        TreeView treeView = this.getView().getControl(TREE_ORG);
        IPageCache cache = this.getPageCache();
        // After the opened bill closes, the organization selection is reapplied.
        this.checkNode(treeView, cache);
    }

    private void openRuleForm(String formId, Object pkid, String ruletype) {
        // CURRENT_NODE is written only in treeNodeClick, after an organization passes both checks.
        String orgId = getPageCache().get(CURRENT_NODE);
        if (StringUtils.isEmpty(orgId)) {
            // An empty accepted node and an empty refused node together mean nothing has been
            // clicked yet.
            if (StringUtils.isEmpty(getPageCache().get(CURRENT_TEMP_NODE))) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先在左边组织树上选择组织。",
                        "TzRuleConfigsPlugin_1", "taxc-totf"));
                return;
            } else {
                //临时节点未通过校验，重新校验以给出错误提示
                String nodeId = getPageCache().get(CURRENT_TEMP_NODE);
                TreeView treeView = (TreeView) this.getControl(TREE_ORG);
                TreeUtils.getTreeNode(getPageCache(), treeView, nodeId);
                //校验该节点组织
                boolean check = OrgCheckUtil.check(getView(), nodeId, "totf", "qtsf");
                if (check) return;
            }
        }
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId(formId);
        // A null pkid opens the bill in add-new mode; otherwise the given rule opens for editing.
        if (pkid == null) {
            showParameter.setBillStatus(BillOperationStatus.ADDNEW);
        } else {
            showParameter.setBillStatus(BillOperationStatus.EDIT);
            showParameter.setPkId(pkid);
        }
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("orgid", orgId);
        // The rule type comes from the page cache rather than from the ruletype argument.
        customParams.put(RULETYPE, getPageCache().get(RULETYPE));
        showParameter.setCustomParams(customParams);
        // The callback key is the form id; closedCallBack reapplies the tree selection for any
        // key.
        CloseCallBack closeCallBack = new CloseCallBack(this, formId);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = evt.getNodeId().toString();
        IPageCache pageCache = getPageCache();
        // The previous selection is read before validation so that a refused click can restore it.
        String current = getPageCache().get(CURRENT_NODE);
        TreeView treeView = (TreeView) this.getControl(TREE_ORG);
        TreeUtils.getTreeNode(pageCache,treeView,nodeId);
        //校验该节点组织
        boolean check = OrgCheckUtil.withoutLicenseCheck(getView(), nodeId, "totf", "qtsf");
        if (check) {
            TreeUtils.checkNode(getPageCache(), treeView, current);
            // The refused id is remembered so that openRuleForm can repeat the check message.
            pageCache.put(CURRENT_TEMP_NODE, nodeId);
            return;
        } else if (StringUtils.isNotEmpty(nodeId) &&
                !TaxcMainDataServiceHelper.isTaxcMainByOrgId(Long.parseLong(nodeId)).isSuccess()) {
            //未审核组织不可选
            this.getView().showErrorNotification(
                    ResManager.loadKDString("未审核或不可用的税务组织不可选。", "TzRuleConfigsPlugin_3",
                            "taxc-totf"));
            // An organization that is not a valid tax main organization is handled the same way:
            // the old selection comes back and the refused id is kept.
            TreeUtils.checkNode(getPageCache(), treeView, current);
            pageCache.put(CURRENT_TEMP_NODE, nodeId);
            return;
        }
        // An accepted click clears any remembered refusal, then becomes the current node.
        pageCache.remove(CURRENT_TEMP_NODE);
        pageCache.put(CURRENT_NODE, nodeId);
        String tab = pageCache.get(CURRENT_TAB);
        // With no tab recorded, or with the rule tab, the rules are reloaded; any other tab leaves
        // the grid unchanged.
        if (null != tab) {
            if ("waterfundruletab".equals(tab)) {
                loadwaterfundrule(getPageCache().get(RULETYPE));
            }
        } else {
            loadwaterfundrule(getPageCache().get(RULETYPE));
        }
    }

    @Override
    public void tabSelected(TabSelectEvent evt) {

        String tabKey = evt.getTabKey();
        // The tab is stored before loading so that later tree clicks know which grid to refresh.
        getPageCache().put(CURRENT_TAB, tabKey);
        if ("waterfundruletab".equals(tabKey)) {
            loadwaterfundrule(getPageCache().get(RULETYPE));
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String args = e.getEventArgs();
        // The event arguments arrive as a JSON object string, and its ruletype entry decides
        // whether the add is allowed.
        Map<String, String> argsMap = SerializationUtils.fromJsonString(args, Map.class);
        String eventName = e.getEventName();

        if ("addNewRule".equals(eventName)) {
            // A true license check result ends handling without opening a form.
            boolean check = LicenseCheckServiceHelper.check(getPageCache().get(CURRENT_NODE), getView(), "totf");

            if (check) return;
            // Requests with ruletype "public" are refused with an error; every other value
            // continues.
            if ("public".equals(argsMap.get(RULETYPE))){
                this.getView().showErrorNotification(ResManager.loadKDString("暂不支持新增可分配规则", "TzRuleConfigsPlugin_2", "taxc-totf"));
                return;
            }
            String formId = "totf_rule_waterfund";
            Tab tabap = this.getControl("tabap");
            if (tabap != null) {
                String currentTab = tabap.getCurrentTab();
                if ("waterfundruletab".equals(currentTab)) {
                    formId = ENTITY_WATERFUND;
                }
            }
            // Always opens a new, empty bill, since pkid is null.
            openRuleForm(formId, null, argsMap.get(RULETYPE));

        }
    }
}
