// Replacement for the sibling tax module's org-tree utilities.
package kd.taxc.bdtaxr.common.tctb.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.orm.MemoryStore;
import kd.bos.permission.api.HasPermOrgResult;

public class TreeUtils {

    /** Focuses the tree's node with this id and gives it; null (nothing focused) when the tree has none. */
    public static TreeNode getTreeNode(IPageCache cache, TreeView treeView, String nodeId) {
        TreeNode node = treeView.getRoot() == null || nodeId == null ? null : treeView.getRoot().getTreeNode(nodeId);
        if (node != null) {
            treeView.focusNode(node);
        }
        return node;
    }

    /** Selects the node as the user's click would: it gets the focus and the tree's click listeners hear it. */
    public static void checkNode(IPageCache cache, TreeView treeView, String nodeId) {
        if (getTreeNode(cache, treeView, nodeId) != null) {
            treeView.treeNodeClick(nodeId);
        }
    }

    /** Selects the tree's first node, its root. */
    public static void checkFirstNode(IPageCache cache, TreeView treeView) {
        if (treeView.getRoot() != null) {
            checkNode(cache, treeView, treeView.getRoot().getId());
        }
    }

    /** The stored orgs (bos_org) that the result permits: all of them, or those it names. */
    public static DynamicObjectCollection queryOrgListHasPermission(HasPermOrgResult permOrgs, boolean onlyTaxOrg) {
        DynamicObjectCollection orgs = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType("bos_org"), null);
        for (DynamicObject org : MemoryStore.rows("bos_org")) {
            if (permOrgs.hasAllOrgPerm() || permOrgs.getHasPermOrgs().contains(org.getLong("id"))) {
                orgs.add(org);
            }
        }
        return orgs;
    }
}
