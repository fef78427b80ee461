/*
 * Drives the sharing-plan form and its org and rule dialogs through FormView over an in-memory
 * store, and checks what a save stores and what the accrual engine then reads. setUp builds tax
 * org A, tax org B under A and a plain org X under A, and makes A the current org. Every test
 * builds its plans through addPlan, which creates a plan card, picks org B and ticks rules.
 * addPlan reaches each dialog through last(), so it depends on dialogs being appended to the
 * form's children in the order they open.
 */
package kd.taxc.totf.formplugin.rule.sharingplan;

import static kd.taxc.totf.TestData.assertAmount;
import static kd.taxc.totf.TestData.date;
import static kd.taxc.totf.TestData.income;
import static kd.taxc.totf.TestData.rule;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;
import kd.taxc.totf.TestData;
import kd.taxc.totf.business.engine.impl.WhsyjsfAccrualDataService;
import kd.taxc.totf.formplugin.rule.RuleTestData;

/** The sharing plans of an org (SharingPlanEdit) and their rule-selection dialog (RuleSelectPlugin). */
class SharingPlanTest {

    /**
     * The org whose plans are edited; setUp also makes it the request's current org, which the
     * form takes as its own.
     */
    private long orgA;
    /**
     * The org every plan in these tests shares to; a tax org under orgA.
     */
    private long orgB;

    @BeforeEach
    void setUp() {
        // Clearing the store first means stored rows and row counts depend only on the test that
        // runs.
        MemoryStore.clear();
        orgA = RuleTestData.taxOrg("A", null);
        orgB = RuleTestData.taxOrg("B", orgA);
        // X is an org but not a tax org, so the org picker in addPlan is expected to offer only A
        // and B.
        RuleTestData.org("X", orgA);
        RequestContext.get().setOrgId(orgA);
    }

    private static FormView open(String shareMeType) {
        BillShowParameter parameter = new BillShowParameter();
        // shareMeType selects the kind of rules the form shares: with "sljsjj" the rules sit in
        // sljjbhssrlist, with "whsyjsf" in whsyjsfyzsrlist.
        parameter.setCustomParam("shareMeType", shareMeType);
        return FormView.open("totf_edit_sharingplan", parameter);
    }

    /** Adds a plan of this name sharing the rules with org B; the rules are picked in the dialog of the given list. */
    private void addPlan(FormView view, String name, String list, long... rules) {
        view.click("labelcreate");
        view.getModel().setValue("planname", name);
        view.click("label_addorg");
        // The org picker is the newest child view of the form.
        ListView orgs = (ListView) last(view);
        assertEquals(List.of("A", "B"), orgs.getBillList().getRows().stream().map(r -> r.getString("name")).collect(Collectors.toList()));
        orgs.getBillList().selectRows(orgB);
        orgs.returnSelectedRows();
        view.invokeOperation("editrule");
        FormView dialog = last(view);
        ((BillList) dialog.getControl(list)).selectRows(Arrays.stream(rules).boxed().toArray());
        dialog.click("btnok");
    }

    private static FormView last(FormView view) {
        // The last child is taken as the dialog just opened; on a view with no children this index
        // is -1 and throws.
        return view.getChildren().get(view.getChildren().size() - 1);
    }

