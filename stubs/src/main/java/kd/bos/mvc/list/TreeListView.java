// Stand-in for the host platform's tree list view: a list whose rows follow the node chosen in a group tree beside it.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.form.FormMetadata;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Opened like a list whose plug-ins include an AbstractTreeListPlugin. forms.properties names the list entity's group
 * field ({@code entity.@tree=group}); references.properties gives the group entity, whose rows become the nodes.
 * The tree is control "treeview"; the user clicks a node with {@code TreeView.treeNodeClick(id)}. Items of the
 * toolbar "toolbarap" run the operation of the same key.
 */
public class TreeListView extends ListView {

    private final String groupField;
    private final TreeListModel treeModel;
    private final TreeView treeView = new TreeView("treeview", this);
    private final List<String> listColumns = new ArrayList<>();

    public TreeListView(ListShowParameter parameter, FormView parent, String entity) {
        super(parameter, parent, entity);
        groupField = FormMetadata.line(getBillFormId() + ".@tree").trim();
        treeModel = new TreeListModel(EntityMetadataCache.getDataEntityType(getBillFormId()).getReference(groupField));
    }

    public TreeListModel getTreeModel() {
        return treeModel;
    }

    /** The keys of the list's columns, after beforeCreateListColumns. */
    public List<String> getListColumns() {
        return listColumns;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        return "treeview".equals(key) ? (T) treeView : super.getControl(key);
    }

    /** The tree toolbar, the nodes (refreshNode) and the columns, with the root chosen; then the list. */
    @Override
    protected boolean openAsList() {
        EventObject e = new EventObject(this);
        fireTree(p -> p.initTreeToolbar(e));
        RefreshNodeEvent refresh = new RefreshNodeEvent(treeView);
        fireTree(p -> p.refreshNode(refresh));
        treeView.addNode(treeModel.getRoot());
        createListColumns();
        return super.openAsList();
    }

    private void fireTree(java.util.function.Consumer<AbstractTreeListPlugin> event) {
        fire(p -> {
            if (p instanceof AbstractTreeListPlugin) {
                event.accept((AbstractTreeListPlugin) p);
            }
        });
    }

    private void createListColumns() {
        String line = FormMetadata.line(getBillFormId() + ".@columns");
        List<IListColumn> columns = new ArrayList<>();
        if (line != null && !line.isBlank()) {
            Arrays.stream(line.split(",")).forEach(key -> columns.add(new ListColumn(key.trim())));
        }
        BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(columns);
        fireTree(p -> p.beforeCreateListColumns(args));
        listColumns.clear();
        args.getListColumns().forEach(column -> listColumns.add(column.getListFieldKey()));
    }

    /** The node becomes the current one; the columns are built again and the rows reload. */
    public void showNode(String nodeId) {
        treeModel.setCurrentNodeId(nodeId);
        createListColumns();
        loadRows();
    }

    /** Below a group node the list shows that group's rows only. */
    @Override
    protected List<QFilter> nodeFilters() {
        Object node = treeModel.getCurrentNodeId();
        return node == null || TreeListModel.ROOT_ID.equals(node) ? List.of()
                : List.of(new QFilter(groupField, "=", Long.valueOf(node.toString())));
    }

    /** A click on an item of the toolbar "toolbarap" that went through runs the operation of the item's key. */
    @Override
    public boolean itemClick(String toolbarKey, String itemKey) {
        boolean clicked = super.itemClick(toolbarKey, itemKey);
        if (clicked && "toolbarap".equals(toolbarKey)) {
            invokeOperation(itemKey);
        }
        return clicked;
    }

    /** The user opens the picker of a filter-panel field ("org.id"): the rows of the referenced entity that it lists. */
    public List<DynamicObject> filterF7(String fieldName) {
        BeforeFilterF7SelectEvent evt = new BeforeFilterF7SelectEvent();
        fireTree(p -> p.filterContainerBeforeF7Select(evt));
        String entity = EntityMetadataCache.getDataEntityType(getBillFormId()).getReference(fieldName.split("\\.")[0]);
        return Arrays.asList(BusinessDataServiceHelper.load(entity, "id", evt.getQfilters().toArray(new QFilter[0])));
    }
}
