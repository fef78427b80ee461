/*
 * Drives a tree-and-list view of tax rule configurations. The tree shows the rule groups that sit
 * under a parent id supplied by the subclass, and the list shows the rules for the chosen group.
 * beforeDoOperation checks each toolbar operation first, and afterDoOperation then carries it out
 * by opening a form: add, copy, assign share plan or download preset rules. closedCallBack handles
 * what the share-plan and download dialogs return, either saving new share-plan entries or calling
 * the preset-rule download service. Rule records come from the all-rule-config entity, and the
 * group id of each record is mapped through RuleTypeEnum to the form that edits that kind of rule.
 */
package kd.taxc.totf.formplugin.rule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.utils.ServiceInvokeUtils;
import kd.taxc.totf.common.enums.RuleTypeEnum;

public abstract class AbstractRuleCollectTreeListPlugin extends AbstractTreeListPlugin implements TreeNodeClickListener {

   /**
    * PRIVATE_STR and publicStr are the operation keys for adding a rule. They are also the
    * ruletype values stored on rules, which is why beforeDoOperation compares the queried ruletype
    * against PRIVATE_STR and afterDoOperation passes the key on as ruletype.
    */
   private static final String PRIVATE_STR = "private";
   private static final String publicStr = "public";
   private static final String copy = "copy";
   /**
    * Used both as the operation key and as the close-callback action id, so closedCallBack can
    * recognise the share-plan dialog when it returns.
    */
   private static final String allocationSharePlan = "allocationshareplan";
   private static final String TOTF_ALL_RULE_CONFIG = "totf_all_rule_config";

   /**
    * Form id of the share-plan entity. It is opened as a list in afterDoOperation and loaded in
    * closedCallBack, where each plan is expected to hold a ruleentity entry with a rule reference.
    */
   protected abstract String sharePlanFormId();

   /**
    * Id whose direct children form the first level of the tree. refreshNode filters tree nodes on
    * it, and setFilter filters list rows on it when the root is selected.
    */
   protected abstract Long getParentTreeId();

   @Override
   public void registerListener(EventObject e) {
      super.registerListener(e);
      // Toolbar clicks and tree node clicks are both routed to this plugin.
      this.addItemClickListeners("toolbarap");
      TreeView tree = (TreeView) this.getView().getControl("treeview");
      tree.addTreeNodeClickListener(this);
   }

   @Override
   public void initTreeToolbar(EventObject e) {
      super.initTreeToolbar(e);
      // Hides the tree's own button panel, leaving the tree for navigation only.
      this.getView().setVisible(Boolean.FALSE,"flexpanel_treebtn");
   }

   @Override
   public void refreshNode(RefreshNodeEvent e){
       // 列表层级查询
       Long parent = getParentTreeId();
       // The parent filter is added before super.refreshNode, so the node load that follows only
       // returns groups under the subclass's parent.
       this.getTreeModel().getTreeFilter().add(new QFilter("parent", QCP.equals, parent));
       TreeListModel treeModel = (TreeListModel) this.getTreeModel();
       // Ordering by id ascending keeps the group order stable between refreshes.
       treeModel.getQueryParas().put("order", "id asc");
       TreeNode root = this.getTreeModel().getRoot();
       // The root node is relabelled with the localized "All" text.
       root.setText(ResManager.loadKDString("全部", "AbstractRuleCollectTreeListPlugin_0", "taxc-totf", new Object[0]));
       super.refreshNode(e);
   }

   public  void afterCreateNewData(EventObject e){

   }
   @Override
   public void filterContainerInit(FilterContainerInitArgs args) {
      super.filterContainerInit(args);
      Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
      // Defaults are applied only when the opening caller passed an orgid custom parameter;
      // otherwise the common filters keep their configured defaults.
      if (null == customParams.get("orgid")) {
         return;
      }
      List<FilterColumn> commonFilters = args.getCommonFilterColumns();
      for (FilterColumn filterColumn : commonFilters) {
         String fieldName = filterColumn.getFieldName();
         // Every common filter whose field name starts with "org." gets the passed org as its
         // default value.
         if (fieldName.startsWith("org.")) {
            filterColumn.setDefaultValues(new Object[]{customParams.get("orgid")});
         }
      }
   }

