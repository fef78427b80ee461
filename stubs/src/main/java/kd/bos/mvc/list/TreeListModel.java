// Stand-in for the host platform's tree model of a tree list: the group tree's filter, query params, root and current node.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TreeListModel {

    /** The id of the root node, which stands for all groups. */
    public static final String ROOT_ID = "root";

    private final String groupEntity;
    private final List<QFilter> treeFilter = new ArrayList<>();
    private final Map<String, Object> queryParas = new HashMap<>();
    private final TreeNode root = new TreeNode(null, ROOT_ID, "");
    private Object currentNodeId = ROOT_ID;

    public TreeListModel(String groupEntity) {
        this.groupEntity = groupEntity;
    }

    /** Filters of the group rows that become nodes. */
    public List<QFilter> getTreeFilter() {
        return treeFilter;
    }

    /** Query parameters of the nodes, such as "order". */
    public Map<String, Object> getQueryParas() {
        return queryParas;
    }

    public TreeNode getRoot() {
        return root;
    }

    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    public void setCurrentNodeId(Object currentNodeId) {
        this.currentNodeId = currentNodeId;
    }

    /** The root's child nodes: the stored group rows that the tree filter lets through, in the "order", named by name. */
    public void refreshNode() {
        root.getChildren().clear();
        Object order = queryParas.get("order");
        for (DynamicObject group : BusinessDataServiceHelper.load(groupEntity, "id,name",
                treeFilter.toArray(new QFilter[0]), order == null ? null : order.toString())) {
            root.addChild(new TreeNode(ROOT_ID, String.valueOf(group.getPkValue()), group.getString("name")));
        }
    }
}
