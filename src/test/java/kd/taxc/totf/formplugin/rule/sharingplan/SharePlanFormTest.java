/*
 * Tests the card form that edits share plans for ledger-project rules. Setup makes tax orgs A and
 * B (B below A) with A as the login org. It adds public water-fund rules R1 and R2 and saves plan
 * P1, created by A, holding R1 and sharing to B. The tests add plans, rules and orgs, save, switch
 * cards, close the form and delete rows. They answer each confirm and check the model, the
 * messages and the stored plans.
 */
package kd.taxc.totf.formplugin.rule.sharingplan;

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

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.taxc.totf.TestData;
import kd.taxc.totf.formplugin.rule.RuleTestData;

/** The share plans of the ledger-project rules as cards (TotfSharePlanFormPlugin on AbstractSharePlanFormPlugin). */
class SharePlanFormTest {

    private long orgA;
    private long orgB;
    private long r1;
    private long r2;
    private long p1;

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        orgA = RuleTestData.taxOrg("A", null);
        orgB = RuleTestData.taxOrg("B", orgA);
        RequestContext.get().setOrgId(orgA);
        r1 = RuleTestData.waterFundRule(orgA, "public", "R1");
        r2 = RuleTestData.waterFundRule(orgA, "public", "R2");
        // The plan is saved once to get a row, filled with one rule and one shared org, then saved
        // again. The id is read only after the second save.
        DynamicObject plan = save("totf_shareplan", "name", "P1", "createorg", orgA);
        plan.getDynamicObjectCollection("ruleentity").addNew().set("rule", r1);
        plan.getDynamicObjectCollection("orgentity").addNew().set("org", orgB);
        save(plan);
        p1 = id(plan);
    }

    private static FormView open() {
        return FormView.open("totf_shareplan_form", new FormShowParameter());
    }

    @Test
    void addedPlanWithRuleAndOrgIsSaved() {
        FormView view = open();
        assertEquals("P1", view.getModel().getValue("planname"));
        // An existing plan's create org is locked.
        assertFalse(view.isEnable("createorg"));

        view.invokeOperation("planadd");
        // A new plan takes the login org as its create org, and that field stays editable until
        // the plan is saved.
        assertEquals(orgA, view.getModel().getDataEntity().getLong("createorg"));
        assertTrue(view.isEnable("createorg"));
        view.getModel().setValue("planname", "P2");
        view.invokeOperation("ruleadd");
        BasedataEdit rule = view.getControl("rule");
        // The rule picker offers R1 and R2, the rules set up for the create org A.
        assertEquals(List.of(r1, r2), rule.showF7().stream().map(TestData::id).collect(Collectors.toList()));
        assertTrue(rule.selectF7(r2));
        view.invokeOperation("orgadd");
        view.getModel().setValue("org", orgB);

        assertTrue(view.invokeOperation("save").isSuccess());
        // Index 1 is the new plan, saved after P1.
        DynamicObject p2 = MemoryStore.rows("totf_shareplan").get(1);
        assertEquals("P2", p2.getString("name"));
        assertEquals(orgA, p2.getLong("createorg_id"));
        assertEquals(r2, p2.getDynamicObjectCollection("ruleentity").get(0).getLong("rule_id"));
        assertEquals(orgB, p2.getDynamicObjectCollection("orgentity").get(0).getLong("org_id"));
        assertFalse(view.isEnable("createorg"));
    }

    @Test
    void planWithoutRuleOrCreateOrgIsRefused() {
        FormView view = open();
        view.invokeOperation("planadd");
        view.invokeOperation("orgadd");
        view.getModel().setValue("org", orgB);

        assertFalse(view.invokeOperation("save").isSuccess());
        // The plan has no rule, so saving fails, and the error names the new plan as 共享方案2.
        assertEquals(List.of("方案（共享方案2）配置有误，共享规则为空，请至少选择一条共享规则。"), view.getMessages("error"));
        view.getModel().setValue("createorg", null);
        // With the create org cleared, the rule picker opens nothing and asks for a create org
        // first.
        assertNull(((BasedataEdit) view.getControl("rule")).showF7());
        assertEquals("请先选择创建组织。", view.getMessages("error").get(1));
        assertFalse(view.invokeOperation("save").isSuccess());
        assertEquals("方案（共享方案2）配置有误，共享规则为空，请至少选择一条共享规则。", view.getMessages("error").get(2));
        // Neither failed save stored a row, so only P1 remains.
        assertEquals(1, MemoryStore.rows("totf_shareplan").size());
    }

    /** Leaving a new plan for a plan below it drops the new one and shows the plan clicked. */
    @Test
    void discardingANewPlanShowsThePlanClickedBelowIt() {
        FormView view = open();
        view.invokeOperation("planadd");
        // The first planadd leaves an unsaved card at index 1; the second adds the card that
        // becomes P3.
        view.invokeOperation("planadd");
        view.getModel().setValue("planname", "P3");
        view.invokeOperation("ruleadd");
        ((BasedataEdit) view.getControl("rule")).selectF7(r2);
        view.invokeOperation("orgadd");
        view.getModel().setValue("org", orgB);
        assertTrue(view.invokeOperation("save").isSuccess());

        CardEntry cards = view.getControl("planentity");
        // Leaving unsaved card 1 for card 2 asks for confirmation. Yes drops card 1, which leaves
        // two cards with P3 shown.
        cards.clickCard(1);
        cards.clickCard(2);
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(2, view.getModel().getEntryRowCount("planentity"));
        assertEquals("P3", view.getModel().getValue("planname"));
    }

    @Test
    void switchingAwayFromAnUnsavedPlanAndClosingWithChangesAskFirst() {
        FormView view = open();
        view.invokeOperation("planadd");

        ((CardEntry) view.getControl("planentity")).clickCard(0);
        assertEquals(1, view.getMessages("confirm").size());
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(1, view.getModel().getEntryRowCount("planentity"));
        assertEquals("P1", view.getModel().getValue("planname"));

        view.getModel().setValue("planname", "P1 renamed");
        // Closing with an unsaved rename asks first. The form closes only after Yes, and the
        // stored name stays P1.
        view.itemClick("tbmain", "bar_close");
        assertFalse(view.isClosed());
        assertEquals(2, view.getMessages("confirm").size());
        view.answerConfirm(MessageBoxResult.Yes);
        assertTrue(view.isClosed());
        assertEquals("P1", MemoryStore.find("totf_shareplan", p1).getString("name"));
    }

    /** The delete confirm of a shared org names that org. */
    @Test
    void deletingASharedOrgNamesItFirst() {
        FormView view = open();
        ((EntryGrid) view.getControl("orgentity")).selectRows(0);

        // Deleting waits for the confirm, which names the org and the plan; the row goes only
        // after Yes.
        view.invokeOperation("deleteorg");
        assertEquals(1, view.getModel().getEntryRowCount("orgentity"));
        assertEquals(List.of("是否将“B”从“P1”方案的共享范围中剔除？"), view.getMessages("confirm"));
        view.answerConfirm(MessageBoxResult.Yes);

        assertEquals(0, view.getModel().getEntryRowCount("orgentity"));
    }
}
