/*
 * Drives a rule-maintenance form that pairs an organization tree with a card list of rules read
 * from totf_rule_whsyjsf. Creating the form or pressing refresh builds the tree and reselects a
 * node through checkNode. Clicking a node stores it in the page cache as CURRENT_NODE and, on the
 * rule tab, reloads the entry grid, filtered by that organization and by the ruletype the opener
 * passed in. Card clicks, buttons and the custom addNewRule event all end in openRuleForm, which
 * opens the rule bill in a new tab with a close callback that reselects the tree node. The page
 * cache is the shared state: it holds the current and rejected nodes, the active tab, the rule
 * type and the tree JSON that search reads.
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

/**
 * 规则维护：组织树与规则列表
 */
public class WhsyjsfRuleConfigsPlugin extends AbstractFormPlugin implements TreeNodeClickListener, TabSelectListener {

    /**
     * RULETYPE is both the key of the opener's custom parameter and the page-cache key it is
     * copied to; PRIVATE is the ruletype value that selects the first card style in
     * setBackgroundAndImage.
     */
    public static final String RULETYPE = "ruletype";
    public static final String PRIVATE = "private";
    /**
     * Names the tree control and is also the page-cache key from which orgSearchListener reads the
     * serialized tree.
     */
    private static String TREE_ORG = "treeviewap";
    private static final String ENTITY_WHSYJSF = "totf_rule_whsyjsf";
    /**
     * CURRENT_NODE holds the last accepted organization id; CURRENT_TEMP_NODE holds the last
     * clicked node that treeNodeClick rejected, so that openRuleForm can recheck it.
     */
    private static final String CURRENT_NODE = "CURRENT_NODE";
    private static final String CURRENT_TEMP_NODE = "CURRENT_TEMP_NODE";
    private static final String CURRENT_TAB = "CURRENT_TAB";
    private static final String RULE_TYPE_WHSYJSF = "whsyjsf";

    /**
     * Clicking any of these controls opens the rule bill; only the key containing "ruleadd" forces
     * a new bill, and the others edit the first selected row.
     */
    private Set<String> whsyjsfKeys =
            new HashSet<>(Arrays.asList(
                    "whsyjsfruleadd", "whsyjsfruleup", "whsyjsfruledown", "whsyjsfrulelabel",
                    "cardflexpanelap1","cardflexpanelap2","cardflexpanelap3","cardflexpanelap4","cardflexpanelap5","cardflexpanelap6","cardflexpanelap7",
                    "whsyjsf_image",
                    "labelap_modifydate", "labelap_jzjt", "labelap_taxrate", "labelap_enable", "labelap_disable"));

    @Override
    public void initialize() {
        // Listeners are attached here so that tree clicks reach treeNodeClick.
        TreeView tree = this.getView().getControl(TREE_ORG);
        tree.addTreeNodeClickListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        Search search = this.getControl("entitysearchap");
        search.addEnterListener(this::orgSearchListener);
        //按钮监听
        this.addClickListeners(whsyjsfKeys.toArray(new String[0]));
        // These two buttons step the tree selection through search matches, handled in click.
        this.addClickListeners("searchbefore", "searchnext");
        // Of the toolbar items, only "refresh" is acted on, in itemClick.
        this.addItemClickListeners("toolbarap");
        //标签实例
        Tab tabap = this.getControl("tabap");
        //添加标签监听
        tabap.addTabSelectListener(this);
    }

