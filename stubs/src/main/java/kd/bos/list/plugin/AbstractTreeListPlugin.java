// Stand-in for the host platform's tree list plug-in base: a list plug-in with the group tree's model and hooks.
package kd.bos.list.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.mvc.list.TreeListView;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin implements TreeNodeClickListener {

    public TreeListModel getTreeModel() {
        return ((TreeListView) getView()).getTreeModel();
    }

    /** The base hears clicks on the tree's nodes. */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView tree = getControl("treeview");
        tree.addTreeNodeClickListener(this);
    }

    public void initTreeToolbar(EventObject e) {
    }

    /** Builds the nodes below the root from the group rows that the tree model's filter and order give. */
    public void refreshNode(RefreshNodeEvent e) {
        getTreeModel().refreshNode();
    }

    /** The clicked node becomes the current one, and the list shows its rows. */
    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        ((TreeListView) getView()).showNode(String.valueOf(e.getNodeId()));
    }

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }

    /** The main orgs chosen in the filter panel (field "org.id"). */
    public List<Long> getSelectedMainOrgIds() {
        List<Long> orgIds = new ArrayList<>();
        getControlFilters().getFilter("org.id").forEach(value -> orgIds.add(Long.valueOf(value.toString())));
        return orgIds;
    }
}
