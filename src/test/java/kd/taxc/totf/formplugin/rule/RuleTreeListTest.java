/*
 * Tests the tree list of all ledger-project rules, grouped by rule group. Setup stores a group
 * row, then org A as both tax org and login org, then three rules. R1 is a public water-fund rule;
 * it also has a row in the water-fund rule table under the same id. R2 is a private rule in the
 * STBCBCF group, stored only in the all-rules list. R3 is public and belongs to group 1L. The
 * tests click tree nodes, toolbar items and links, then check list rows, columns, opened child
 * views and the stored rows.
 */
package kd.taxc.totf.formplugin.rule;

import static kd.taxc.totf.TestData.id;
import static kd.taxc.totf.TestData.save;
import static kd.taxc.totf.formplugin.rule.RuleTestData.STBCBCF_GROUP;
import static kd.taxc.totf.formplugin.rule.RuleTestData.WATERFUND_GROUP;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListView;
import kd.bos.orm.MemoryStore;
import kd.taxc.totf.TestData;

/** The ledger-project rule tree list (TysbRuleConllectTreeListPlugin on AbstractRuleCollectTreeListPlugin). */
class RuleTreeListTest {

    private long orgA;
    private long r1;
    private long r2;

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        // This group row has parent 1L; the root's children asserted later hold only the two
        // preset groups.
        save("totf_tysb_rule_group", "name", "其他", "parent", 1L);
        orgA = RuleTestData.taxOrg("A", null);
        RequestContext.get().setOrgId(orgA);
        r1 = RuleTestData.waterFundRule(orgA, "public", "R1");
        // R2 exists only in the all-rules list, with no water-fund form row behind it.
        r2 = id(save("totf_all_rule_config", "org", orgA, "ruletype", "private", "name", "R2", "enable", "1", "group", STBCBCF_GROUP));
        // R3, in group 1L, is absent from the list's opening rows (R1, R2).
        save("totf_all_rule_config", "org", orgA, "ruletype", "public", "name", "R3", "enable", "1", "group", 1L);
    }

    private TreeListView openList() {
        return (TreeListView) FormView.open("totf_all_rule_config_list", new ListShowParameter());
    }

    /**
     * Returns the name of each list row, in list order.
     */
    private static List<String> names(ListView list) {
        return list.getBillList().getRows().stream().map(row -> row.getString("name")).collect(Collectors.toList());
    }

    @Test
    void groupTreeNarrowsTheRules() {
        TreeListView list = openList();

        TreeNode root = list.getTreeModel().getRoot();
        assertEquals("台账项目规则", root.getText());
        // The root lists the water-fund group first, then the STBCBCF group.
        assertEquals(List.of(String.valueOf(WATERFUND_GROUP), String.valueOf(STBCBCF_GROUP)),
                root.getChildren().stream().map(TreeNode::getId).collect(Collectors.toList()));
        assertEquals(List.of("R1", "R2"), names(list));
        assertEquals(List.of("name", "ruletype"), list.getListColumns());
        assertFalse(list.isVisible("flexpanel_treebtn"));
        // This org is saved after the list is open and has no tax main, and the org filter still
        // offers only A.
        RuleTestData.org("no tax main", null);
        assertEquals(List.of(orgA), list.filterF7("org.id").stream().map(TestData::id).collect(Collectors.toList()));

        ((TreeView) list.getControl("treeview")).treeNodeClick(String.valueOf(STBCBCF_GROUP));

        assertEquals(List.of("R2"), names(list));
        // Narrowing to the STBCBCF group keeps only R2 and adds the zszm project-name column.
        assertEquals(List.of("name", "ruletype", "zszm.projectname"), list.getListColumns());
    }

    @Test
    void newRuleNeedsAGroupAndOpensItsForm() {
        TreeListView list = openList();

        // With no group node chosen, a new rule is refused with an error, and no form opens.
        list.itemClick("toolbarap", "private");
        assertEquals(List.of("请先选择规则分组子节点。"), list.getMessages("error"));
        assertTrue(list.getChildren().isEmpty());

        ((TreeView) list.getControl("treeview")).treeNodeClick(String.valueOf(WATERFUND_GROUP));
        list.itemClick("toolbarap", "private");

        FormView rule = list.getChildren().get(0);
        assertEquals("totf_rule_waterfund", rule.getFormShowParameter().getFormId());
        // The new rule form takes the login org, the rule type of the clicked item and the chosen
        // group.
        assertEquals(orgA, rule.getModel().getDataEntity().getLong("org"));
        assertEquals("private", rule.getModel().getValue("ruletype"));
        assertEquals(WATERFUND_GROUP, rule.getModel().getDataEntity().getLong("group"));

        list.itemClick("toolbarap", "batchdownloadrule");
        ListView presets = (ListView) list.getChildren().get(1);
        assertEquals("tpo_rule", presets.getBillFormId());
        // The batch download opens the preset rule list and passes the operation source as a
        // custom parameter.
        assertEquals("downloadFromBusiness", presets.getFormShowParameter().getCustomParam("operateSource"));
    }

    @Test
    void copyAndEditOpenTheRuleForm() {
        TreeListView list = openList();
        list.getBillList().selectRows(r1);

        list.itemClick("toolbarap", "copy");
        list.getBillList().clickHyperLink("name", r1);

        FormView copy = list.getChildren().get(0);
        // The copy has id 0, so it is a new bill that holds R1's name and org.
        assertEquals(0L, copy.getModel().getDataEntity().getLong("id"));
        assertEquals("R1", copy.getModel().getValue("name"));
        assertEquals(orgA, copy.getModel().getDataEntity().getLong("org"));
        FormView edit = list.getChildren().get(1);
        assertEquals(OperationStatus.EDIT, edit.getFormShowParameter().getStatus());
        assertEquals(r1, edit.getModel().getDataEntity().getLong("id"));
        // The edit view gets the rule's group id as a custom parameter, as a Number.
        assertEquals(WATERFUND_GROUP, ((Number) edit.getFormShowParameter().getCustomParam("groupId")).longValue());
        assertTrue(edit.getFormShowParameter() instanceof BillShowParameter);
    }

    @Test
    void disableReachesTheRuleForm() {
        TreeListView list = openList();
        list.getBillList().selectRows(r1);

        list.itemClick("toolbarap", "disable");

        // Disabling changes both rows that share id r1: the all-rules row and the water-fund rule
        // row. This is why `waterFundRule` saves both rows under one id.
        assertEquals("0", MemoryStore.find("totf_all_rule_config", r1).getString("enable"));
        assertEquals("0", MemoryStore.find("totf_rule_waterfund", r1).getString("enable"));
    }

    @Test
    void chosenRulesJoinTheChosenPlansOnce() {
        long r4 = RuleTestData.waterFundRule(orgA, "public", "R4");
        // P already holds r1 before the rules are given to plans.
        DynamicObject p = save("totf_shareplan", "name", "P", "createorg", orgA);
        p.getDynamicObjectCollection("ruleentity").addNew().set("rule", r1);
        save(p);
        long q = id(save("totf_shareplan", "name", "Q", "createorg", orgA));
        // This plan belongs to another org, so the picker must leave it out.
        save("totf_shareplan", "name", "other org", "createorg", RuleTestData.org("B", null));
        TreeListView list = openList();
        list.getBillList().selectRows(r1, r4);

        list.itemClick("toolbarap", "allocationshareplan");
        ListView picker = (ListView) list.getChildren().get(0);
        assertEquals(List.of("P", "Q"), names(picker));
        picker.getBillList().selectRows(id(p), q);
        picker.returnSelectedRows();

        // r4 is appended to P after r1, and r1 is not added twice.
        assertEquals(List.of(r1, r4), ruleIds(id(p)));
        // r1 already belongs to P, so Q receives only r4. The message names R1, and no success
        // message is shown.
        assertEquals(List.of(r4), ruleIds(q));
        assertTrue(list.getMessages("message").get(0).contains("R1"));
        assertTrue(list.getMessages("success").isEmpty());
    }

    @Test
    void privateRuleGetsNoPlan() {
        TreeListView list = openList();
        list.getBillList().selectRows(r2);

        list.itemClick("toolbarap", "allocationshareplan");

        // A private rule cannot go into a share plan, so the plan picker never opens.
        assertEquals(List.of("自用规则不能指定共享方案，请重新选择。"), list.getMessages("error"));
        assertTrue(list.getChildren().isEmpty());
    }

    /**
     * Returns the rule ids of a stored plan's rule rows, in row order.
     */
    private static List<Long> ruleIds(long plan) {
        return MemoryStore.find("totf_shareplan", plan).getDynamicObjectCollection("ruleentity").stream()
                .map(row -> row.getLong("rule_id")).collect(Collectors.toList());
    }
}
