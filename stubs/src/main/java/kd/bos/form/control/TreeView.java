// Stand-in for the host platform's tree control: its nodes, the focused node, and the listeners told of a click.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {

    private final List<TreeNodeClickListener> listeners = new ArrayList<>();
    private TreeNode root;
    private String focusNodeId;

    public TreeView(String key, IFormView view) {
        super(key, view);
    }

    /** A listener added twice hears each click once. */
    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** The tree shows this node with the nodes below it. */
    public void addNode(TreeNode node) {
        root = node;
    }

    public void deleteAllNodes() {
        root = null;
        focusNodeId = null;
    }

    public TreeNode getRoot() {
        return root;
    }

    public void focusNode(TreeNode node) {
        focusNodeId = node == null ? null : node.getId();
    }

    public String getFocusNodeId() {
        return focusNodeId;
    }

    /** The user clicks the node with this id: it gets the focus and the listeners hear it. */
    public void treeNodeClick(String nodeId) {
        focusNodeId = nodeId;
        TreeNodeEvent evt = new TreeNodeEvent(this, nodeId);
        new ArrayList<>(listeners).forEach(listener -> listener.treeNodeClick(evt));
    }
}
