// Replacement for the sibling tax module's tree search: nodes by text, and stepping from node to node.
package kd.taxc.bdtaxr.common.util.tree;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;

public class SearchUtil {

    /** The nodes, from the root down in tree order, whose text contains the text. */
    public static List<TreeNode> getList(String text, TreeNode root) {
        List<TreeNode> found = new ArrayList<>();
        for (TreeNode node : nodes(root)) {
            if (text != null && node.getText() != null && node.getText().contains(text)) {
                found.add(node);
            }
        }
        return found;
    }

    /**
     * The previous (key is btns[0]) or next (btns[1]) node, in tree order, from the focused one is checked; each
     * button is enabled only while there is a node its way.
     */
    public static void getLeftOrRight(IPageCache cache, IFormView view, String key, TreeView treeView, String[] btns,
            String treeKey) {
        List<TreeNode> nodes = nodes(treeView.getRoot());
        int index = -1;
        for (int i = 0; i < nodes.size(); i++) {
            if (nodes.get(i).getId().equals(treeView.getFocusNodeId())) {
                index = i;
            }
        }
        int next = btns[0].equals(key) ? index - 1 : index + 1;
        if (next >= 0 && next < nodes.size()) {
            TreeUtils.checkNode(cache, treeView, nodes.get(next).getId());
            index = next;
        }
        view.setEnable(index > 0, btns[0]);
        view.setEnable(index < nodes.size() - 1, btns[1]);
    }

    private static List<TreeNode> nodes(TreeNode root) {
        List<TreeNode> nodes = new ArrayList<>();
        if (root != null) {
            nodes.add(root);
            root.getChildren().forEach(child -> nodes.addAll(nodes(child)));
        }
        return nodes;
    }
}
