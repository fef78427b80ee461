/*
 * Tests the save and disable operations of the water-fund and whsyjsf rule forms. Each test starts
 * from an emptied in-memory store with one tax org, then saves either through an opened form or as
 * a batch through OperationServiceHelper. Errors are read from the view's messages, and the result
 * is checked in the rule tables and in the shared totf_all_rule_config list. Only water-fund rules
 * are expected there, under WATERFUND_GROUP with their id and header fields and no entry lines.
 */
package kd.taxc.totf.opplugin.rule;

import static kd.taxc.totf.TestData.dec;
import static kd.taxc.totf.TestData.ids;
import static kd.taxc.totf.TestData.row;
import static kd.taxc.totf.TestData.set;
import static kd.taxc.totf.formplugin.rule.RuleTestData.WATERFUND_GROUP;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.totf.formplugin.rule.RuleTestData;

/** Saving and disabling a rule on its form: WaterFundRuleSaveOp (with RuleDataSynOp's mirror) and WhsyjsfsrRuleSaveOp. */
class RuleSaveOpTest {

    /**
     * A tax org made fresh for each test; the refusal cases use a second org made with
     * RuleTestData.org instead of taxOrg.
     */
    private long orgA;

    @BeforeEach
    void setUp() {
        // Emptying the store first matters because the tests assert that rule and mirror tables
        // are empty or match by id.
        MemoryStore.clear();
        orgA = RuleTestData.taxOrg("A", null);
    }

    /** A new rule of the org on its form, as the rule lists open it, with one line of the data type and rate. */
    private static FormView newRule(String formId, long org, String datatype, String vatrate) {
        // The form reads the org and rule type from these custom params, so each new rule starts
        // out private to the given org.
        BillShowParameter parameter = new BillShowParameter();
        parameter.setCustomParam("orgid", String.valueOf(org));
        parameter.setCustomParam("ruletype", "private");
        FormView view = FormView.open(formId, parameter);
        IDataModel model = view.getModel();
        model.setValue("name", "规则1");
        model.setValue("enable", "1");
        // The index returned for the new entry line is used to set that line's data type and rate.
        int row = model.createNewEntryRow("entryentity");
        model.setValue("datatype", datatype, row);
        model.setValue("vatrate", dec(vatrate), row);
        return view;
    }

    /** A rule of the org, not stored, with one line of the data type "jsflqs" at this rate. */
    private static DynamicObject rule(String entity, long org, String vatrate) {
        // Built in memory only, so the save under test is the first to store it.
        DynamicObject rule = row(entity, "org", org, "name", "规则" + vatrate, "ruletype", "private", "enable", "1");
        set(rule.getDynamicObjectCollection("entryentity").addNew(), "datatype", "jsflqs", "vatrate", dec(vatrate));
        return rule;
    }

    /** A batch save checks every rule on its own, after a refused one too, and mirrors every water-fund rule saved. */
    @Test
    void batchSaveChecksAndMirrorsEveryRule() {
        // orgB comes from RuleTestData.org rather than taxOrg, and its rules are expected to be
        // refused.
        long orgB = RuleTestData.org("B", null);
        for (String entity : List.of("totf_rule_waterfund", "totf_rule_whsyjsf")) {
            // For each entity the four rules give: orgB at 0.06 refused, orgA at 0 refused, orgA
            // at 0.06 and 0.09 saved. The successful ids are therefore those of rules[2] and
            // rules[3], in order, and they follow the two refused ones.
            DynamicObject[] rules = {rule(entity, orgB, "0.06"), rule(entity, orgA, "0"), rule(entity, orgA, "0.06"),
                    rule(entity, orgA, "0.09")};
            OperationResult result = OperationServiceHelper.executeOperate("save", entity, rules);
            // The primary keys are read after the save, so this compares the ids the saved rules
            // hold once the operation has run.
            assertEquals(List.of(rules[2].getPkValue(), rules[3].getPkValue()), result.getSuccessPkIds());
        }
        // After both loops the mirror holds exactly the two stored water-fund rules, with the same
        // ids, and none of the whsyjsf ones.
        assertEquals(ids(MemoryStore.rows("totf_rule_waterfund")), ids(MemoryStore.rows("totf_all_rule_config")));
    }

    @Test
    void waterFundRuleNeedsARateAndIsMirroredIntoTheAllRulesList() {
        FormView view = newRule("totf_rule_waterfund", orgA, "jsflqs", "0");

        assertFalse(view.invokeOperation("save").isSuccess());
        assertTrue(view.getMessages("error").get(0).contains("第1行”高级配置“里的增值税税率需大于0。"));
        assertTrue(MemoryStore.rows("totf_rule_waterfund").isEmpty());

        view.getModel().setValue("vatrate", dec("0.06"), 0);
        assertTrue(view.invokeOperation("save").isSuccess());

        long id = view.getModel().getDataEntity().getLong("id");
        // The mirror row shares the rule's primary key, so it is found by the id the form now
        // holds.
        DynamicObject mirror = MemoryStore.find("totf_all_rule_config", id);
        assertEquals("规则1", mirror.getString("name"));
        assertEquals(orgA, mirror.getLong("org"));
        assertEquals("private", mirror.getString("ruletype"));
        assertEquals(WATERFUND_GROUP, mirror.getDynamicObject("group").getLong("id"));
        assertEquals("0", mirror.getString("issystem"));
        // The mirror copies header fields only and leaves its own entry empty.
        assertEquals(List.of(), mirror.getDynamicObjectCollection("entryentity"));

        // Disabling on the rule form also updates the mirror's enable flag to "0".
        view.invokeOperation("disable");
        assertEquals("0", MemoryStore.find("totf_all_rule_config", id).getString("enable"));
    }

    @Test
    void whsyjsfRuleOfAnOrgWithoutTaxMainIsRefused() {
        long orgB = RuleTestData.org("B", null);
        FormView refused = newRule("totf_rule_whsyjsf", orgB, "cysldsqs", "0");
        // Both rules have a zero rate, but orgB's first error is the org check, so that check is
        // reported ahead of the rate check.
        FormView zeroRate = newRule("totf_rule_whsyjsf", orgA, "cysldsqs", "0");

        assertFalse(refused.invokeOperation("save").isSuccess());
        assertFalse(zeroRate.invokeOperation("save").isSuccess());

        assertTrue(refused.getMessages("error").get(0).contains("当前税务组织未审核或不可用，无法执行当前操作。"));
        assertTrue(zeroRate.getMessages("error").get(0).contains("第1行增值税税率需大于0。"));
        assertTrue(MemoryStore.rows("totf_rule_whsyjsf").isEmpty());
        // Neither refusal writes a whsyjsf rule or a mirror row.
        assertTrue(MemoryStore.rows("totf_all_rule_config").isEmpty());
    }
}