   @Override
   public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
      super.filterContainerBeforeF7Select(args);
      // Narrowing of the organization choices offered in filter lookups is delegated to OrgUtils.
      OrgUtils.listFilterByIsTaxpayerAndEnableAndAudit(args);
   }


   @Override
   public void setFilter(SetFilterEvent e) {
      String currentNodeId = (String) this.getTreeModel().getCurrentNodeId();
      TreeNode root = this.getTreeModel().getRoot();
      // The lookup uses a depth of 100, so a node nested below the first level is still found.
      TreeNode currentNode = root.getTreeNode(currentNodeId, 100);
      // When the root is selected, the list shows every rule whose group's parent is the subclass
      // parent id. For a child group node, this method adds no filter.
      if (root.getId().equals(currentNode.getId())) {
         Long parent = getParentTreeId();
         QFilter qFilter = new QFilter("group.parent", QCP.equals, parent);
         e.getQFilters().add(qFilter);
      }
   }

   @Override
   public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
      TreeNode root = this.getTreeModel().getRoot();
      TreeNode currentNode = root.getTreeNode(String.valueOf(this.getTreeModel().getCurrentNodeId()));
      List<IListColumn> listColumns = args.getListColumns();
      // The project-name column is kept only when the current node has this one fixed id. For
      // every other node, including the root, it is removed before the list is built.
      if (!"2015939841581248512".equals(currentNode.getId())) {
         listColumns.removeIf(column -> "zszm.projectname".equals(column.getListFieldKey()));
      }
      args.setListColumns(listColumns);
   }

   @Override
   public void beforeDoOperation(BeforeDoOperationEventArgs args) {
      super.beforeDoOperation(args);
      String operationKey = ((FormOperate) args.getSource()).getOperateKey();
      if (allocationSharePlan.equals(operationKey)) {
         Object[] primaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();
         // Loads org, ruletype and enable for each selected rule, then runs three checks in turn;
         // the first one that fails cancels the operation.
         DynamicObjectCollection ruleCollection = QueryServiceHelper.query(TOTF_ALL_RULE_CONFIG, "org,ruletype,enable", new QFilter[]{new QFilter("id", QCP.in, primaryKeyValues)});
         // An enable value of "0" counts as disabled, and a single disabled rule blocks the whole
         // assignment.
         boolean hasDisable = ruleCollection.stream().anyMatch(item -> "0".equals(item.getString("enable")));
         if (hasDisable) {
            this.getView().showErrorNotification(ResManager.loadKDString("规则为禁用状态，请先启用再指定共享方案。", "AbstractRuleCollectTreeListPlugin_1", "taxc-totf", new Object[0]));
            args.setCancel(true);
            return;
         }
         // 校验所选规则是否为同一创建组织下的可分配规则
         long sameOrgCount = ruleCollection.stream().map(item -> item.getLong("org")).distinct().count();
         if (sameOrgCount>1L){
            this.getView().showErrorNotification(ResManager.loadKDString("请选择同一创建组织的可分配规则进行操作。", "AbstractRuleCollectTreeListPlugin_2", "taxc-totf", new Object[0]));
            args.setCancel(true);
            return;
         }

         // 校验所选规则为 自用 的规则拦截
         boolean hasPrivateRule = ruleCollection.stream().anyMatch(item -> PRIVATE_STR.equals(item.getString("ruletype")));
         if (hasPrivateRule) {
            this.getView().showErrorNotification(ResManager.loadKDString("自用规则不能指定共享方案，请重新选择。", "AbstractRuleCollectTreeListPlugin_3", "taxc-totf", new Object[0]));
            args.setCancel(true);
            return;
         }
      }
      // 新增规则前须选中规则分组子节点
      if (PRIVATE_STR.equals(operationKey) || publicStr.equals(operationKey)) {
         String currentNodeId = (String) this.getTreeModel().getCurrentNodeId();
         TreeNode root = this.getTreeModel().getRoot();
         TreeNode currentNode = root.getTreeNode(currentNodeId, 100);
         if (root.getId().equals(currentNode.getId())) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择规则分组子节点。", "AbstractRuleCollectTreeListPlugin_4", "taxc-totf", new Object[0]));
            args.setCancel(true);
            return;
         }
      }
      // 复制
      if (copy.equals(operationKey)) {
         Object[] primaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();
         // Copy accepts exactly one selected row. Zero rows and several rows are both rejected.
         if (primaryKeyValues.length != 1){
            this.getView().showTipNotification(ResManager.loadKDString("不支持批量复制，请重新选择数据。","AbstractRuleCollectTreeListPlugin_5",  "taxc-totf", new Object[0]));
            args.setCancel(true);
            return;
         }
      }
   }

   @Override
   public void afterDoOperation(AfterDoOperationEventArgs evt) {
      super.afterDoOperation(evt);
      String operationKey = evt.getOperateKey();
      // The selected keys are read once here and shared by the share-plan and copy branches.
      Object[] primaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();
      if (allocationSharePlan.equals(operationKey)) {
         ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(this.sharePlanFormId(), true);
         // The selected rule ids go to the share-plan list as a custom parameter.
         listShowParameter.setCustomParam("ruleidarray", Arrays.asList(primaryKeyValues));
         DynamicObjectCollection ruleCollection = QueryServiceHelper.query(TOTF_ALL_RULE_CONFIG, "org,ruletype", new QFilter[]{new QFilter("id", QCP.in, primaryKeyValues)});
         // Only the first rule's org is used. beforeDoOperation has already made sure all selected
         // rules share one creating org, so this restricts the plans to that org.
         QFilter createOrgFilter = new QFilter("createorg", QCP.equals, ruleCollection.get(0).getLong("org"));
         listShowParameter.getListFilterParameter().setFilter(createOrgFilter);
         // The callback action id matches the check in closedCallBack that saves the chosen plans.
         listShowParameter.setCloseCallBack(new CloseCallBack(this, allocationSharePlan));
         this.getView().showForm(listShowParameter);
      } else if (PRIVATE_STR.equals(operationKey) || publicStr.equals(operationKey)) {
         BaseShowParameter baseShowParameter = new BaseShowParameter();
         String currentNodeId = (String) this.getTreeModel().getCurrentNodeId();
         // The current node id is a group id, which RuleTypeEnum maps to the form for that rule
         // type. Its entry supplies the form to open.
         RuleTypeEnum nodeEnum = RuleTypeEnum.getStrategyByGroupId(Long.parseLong(currentNodeId));
         String formId = nodeEnum.getEntry();
         baseShowParameter.setFormId(formId);
         baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
         baseShowParameter.setStatus(OperationStatus.ADDNEW);
         Map<String, Object> customParams = baseShowParameter.getShowParameter().getCustomParams();
         // The operation key becomes the new rule's ruletype, so the type matches the button that
         // was pressed.
         customParams.put("ruletype", operationKey);
         // The org comes from getCreateOrgId, which can be 0 when no suitable org is found.
         customParams.put("orgid", String.valueOf(this.getCreateOrgId()));
         baseShowParameter.setCustomParam("groupId", currentNodeId);
         this.getView().showForm(baseShowParameter);
      } else if (copy.equals(operationKey)) {
         BaseShowParameter baseShowParameter = new BaseShowParameter();
         // Copy loads the single selected rule and chooses the form from that rule's group, not
         // from the current tree node.
         DynamicObject ruleObject = this.getSelectBill(Long.parseLong(primaryKeyValues[0].toString()));
         String ruletype = ruleObject.getString("ruletype");
         String formId = RuleTypeEnum.getStrategyByGroupId(ruleObject.getDynamicObject("group").getLong("id")).getEntry();
         String orgid = ruleObject.getDynamicObject("org").getString("id");
         // The source org is passed on only when the tax main data helper recognises it for that
         // org id.
         if (TaxcMainDataServiceHelper.isTaxcMainByOrgId(Long.parseLong(orgid)).getData()) {
            baseShowParameter.getShowParameter().getCustomParams().put("orgid", orgid);
         }
         baseShowParameter.setFormId(formId);
         baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
         baseShowParameter.setStatus(OperationStatus.ADDNEW);
         // These flags, together with the source pk id, open the rule form in ADDNEW status as a
         // copy of the selected record, without related entities or empty rows.
         baseShowParameter.getShowParameter().getCustomParams().put("iscopy",true);
         baseShowParameter.getShowParameter().getCustomParams().put("isCopyRelateEntity",false);
         baseShowParameter.getShowParameter().getCustomParams().put("CopyEmptyRow",false);
         baseShowParameter.getShowParameter().getCustomParams().put("ruletype",ruletype);
         baseShowParameter.setPkId(primaryKeyValues[0]);
         this.getView().showForm(baseShowParameter);
      }
      // This check is a separate if after the chain above, so it runs on its own key regardless of
      // which branch above matched.
      if ("downloadrule".equals(operationKey)) {
         List<Object> orgList;
         // The list's current filter values are read because download needs exactly one org and
         // one rule type.
         if (this.getControlFilters().getFilters().get("org.id") == null) {
            // 未选择
            orgList = new ArrayList<>(0);
         } else {
            // 已选择
            orgList = ((ControlFilter) this.getControlFilters().getFilters().get("org.id")).getValue();
         }
         List<Object> ruletypeList;
         if (this.getControlFilters().getFilters().get("ruletype") == null) {
            // 未选择
            ruletypeList = new ArrayList<>(0);
         } else {
            // 已选择
            ruletypeList = ((ControlFilter) this.getControlFilters().getFilters().get("ruletype")).getValue();
         }
         // Exactly one non-blank org must be selected. For example, two selected orgs give a size
         // of 2, so a tip is shown and nothing opens.
         if (CollectionUtils.isEmpty(orgList) || orgList.size() != 1 || StringUtil.isBlank(String.valueOf(orgList.get(0)))) {
            this.getView().showTipNotification(ResManager.loadKDString("过滤条件中请选中单个创建组织。", "AbstractRuleCollectTreeListPlugin_9", "taxc-totf", new Object[0]));
            return;
         }
         if (CollectionUtils.isEmpty(ruletypeList) || ruletypeList.size() != 1 || StringUtil.isBlank(String.valueOf(ruletypeList.get(0)))) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择过滤条件中的规则类型。", "AbstractRuleCollectTreeListPlugin_10", "taxc-totf", new Object[0]));
            return;
         }
         String org = String.valueOf(orgList.get(0));
         // The org must resolve to a tax main record; a failed call or null data stops the
         // download.
         TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.valueOf(org));
         boolean valiableOrg = result.isSuccess() && null != result.getData();
         if (!valiableOrg) {
            this.getView().showTipNotification(ResManager.loadKDString("当前税务组织的纳税主体信息未审核或使用状态为不可用，无法执行当前操作。", "AbstractRuleCollectTreeListPlugin_11", "taxc-totf", new Object[0]));
            return;
         }
         String ruleType = String.valueOf(ruletypeList.get(0));
         ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("tpo_rule", true);
         listShowParameter.setCustomParam("org", org);
         listShowParameter.setCustomParam("ruleType", ruleType);
         // The parent ids come from getParentRootIds, which is an empty list unless a subclass
         // overrides it.
         listShowParameter.setCustomParam("parent", this.getParentRootIds());
         // The action id is the operation key "downloadrule", which closedCallBack matches to run
         // the download.
         listShowParameter.setCloseCallBack(new CloseCallBack(this, operationKey));
         this.getView().showForm(listShowParameter);
      }
      if ("batchdownloadrule".equals(operationKey)) {
         // Batch download goes ahead only when the permission check reports permission for all
         // orgs.
         HasPermOrgResult allPermOrgs = PermissionUtils.getAllPermOrgs("tpo", "tpo_rule",
                 "47150e89000000ac");
         if (!allPermOrgs.hasAllOrgPerm()) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("当前用户无预置规则的“查看”权限，请联系管理员。", "AbstractRuleCollectTreeListPlugin_12",
                            "taxc-totf", new Object[0]));
            return;
         }
         ListShowParameter showParameter = new ListShowParameter();
         showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
         showParameter.setShowFilter(false);
         showParameter.setShowQuickFilter(false);
         showParameter.setBillFormId("tpo_rule");
         showParameter.setCustomParam("operateSource", "downloadFromBusiness");
         showParameter.setCustomParam("operateType", operationKey);
         // Unlike single download, the org here is the request context org, not a filter value.
         showParameter.setCustomParam("org", RequestContext.get().getOrgId());
         showParameter.setCustomParam("parent", this.getParentRootIds());
         this.getView().showForm(showParameter);
      }
   }

   /**
    * Hook for subclasses: the ids passed as the "parent" parameter to the preset-rule list. It
    * defaults to an empty list.
    */
   protected List<Long> getParentRootIds() {
      return new ArrayList<>(0);
   }

   @Override
   public void itemClick(ItemClickEvent evt) {
      super.itemClick(evt);
   }

   @Override
   public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
      super.closedCallBack(closedCallBackEvent);
      if (allocationSharePlan.equals(closedCallBackEvent.getActionId())) {
         Object returnData = closedCallBackEvent.getReturnData();
         // A null return means the dialog closed without a selection, so nothing is saved.
         if (null == returnData) return;
         BillList list = (BillList) this.getControl("billlistap");
         // The rule ids are read again from the list control, because the callback carries only
         // the selected plans.
         Object[] ruleIds = list.getSelectedRows().getPrimaryKeyValues();
         List<Long> collectRuleIds = Arrays.stream(ruleIds).map(id -> Long.parseLong(id.toString())).collect(Collectors.toList());
         // 实际指定的共享方案
         List<ListSelectedRow> sharePlanSelectedRow = (List<ListSelectedRow>) closedCallBackEvent.getReturnData();
         List<Object> sharePlanidList = sharePlanSelectedRow.stream().map(item -> item.getPrimaryKeyValue()).collect(Collectors.toList());
         // 已指定好的全部的共享方案列表(包含已存在待新增的rule)
         DynamicObject[] sharePlanArray = BusinessDataServiceHelper.load(sharePlanidList.toArray(), EntityMetadataCache.getDataEntityType(sharePlanFormId()));

         // 校验存在重复,重复的移除
         // 从共享方案中获取规则id, 然后去重复
         StringBuilder errorMeg = new StringBuilder();
         // Each rule already held by a chosen plan and also selected is reported once per plan and
         // dropped from collectRuleIds. For example, if rules 1, 2 and 3 are selected and plan A
         // already holds 2, one error line is written and only 1 and 3 are added.
         for (DynamicObject sharePlan : sharePlanArray) {
            DynamicObjectCollection ruleentity = sharePlan.getDynamicObjectCollection("ruleentity");
            for (DynamicObject rule : ruleentity) {
               long existsRuleId = rule.getDynamicObject("rule").getLong("id");
               // 被拦截的id在返回弹窗中不再返回
               if (collectRuleIds.contains(existsRuleId)) {
                  errorMeg.append(String.format(ResManager.loadKDString("操作失败，规则名称为 %1$s 的规则, 已存在 %2$s 共享方案中。\n", "AbstractRuleCollectTreeListPlugin_6", "taxc-totf", new Object[0]),
                          rule.getDynamicObject("rule").getString("name"), sharePlan.getString("name")));
                  collectRuleIds.removeIf(item -> item.longValue() == existsRuleId);
               }
            }
         }
         // The error message does not stop the save; the remaining rules are still added.
         if (StringUtil.isNotEmpty(errorMeg)) {
            this.getView().showMessage(ResManager.loadKDString("指定共享方案失败。", "AbstractRuleCollectTreeListPlugin_7", "taxc-totf", new Object[0]), errorMeg.toString(), MessageTypes.Default);
         }
         for (DynamicObject sharePlan : sharePlanArray) {
            DynamicObjectCollection ruleentity = sharePlan.getDynamicObjectCollection("ruleentity");
            // Each remaining rule id is appended as a new entry to every chosen plan.
            for (Long ruleId : collectRuleIds) {
               DynamicObject entryObject = ruleentity.addNew();
               entryObject.set("rule", ruleId);
            }
         }
         // All chosen plans are saved, even when every rule was dropped and no entries were added.
         SaveServiceHelper.save(sharePlanArray);
         // The success notice appears only when no duplicates were found.
         if (StringUtil.isBlank(errorMeg)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("分配成功。", "AbstractRuleCollectTreeListPlugin_8", "taxc-totf", new Object[0]));
         }
      }
      if ("downloadrule".equals(closedCallBackEvent.getActionId())) {
         List<Object> orgList;
         // Org and rule type are read from the filters again, because the callback returns only
         // the selected preset rules.
         if (this.getControlFilters().getFilters().get("org.id") == null) {
            // 未选择
            orgList = new ArrayList<>(0);
         } else {
            // 已选择
            orgList = ((ControlFilter) this.getControlFilters().getFilters().get("org.id")).getValue();
         }
         List<Object> ruletypeList;
         if (this.getControlFilters().getFilters().get("ruletype") == null) {
            // 未选择
            ruletypeList = new ArrayList<>(0);
         } else {
            // 已选择
            ruletypeList = ((ControlFilter) this.getControlFilters().getFilters().get("ruletype")).getValue();
         }
         Object returnData = closedCallBackEvent.getReturnData();
         // An empty org filter, an empty rule type filter or a cancelled dialog ends the handling
         // without calling the service.
         if (kd.bos.orm.util.CollectionUtils.isEmpty(orgList) || kd.bos.orm.util.CollectionUtils.isEmpty(ruletypeList) || null == returnData) return;
         Long org = Long.parseLong(String.valueOf(orgList.get(0)));
         String ruleType = String.valueOf(ruletypeList.get(0));
         // 已选的预置规则
         List<ListSelectedRow> presetRuleSelectedRow = (List<ListSelectedRow>) returnData;
         // Each primary key is cast to Long, so the preset-rule list must return Long keys.
         List<Long> ruleList = presetRuleSelectedRow.stream().map(item -> (Long) item.getPrimaryKeyValue()).collect(Collectors.toList());
         // Calls the remote preset-rule service with the rule ids, org and rule type, and shows
         // the returned data text when a result comes back.
         TaxResult<String> downloadResult = ServiceInvokeUtils.invokeTaxcTpoService(Map.class, "PresetRuleService", "downloadRule", new Object[]{ruleList, org, ruleType});
         if (null != downloadResult) {
            this.getView().showMessage(downloadResult.getData());
         }
      }
   }

   @Override
   public void treeNodeClick(TreeNodeEvent e) {
      super.treeNodeClick(e);
   }

   @Override
   public void billListHyperLinkClick(HyperLinkClickArgs args) {
      // The default hyperlink handling is cancelled, and the rule is opened in EDIT status in the
      // form that matches its group.
      args.setCancel(true);
      BillList list = (BillList) this.getControl("billlistap");
      ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
      Long pkid = (Long) currentSelectedRowInfo.getPrimaryKeyValue();
      DynamicObject ruleObject = this.getSelectBill(pkid);
      Long groupId = ruleObject.getDynamicObject("group").getLong("id");
      String formId = RuleTypeEnum.getStrategyByGroupId(groupId).getEntry();
      BillShowParameter showParameter = new BillShowParameter();
      showParameter.setFormId(formId);
      showParameter.setPkId(pkid);
      showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
      showParameter.setStatus(OperationStatus.EDIT);
      showParameter.setCustomParam("groupId", groupId);
      this.getView().showForm(showParameter);
   }

   /**
    * Loads the full rule record, including its group, org and ruletype references.
    */
   private DynamicObject getSelectBill(Long pkid) {
      return BusinessDataServiceHelper.loadSingle(pkid, TOTF_ALL_RULE_CONFIG);
   }

   public Long getCreateOrgId() {
      List<Long> selectedMainOrgIds = this.getSelectedMainOrgIds();
      Long orgId;
      // A single selected main org is used when there is exactly one; with none or several, the
      // request's org is used.
      if (selectedMainOrgIds.size() != 1) {
         orgId = RequestContext.get().getOrgId();
      } else {
         orgId = selectedMainOrgIds.get(0);
      }
      // When the chosen org is not a tax main, the default org is tried instead. For example, with
      // org 5 rejected and default org 7 accepted, 7 is returned; if 5 is itself the default, or 7
      // is also rejected, 0 is returned.
      if (!TaxcMainDataServiceHelper.isTaxcMainByOrgId(orgId).getData()) {
         // 登录组织不是纳税主体
         if (orgId.compareTo(PermissionUtils.getDefaultOrgId()) == 0) {
            // orgId就是默认组织,上面已经明确了不是纳税主体
            return 0L;
         } else if (!TaxcMainDataServiceHelper.isTaxcMainByOrgId(PermissionUtils.getDefaultOrgId()).getData()) {
            // 默认组织不是纳税主体
            return 0L;
         }
         orgId = PermissionUtils.getDefaultOrgId();
      }
      return orgId;
   }
}