    /**
     * 通过搜索节点，定位组织树
     */
    private void orgSearchListener(SearchEnterEvent event) {
        IPageCache pageCache = this.getPageCache();
        String treeCache = pageCache.get(TREE_ORG);
        // With no cached tree there is nothing to search, so the same tip is shown as for an empty
        // result.
        if (treeCache == null) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "WhsyjsfRuleConfigsPlugin_1", "taxc-totf", new Object[0]));
            return;
        }
        // The tree is rebuilt from cached JSON. When several nodes match, only the first is
        // selected; for example, text matching three organizations checks the first one SearchUtil
        // returns.
        TreeNode root = SerializationUtils.fromJsonString(treeCache, TreeNode.class);
        List<TreeNode> nodes = SearchUtil.getList(event.getText(), root);
        if (!nodes.isEmpty()) {
            TreeView treeView = this.getView().getControl(TREE_ORG);
            TreeUtils.checkNode(this.getPageCache(), treeView, nodes.get(0).getId());
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "WhsyjsfRuleConfigsPlugin_1", "taxc-totf", new Object[0]));
        }
    }

    /**
     * 监听按钮事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("refresh".equals(itemKey)) {
            refreshData();
        }
    }

    /**
     * 刷新组织树，及显示的组织规则数据
     */
    private void refreshData() {
        TreeView treeView = this.getView().getControl(TREE_ORG);
        // Existing nodes are removed first, so the rebuild does not leave old nodes beside the new
        // ones.
        treeView.deleteAllNodes();
        IFormView view = this.getView();
        IPageCache cache = this.getPageCache();
        OrgUtils.buildOrgTree(view, treeView, cache);
        // CURRENT_NODE survives the rebuild, so checkNode restores the previous selection.
        this.checkNode(treeView, cache);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        //获取组织树控件
        TreeView treeView = this.getView().getControl(TREE_ORG);
        IFormView view = this.getView();
        IPageCache cache = this.getPageCache();
        //设置默认页签
        this.getPageCache().put(CURRENT_TAB, "whsyjsfruletab");
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The rule type is read from the opener once; every later load and openRuleForm reads it
        // from the cache.
        this.getPageCache().put(RULETYPE, (String) customParams.get(RULETYPE));
        //初始化组织树结构
        OrgUtils.buildOrgTree(view, treeView, cache);
        //根据当前组织树选择情况，展开组织树节点
        this.checkNode(treeView, cache);
    }

    /**
     * 通过ORG和RULE获取规则并列表显示
     */
    private void loadwhsyjsfrule(String ruleType) {
        // The grid is cleared before the query so that repeated loads do not stack rows.
        this.getModel().deleteEntryData("whsyjsfentity");
        //通过ORG和RULE获取规则并列表显示
        QFilter org = new QFilter("org", "=", Long.parseLong(this.getPageCache().get(CURRENT_NODE) == null ? "0" : this.getPageCache().get(CURRENT_NODE)));
        QFilter ruleTypeFilter = new QFilter("ruletype", "=", ruleType);
        DynamicObjectCollection rules = QueryServiceHelper.query(ENTITY_WHSYJSF,
                "id,org.name as org,org.status as status,ruletype,enable,name,modifytime,collectionitem.number",
                new QFilter[]{org, ruleTypeFilter},
                "ruletype desc");
        // beginInit and endInit bracket the setValue calls so they count as initialization rather
        // than user edits; updateView then sends the rebuilt entry to the client.
        this.getModel().beginInit();
        for (DynamicObject rule : rules) {
            int row = this.getModel().createNewEntryRow("whsyjsfentity");
            this.getModel().setValue("whsyjsfid", rule.get("id"), row);
            this.getModel().setValue("whsyjsfrulename", rule.getString("name"), row);
            this.getModel().setValue("whsyjsfmodifydate", rule.get("modifytime"), row);
            this.getModel().setValue("whsyjsfenable", rule.get("enable"), row);
            this.getModel().setValue("taxname", rule.get("collectionitem.number"), row);
            //设置背景及图片
            String ruletype = rule.getString("ruletype");
            this.getModel().setValue("whsyjsfruletype", ruletype, row);
            // Each row's card is styled only after its ruletype is stored, using the same value.
            setBackgroundAndImage(row, RULE_TYPE_WHSYJSF, ruletype);
        }
        this.getModel().endInit();
        this.getView().updateView("whsyjsfentity");
    }

    /**
     * 设置背景及图片
     */
    private void setBackgroundAndImage(int row, String type, String ruletype) {
        // For type "whsyjsf" the keys become "whsyjsf_flex" and "whsyjsf_image", and both get the
        // same map of colour and icon.
        Map<String, Object> propertiesMap = new HashMap<String, Object>(16);
        Map<String, Object> pmap = new HashMap<String, Object>(16);
        if (PRIVATE.equals(ruletype)) {
            propertiesMap.put("bc", "#FFF2E9");
            propertiesMap.put("src", "/icons/pc/label/swy_zy_86_86.png");
        } else {
            propertiesMap.put("bc", "#E7F0FF");
            propertiesMap.put("src", "/icons/pc/label/swy_fp_86_86.png");
        }
        pmap.put(type + "_flex", propertiesMap);
        pmap.put(type + "_image", propertiesMap);
        ClientViewProxy client = (ClientViewProxy) this.getView().getService(IClientViewProxy.class);
        // The properties are applied to one row of the "whsyjsfentity" control through a
        // client-side method call.
        client.invokeControlMethod(type + "entity", "setCustomProperties", new Object[]{row, pmap});
    }


    /**
     * 根据当前组织树选择情况，展开组织树节点:
     * 1、选中CURRENT_NODE节点，为空时选中当前登录组织
     * 2、选中父页面的组织(可能不存在或不可用)
     * 3、选中首节点 （可能不存在）
     */
    private void checkNode(TreeView treeView, IPageCache cache) {
        Object orgid = cache.get(CURRENT_NODE);
        // A missing or empty cached node falls back to the login organization from the request
        // context.
        if (orgid == null || StringUtils.isEmpty(String.valueOf(orgid))) {
            orgid = RequestContext.get().getOrgId();
        }
        // When an id is found, it is selected and the later fallbacks are skipped.
        if (orgid != null) {
            TreeUtils.checkNode(cache, treeView, String.valueOf(orgid));
            return;
        } else {
            if (cache.get(CURRENT_NODE) != null) {
                String status = OrgUtils.getOrgStatusById(cache.get(CURRENT_NODE));
                // A cached node is reselected in this branch only when its status is "2".
                if ("2".equals(status)) {
                    TreeUtils.checkNode(cache, treeView, cache.get(CURRENT_NODE));
                    return;
                }
            }
            DynamicObject org = null;
            // Reading the parent view's org can fail; any exception is treated as having no parent
            // org.
            try {
                org = (DynamicObject) this.getView().getParentView().getModel().getValue("org");
            } catch (Exception ee) {
                org = null;
            }

            // The parent's org is used only when its enable field is "1"; otherwise the first tree
            // node is checked.
            if (org != null && "1".equals(org.getString("enable"))) {
                TreeUtils.checkNode(cache, treeView, org.getString("id"));
            } else {
                TreeUtils.checkFirstNode(cache, treeView);
            }
        }
    }

    /**监听控件的click事件*/
    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (whsyjsfKeys.contains(key)) {
            EntryGrid whsyjsfentity = this.getControl("whsyjsfentity");
            int[] selectRows = whsyjsfentity.getSelectRows();
            // With rows 2 and 5 selected, the id of row 2 is used; with no selection pkid is null,
            // and openRuleForm then opens a new bill.
            Object pkid = selectRows.length > 0 ? this.getModel().getValue("whsyjsfid", selectRows[0]) : null;
            // The add-rule button always opens a new bill, whatever row is selected.
            if (key.contains("ruleadd")) {
                pkid = null;
            }
            openRuleForm(ENTITY_WHSYJSF, pkid, RULE_TYPE_WHSYJSF);
        }
        if ("searchbefore".equals(key) || "searchnext".equals(key)) {
            String[] btns = {"searchbefore", "searchnext"};
            // SearchUtil moves to the previous or next match using the page cache and both button
            // keys.
            SearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), key,
                    (TreeView) this.getControl(TREE_ORG), btns, TREE_ORG);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // Runs when a form opened by openRuleForm closes, and reselects the tree node so the view
        // follows the cached selection.
        super.closedCallBack(event);
        TreeView treeView = this.getView().getControl(TREE_ORG);
        IPageCache cache = this.getPageCache();
        this.checkNode(treeView, cache);
    }

    private void openRuleForm(String formId, Object pkid, String ruletype) {
        String orgId = this.getPageCache().get(CURRENT_NODE);
        //未选中组织时，校验暂存的节点
        if (StringUtils.isEmpty(orgId)) {
            if (StringUtils.isEmpty(this.getPageCache().get(CURRENT_TEMP_NODE))) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先在左边组织树上选择组织。", "WhsyjsfRuleConfigsPlugin_2", "taxc-totf", new Object[0]));
                return;
            }
            String nodeId = this.getPageCache().get(CURRENT_TEMP_NODE);
            TreeView treeView = this.getControl(TREE_ORG);
            TreeUtils.getTreeNode(this.getPageCache(), treeView, nodeId);
            boolean check = OrgCheckUtil.check(this.getView(), nodeId, "totf", "qtsf");
            if (check){
                return;
            }
        }
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId(formId);
        //判断新增、修改
        if (pkid == null) {
            showParameter.setBillStatus(BillOperationStatus.ADDNEW);
        } else {
            showParameter.setBillStatus(BillOperationStatus.EDIT);
            showParameter.setPkId(pkid);
        }
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("orgid", orgId);
        // The rule type sent to the bill comes from the page cache, as set in afterCreateNewData.
        customParams.put("ruletype", this.getPageCache().get(RULETYPE));
        showParameter.setCustomParams(customParams);
        //加入监听事件,关闭后刷新页面数据
        CloseCallBack closeCallBack = new CloseCallBack(this, formId);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * 组织树控件点击事件
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        //获取点击节点并设置选中状态
        String nodeId = evt.getNodeId().toString();
        IPageCache pageCache = this.getPageCache();
        String current = this.getPageCache().get(CURRENT_NODE);
        TreeView treeView = this.getControl(TREE_ORG);
        TreeUtils.getTreeNode(pageCache, treeView, nodeId);
        // A true result means the node is rejected: the previous node is reselected and the
        // clicked id is kept in CURRENT_TEMP_NODE.
        boolean check = OrgCheckUtil.withoutLicenseCheck(this.getView(), nodeId, "totf", "qtsf");
        if (check){
            TreeUtils.checkNode(this.getPageCache(), treeView, current);
            pageCache.put(CURRENT_TEMP_NODE, nodeId);
            return;
        }
        // Node ids must be numeric here. A node that is not a valid tax organization is refused in
        // the same way as a failed license check.
        if (StringUtils.isNotEmpty(nodeId) && !TaxcMainDataServiceHelper.isTaxcMainByOrgId(Long.parseLong(nodeId)).isSuccess()) {
            this.getView().showErrorNotification(ResManager.loadKDString("未审核或不可用的税务组织不可选。", "WhsyjsfRuleConfigsPlugin_0", "taxc-totf", new Object[0]));
            TreeUtils.checkNode(this.getPageCache(), treeView, current);
            pageCache.put(CURRENT_TEMP_NODE, nodeId);
            return;
        }
        // On acceptance the temporary node is cleared, so openRuleForm no longer falls back to it.
        pageCache.remove(CURRENT_TEMP_NODE);
        pageCache.put(CURRENT_NODE, nodeId);
        String tab = pageCache.get(CURRENT_TAB);
        // Rules are reloaded only when the rule tab is active or no tab has been recorded yet.
        if (null != tab) {
            if ("whsyjsfruletab".equals(tab)) {
                loadwhsyjsfrule(this.getPageCache().get(RULETYPE));
            }
        } else {
            loadwhsyjsfrule(this.getPageCache().get(RULETYPE));
        }
    }

    /**
     * 选中某个页签监听事件，触发对应页签数据加载
     */
    @Override
    public void tabSelected(TabSelectEvent evt) {
        String tabKey = evt.getTabKey();
        // The tab is cached before loading, so later tree clicks know which tab is showing.
        this.getPageCache().put(CURRENT_TAB, tabKey);
        if ("whsyjsfruletab".equals(tabKey)) {
            loadwhsyjsfrule(this.getPageCache().get(RULETYPE));
        }
    }

    /**
     * 自定义事件：新增规则
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        String args = e.getEventArgs();
        //转换参数
        Map<String, String> argsMap = (Map<String, String>) SerializationUtils.fromJsonString(args, Map.class);
        String eventName = e.getEventName();
        if ("addNewRule".equals(eventName)) {
            // A true result from the license check for the current node ends the event without
            // opening anything.
            if (LicenseCheckServiceHelper.check(this.getPageCache().get(CURRENT_NODE), this.getView(), "totf")){
                return;
            }
            // Requests for the "public" rule type are refused with an error before any form opens.
            if ("public".equals(argsMap.get(RULETYPE))) {
                this.getView().showErrorNotification(ResManager.loadKDString("暂不支持新增可分配规则", "WhsyjsfRuleConfigsPlugin_3", "taxc-totf", new Object[0]));
                return;
            }
            String formId = ENTITY_WHSYJSF;
            Tab tabap = this.getControl("tabap");
            // The only tab handled is the rule tab, and it maps to the same entity as the default.
            if (tabap != null) {
                String currentTab = tabap.getCurrentTab();
                if ("whsyjsfruletab".equals(currentTab)) {
                    formId = ENTITY_WHSYJSF;
                }
            }
            // A null pkid makes openRuleForm open the bill in add-new mode.
            this.openRuleForm(formId, null, argsMap.get(RULETYPE));
        }
    }
}
