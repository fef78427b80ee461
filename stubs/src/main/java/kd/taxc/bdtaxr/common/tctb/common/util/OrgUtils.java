// Replacement for the sibling tax module's org utilities: group declaration read from `tctb_org_group_latest`, the org tree, org pickers.
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;

public class OrgUtils {

    private static final String ORG_GROUP = "tctb_org_group_latest";

    /**
     * How the org declares this tax in the period: its `orgrow.declaration` in an effective group
     * ("2" the group declares for its members, "3" an assessed member), or "1" (on its own) outside any group.
     */
    public static String getOrgGroupDeclaration(Long orgId, String taxType, Date start, Date end) {
        DynamicObject row = QueryServiceHelper.queryOne(ORG_GROUP, "orgrow.declaration as declaration",
                groupFilters(taxType, start, end, new QFilter("orgrow.orgid", "=", orgId)));
        return row == null ? "1" : row.getString("declaration");
    }

    /** The same, for each of the orgs. */
    public static Map<Long, String> getOrgGroupDeclaration(List<Long> orgIds, String taxType, Date start, Date end) {
        Map<Long, String> declarations = new HashMap<>();
        orgIds.forEach(orgId -> declarations.put(orgId, getOrgGroupDeclaration(orgId, taxType, start, end)));
        return declarations;
    }

    /** The member orgs, in entry order, of the effective groups that the root org belongs to. */
    public static List<Long> getOrgGroupDetails(Long rootOrgId, String taxType, Date start, Date end) {
        List<Long> groupIds = new ArrayList<>();
        QueryServiceHelper.query(ORG_GROUP, "id", groupFilters(taxType, start, end, new QFilter("orgrow.orgid", "=", rootOrgId)))
                .forEach(row -> groupIds.add(row.getLong("id")));
        List<Long> orgIds = new ArrayList<>();
        QueryServiceHelper.query(ORG_GROUP, "orgrow.orgid as orgid", new QFilter[]{new QFilter("id", "in", groupIds)})
                .forEach(row -> {
                    if (!orgIds.contains(row.getLong("orgid"))) {
                        orgIds.add(row.getLong("orgid"));
                    }
                });
        return orgIds;
    }

    /** Limits an org picker to the tax mains. The three further conditions are left null by the callers here. */
    public static void addFilterByConditionBeforeF7Select(BeforeF7SelectEvent evt, IFormView view, String appId,
            String taxType, String permItem) {
        evt.getCustomQFilters().add(new QFilter("id", "in", TaxcMainDataServiceHelper.queryTaxcMainOrgIds().getData()));
    }

    /** Limits a filter-panel org picker to the tax mains. */
    public static void listFilterByIsTaxpayerAndEnableAndAudit(BeforeFilterF7SelectEvent args) {
        args.getQfilters().add(new QFilter("id", "in", TaxcMainDataServiceHelper.queryTaxcMainOrgIds().getData()));
    }

    /**
     * Fills the tree with the stored orgs (bos_org, named by name), each below its parent org (field parent), and
     * caches the root node's JSON under the tree's key. An org whose parent is not stored hangs below the first such org.
     */
    public static void buildOrgTree(IFormView view, TreeView treeView, IPageCache cache) {
        Map<Long, TreeNode> nodes = new LinkedHashMap<>();
        List<DynamicObject> orgs = MemoryStore.rows("bos_org");
        orgs.forEach(org -> nodes.put(org.getLong("id"), new TreeNode(null, org.getString("id"), org.getString("name"))));
        TreeNode root = null;
        for (DynamicObject org : orgs) {
            TreeNode node = nodes.get(org.getLong("id"));
            TreeNode parent = nodes.get(org.getLong("parent_id"));
            if (parent == null || parent == node) {
                parent = root;
            }
            if (parent == null) {
                root = node;
            } else {
                node.setParentid(parent.getId());
                parent.addChild(node);
            }
        }
        if (root != null) {
            treeView.addNode(root);
            cache.put(treeView.getKey(), SerializationUtils.toJsonString(root));
        }
    }

    /** The org's status ("2" usable), or null when it is not stored. */
    public static String getOrgStatusById(String orgId) {
        DynamicObject org = MemoryStore.find("bos_org", orgId);
        return org == null ? null : org.getString("status");
    }

    /** The id of the default org view (the administrative one). */
    public static Long getLocalDefaultViewId() {
        return 1L;
    }

    private static QFilter[] groupFilters(String taxType, Date start, Date end, QFilter member) {
        return new QFilter[]{new QFilter("status", "=", "2"), new QFilter("taxtype", "=", taxType), member,
                new QFilter("effectdate", "<=", start),
                new QFilter("invaliddate", "is null", null).or(new QFilter("invaliddate", ">=", end))};
    }
}
