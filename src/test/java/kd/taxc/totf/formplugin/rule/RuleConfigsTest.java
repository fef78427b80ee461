/*
 * Tests the water-fund and whsyjsf rule-config forms and the pickers of the whsyjsf rule bill
 * against the in-memory store. Each test clears the store and builds a small org tree: tax orgs A
 * (root) and B (below A), plus plain org C below A. A is set as the login org. Each test then
 * drives the form with searches, tree clicks, row picks, clicks and custom events, and checks the
 * entry rows, messages and child views that result. `open` passes rule type "private", so the
 * lists leave out public rules.
 */
package kd.taxc.totf.formplugin.rule;

import static kd.taxc.totf.TestData.bill;
import static kd.taxc.totf.TestData.id;
import static kd.taxc.totf.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.taxc.totf.TestData;

/** The rule-config forms (TzRuleConfigsPlugin, WhsyjsfRuleConfigsPlugin) and the rule template's pickers (TysbRuleTemplatePlugin). */
class RuleConfigsTest {

    private long orgA;
    private long orgB;
    private long orgC;

    @BeforeEach
    void setUp() {
        // Clearing first lets later assertions count rows, messages and child views exactly, with
        // nothing carried over from another test.
        MemoryStore.clear();
        orgA = RuleTestData.taxOrg("A", null);
        orgB = RuleTestData.taxOrg("B", orgA);
        // C is made with `org` rather than `taxOrg`, so it has no tax main; the tree click on C
        // later relies on that.
        orgC = RuleTestData.org("C", orgA);
        // The login org decides which org's rules the config forms list when they open.
        RequestContext.get().setOrgId(orgA);
    }

    private static FormView open(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam("ruletype", "private");
        return FormView.open(formId, parameter);
    }

    /**
     * Returns one field of each entry row, in row order, so a list comparison checks both which
     * rules show and how they are ordered.
     */
    private static List<Object> rows(FormView view, String entry, String field) {
        return view.getModel().getEntryEntity(entry).stream().map(row -> row.get(field)).collect(Collectors.toList());
    }

    @Test
    void waterFundRulesFollowTheChosenOrg() {
        // RA2 is public, so the private-type form must skip it even though it belongs to A.
        RuleTestData.waterFundRule(orgA, "private", "RA1");
        RuleTestData.waterFundRule(orgA, "public", "RA2");
        long rb1 = RuleTestData.waterFundRule(orgB, "private", "RB1");
        FormView view = open("totf_waterfund_ruleconfig");
        // Only RA1 shows: it is A's only private rule, and A is the login org.
        assertEquals(List.of("RA1"), rows(view, "waterfundentity", "waterfundrulename"));

        Search search = view.getControl("entitysearchap");
        search.enter("B");
        assertEquals(List.of("RB1"), rows(view, "waterfundentity", "waterfundrulename"));
        // A search with no matching org gives a tip, and the list stays on B's rule, as the check
        // after the tree click shows.
        search.enter("Z");
        assertEquals(List.of("暂无相关数据。"), view.getMessages("tip"));
        ((TreeView) view.getControl("treeviewap")).treeNodeClick(String.valueOf(orgC));
        assertEquals(1, view.getMessages("error").size());
        // Clicking C, which has no tax main, gives an error and leaves B's rule RB1 in the list.
        assertEquals(List.of(rb1), rows(view, "waterfundentity", "waterfundid"));

        view.click("waterfundruleadd");
        ((EntryGrid) view.getControl("waterfundentity")).selectRows(0);
        view.click("labelap_enable");

        // The add form takes the org now shown (B) and the private type, not the login org.
        FormView added = view.getChildren().get(0);
        assertEquals(orgB, added.getModel().getDataEntity().getLong("org"));
        assertEquals("private", added.getModel().getValue("ruletype"));
        // The second child is the selected row's rule, opened for edit.
        FormView opened = view.getChildren().get(1);
        assertEquals(OperationStatus.EDIT, opened.getFormShowParameter().getStatus());
        assertEquals("RB1", opened.getModel().getValue("name"));

        // This event with the private type only adds a second error; the child count stays at two.
        view.customEvent("addNewRule", "{\"ruletype\":\"private\"}");
        assertEquals(2, view.getMessages("error").size());
        assertEquals(2, view.getChildren().size());

        view.click("waterfundruleadd");
        assertEquals(OperationStatus.ADDNEW, view.getChildren().get(2).getFormShowParameter().getStatus());
        // Stepping the search back returns the list to A's rule RA1.
        view.click("searchbefore");
        assertEquals(List.of("RA1"), rows(view, "waterfundentity", "waterfundrulename"));
    }

