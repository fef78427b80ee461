/*
 * Relabels the root of the rule-collection tree after the parent class has refreshed it, and
 * overrides the hooks that give the share-plan form id and a fixed parent tree id.
 */
package kd.taxc.totf.formplugin.rule;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.RefreshNodeEvent;

public class TysbRuleConllectTreeListPlugin extends AbstractRuleCollectTreeListPlugin {

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);
        TreeNode root = this.getTreeModel().getRoot();
        root.setText(ResManager.loadKDString("台账项目规则", "TysbRuleConllectTreeListPlugin_0", "taxc-totf"));
    }

    @Override
    protected String sharePlanFormId() {
        return "totf_shareplan";
    }

    @Override
    protected Long getParentTreeId() {
        return 2015937644915316736L;
    }

}