    @Test
    void plansWithOrgsAndPickedRulesAreSaved() {
        long r1 = RuleTestData.waterFundRule(orgA, "public", "R1");
        RuleTestData.waterFundRule(orgA, "private", "R2");
        RuleTestData.waterFundRule(orgB, "public", "R3");
        FormView view = open("sljsjj");
        // A new form takes the current org, orgA.
        assertEquals(orgA, view.getModel().getDataEntity().getLong("org"));
        // The placeholder is shown while the org has no plan.
        assertTrue(view.isVisible("flexnodata"));

        addPlan(view, "方案一", "sljjbhssrlist", r1);
        view.click("labelcreate");
        view.getModel().setValue("planname", "方案二");
        // The save fails on plan two, which has no shared org, and the error names that plan by
        // its name.
        assertFalse(view.invokeOperation("save").isSuccess());
        assertEquals(List.of("方案（方案二）配置有误，被共享组织为空，请至少选择一个被共享组织。"), view.getMessages("error"));
        ((CardEntry) view.getControl("planentity")).clickCard(0);
        assertEquals("方案一", view.getModel().getValue("planname"));
        // Plan one's rule list holds only R1, the one rule ticked for it in addPlan.
        assertEquals(List.of(r1), ((BillList) view.getControl("sljjbhssrlist")).getRows().stream()
                .map(TestData::id).collect(Collectors.toList()));
        ((CardEntry) view.getControl("planentity")).clickCard(1);
        // Deleting plan two leaves plan one as the current card and removes the only plan without
        // an org, so the next save can pass.
        view.invokeOperation("deleteplan");
        assertEquals("方案一", view.getModel().getValue("planname"));

        assertTrue(view.invokeOperation("save").isSuccess());
        DynamicObject stored = MemoryStore.rows("totf_edit_sharingplan").get(0);
        assertEquals(orgA, stored.getLong("org"));
        DynamicObject plan = stored.getDynamicObjectCollection("planentity").get(0);
        assertEquals("方案一", plan.getString("name"));
        assertEquals(orgB, plan.getDynamicObjectCollection("orgentity").get(0).getLong("orgid_id"));
        // The stored rule type is the dialog list's key without its "list" ending.
        assertEquals("sljjbhssr", plan.getDynamicObjectCollection("ruleentity").get(0).getString("type"));
        assertEquals(r1, plan.getDynamicObjectCollection("ruleentity").get(0).getLong("ruleid"));
        // A fresh form for the same org loads the saved plan back.
        assertEquals("方案一", open("sljsjj").getModel().getValue("planname"));
    }

    /** After a save that fails on another plan, the rule dialog offers the org's public rules and ticks the chosen plan's. */
    @Test
    void ruleDialogAfterAFailedSaveServesTheChosenPlan() {
        long r1 = RuleTestData.waterFundRule(orgA, "public", "R1");
        RuleTestData.waterFundRule(orgA, "private", "R2");
        RuleTestData.waterFundRule(orgB, "public", "R3");
        FormView view = open("sljsjj");
        addPlan(view, "方案一", "sljjbhssrlist", r1);
        view.click("labelcreate");
        view.getModel().setValue("planname", "方案二");
        ((CardEntry) view.getControl("planentity")).clickCard(0);
        assertFalse(view.invokeOperation("save").isSuccess());

        view.invokeOperation("editrule");
        // R2 is private and R3 belongs to org B, so only R1 is offered. R1 is also ticked because
        // card 0 was chosen before the failed save.
        BillList offered = last(view).getControl("sljjbhssrlist");
        assertEquals(List.of(r1), offered.getRows().stream().map(TestData::id).collect(Collectors.toList()));
        assertEquals(List.of(r1), Arrays.asList(offered.getSelectedRows().getPrimaryKeyValues()));
    }

    /** A rule shared by a saved plan counts in the shared org's accrual: SharingPlanEdit writes the share type the engines look for. */
    @Test
    void sharedRuleReachesTheAccrualOfTheSharedOrg() {
        // The rule is a public rule of org A, while the income of 1000 belongs to org B. The total
        // can therefore only reach B through the saved plan.
        long rule = rule("totf_rule_whsyjsf", orgA, "public", "sjjt", new Object[]{"src_ad", "amount", "1", 21L});
        income("src_ad", orgB, "2024-02-03", "1000");
        FormView view = open("whsyjsf");
        addPlan(view, "方案一", "whsyjsfyzsrlist", rule);
        assertTrue(view.invokeOperation("save").isSuccess());

        // Computes February 2024 for org B; the last argument is passed as it stands.
        BigDecimal total = WhsyjsfAccrualDataService.doCalcDetails(orgB, date("2024-02-01"), date("2024-02-29"), 78L);

        assertAmount("1000", total);
    }
}