    @Test
    void whsyjsfRulesOfTheLoginOrgOpenInTheirForm() {
        long item = id(save("tpo_zspm", "number", "0096"));
        // The rule links to a collection item, so the taxname column can show that item's number.
        long rule = id(save("totf_rule_whsyjsf", "org", orgA, "ruletype", "private", "name", "WA1", "enable", "1",
                "collectionitem", item));
        save("totf_rule_whsyjsf", "org", orgB, "ruletype", "private", "name", "WB1", "enable", "1");
        FormView view = open("totf_whsyjsf_ruleconfig");
        assertEquals(List.of("WA1"), rows(view, "whsyjsfentity", "whsyjsfrulename"));
        // The taxname column shows the linked item's number, "0096".
        assertEquals(List.of("0096"), rows(view, "whsyjsfentity", "taxname"));

        ((EntryGrid) view.getControl("whsyjsfentity")).selectRows(0);
        view.click("whsyjsfruleadd");
        view.click("labelap_enable");

        assertEquals(OperationStatus.ADDNEW, view.getChildren().get(0).getFormShowParameter().getStatus());
        FormView opened = view.getChildren().get(1);
        assertEquals("totf_rule_whsyjsf", opened.getFormShowParameter().getFormId());
        // The view opened from the selected row is the whsyjsf rule bill loaded with the saved
        // rule's id.
        assertEquals(rule, opened.getModel().getDataEntity().getLong("id"));
        // With no search text entered, stepping forward moves the list on to B's rule WB1.
        view.click("searchnext");
        assertEquals(List.of("WB1"), rows(view, "whsyjsfentity", "whsyjsfrulename"));
    }

    @Test
    void templatePickersOfferTheAllowedTablesAndTheItemsOfTheCollectionItem() {
        // T2 is an entity object that the table picker must not offer.
        long other = id(save("bos_entityobject", "name", "T2"));
        long c1 = id(save("tpo_zspm", "number", "C1"));
        long c2 = id(save("tpo_zspm", "number", "C2"));
        long z1 = id(save("tpo_tysbsf_bizdef_entry", "name", "Z1", "parent", c1));
        // Z2 belongs to the other collection item, so it must not appear while c1 is chosen.
        save("tpo_tysbsf_bizdef_entry", "name", "Z2", "parent", c2);
        FormView view = bill("totf_rule_whsyjsf");
        BasedataEdit zszm = view.getControl("zszm");

        // With no collection item chosen, the zszm picker opens nothing and asks for a collection
        // item first.
        assertNull(zszm.showF7());
        assertEquals(List.of("请先选择征收品目。"), view.getMessages("error"));
        List<Long> tables = ((BasedataEdit) view.getControl("table")).showF7().stream().map(TestData::id).collect(Collectors.toList());
        // The table picker offers seven entries, and T2 is not among them.
        assertEquals(7, tables.size());
        assertFalse(tables.contains(other));

        view.getModel().setValue("collectionitem", c1);
        // Only Z1 has c1 as its parent, so the picker offers one row.
        assertEquals(1, zszm.showF7().size());
        assertTrue(zszm.selectF7(z1));
        view.getModel().setValue("collectionitem", c2);
        // Changing the collection item clears the zszm already chosen, because Z1 does not belong
        // to c2.
        assertNull(view.getModel().getValue("zszm"));
    }
}
