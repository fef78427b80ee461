/*
 * Tests WaterFundAutoCollectEngine, which rebuilds an org's water-fund ledger for one period from
 * its rules. The engine deletes the ledger, detail and adjustment rows of that period, sums the
 * rule lines over the source incomes dated in the period, and saves a new ledger with one detail
 * row per line. Ledgers of other periods are left alone. For a declaration group, the income of
 * each member is collected under the group's main org, and a rule that fails stops the run before
 * any ledger is saved.
 */
package kd.taxc.totf.business.engine.impl;

import static kd.taxc.totf.TestData.assertAmount;
import static kd.taxc.totf.TestData.date;
import static kd.taxc.totf.TestData.dec;
import static kd.taxc.totf.TestData.income;
import static kd.taxc.totf.TestData.office;
import static kd.taxc.totf.TestData.org;
import static kd.taxc.totf.TestData.row;
import static kd.taxc.totf.TestData.rule;
import static kd.taxc.totf.TestData.save;
import static kd.taxc.totf.TestData.set;
import static kd.taxc.totf.TestData.taxMain;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;

/** Regenerating the water-fund ledger of an org for a period from its rules, alone or for its declaration group. */
class WaterFundAutoCollectEngineTest {

    private long org;

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        org = org("A");
    }

    /**
     * January 2024 at rate 0.001, monthly; the rate comes from the model rather than from a card.
     */
    private EngineModel model(long orgId) {
        EngineModel model = new EngineModel(String.valueOf(orgId), "2024-01-01", "2024-01-31");
        model.getCustom().put("rate", dec("0.001"));
        model.getCustom().put("payperiod", "month");
        return model;
    }

    @Test
    void regeneratesLedgerOfThePeriod() {
        long office = office("T1");
        taxMain(org, office);
        save("totf_water_fund", "org", org, "startdate", date("2024-01-01"), "enddate", date("2024-01-31"));
        // The December ledger lies outside the period and must survive the rebuild.
        save("totf_water_fund", "org", org, "startdate", date("2023-12-01"), "enddate", date("2023-12-31"));
        save("totf_waterfund_detail", "org", org, "skssqq", date("2024-01-01"), "skssqz", date("2024-01-31"));
        save("totf_accountdetail_adjust", "org", org, "skssqq", date("2024-01-01"), "skssqz", date("2024-01-31"));
        long ruleId = rule("totf_rule_waterfund", org, "private", "nssb",
                new Object[]{"src_income", "amount", "1", 11L}, new Object[]{"src_refund", "amount", "-1", 12L});
        income("src_income", org, "2024-01-10", "50000");
        // Excluded: February lies outside the period, and org B is another org.
        income("src_income", org, "2024-02-01", "999");
        income("src_income", org("B"), "2024-01-10", "777");
        income("src_refund", org, "2024-01-20", "10000");

        WaterFundAutoCollectEngine.execute(model(org));

        List<DynamicObject> ledgers = MemoryStore.rows("totf_water_fund");
        // The old January ledger is gone and the new one comes after the December row, hence
        // get(1).
        assertEquals(2, ledgers.size());
        DynamicObject ledger = ledgers.get(1);
        assertEquals(date("2024-01-01"), ledger.getDate("startdate"));
        // 50000 minus the 10000 refund is 40000; times 0.001 is 40.00, deducted in full, so 0.00
        // is due.
        assertAmount("40000", ledger.getBigDecimal("taxableitem"));
        assertEquals(dec("40.00"), ledger.getBigDecimal("amount"));
        assertEquals(dec("40.00"), ledger.getBigDecimal("deductionamount"));
        assertEquals(dec("0.00"), ledger.getBigDecimal("bqybtse"));
        assertEquals(office, ledger.getLong("taxoffice"));
        assertEquals("autocollect", ledger.getString("sourcedata"));
        assertEquals("1", ledger.getString("declaration"));
        assertFalse(ledger.getString("billno").isBlank());
        List<DynamicObject> details = MemoryStore.rows("totf_waterfund_detail");
        assertEquals(2, details.size());
        for (DynamicObject detail : details) {
            assertEquals(String.valueOf(ledger.getPkValue()), detail.getString("taxaccountserialno"));
            assertEquals(org, detail.getLong("org"));
            assertEquals(org, detail.getLong("taxorg"));
            assertEquals(ruleId, detail.getLong("ruleid"));
        }
        // One detail per rule line, in line order, with the refund stored as a negative amount.
        assertEquals(List.of("50000", "-10000"),
                details.stream().map(d -> d.getBigDecimal("amount").toPlainString()).collect(Collectors.toList()));
        // Adjustment rows of the period are removed along with the old details.
        assertEquals(0, MemoryStore.rows("totf_accountdetail_adjust").size());
    }

    @Test
    void groupDeclarationCollectsEveryMemberWithItsSharedRules() {
        long branch = org("B");
        // An effective group for the water fund; the org's row carries declaration "2", the
        // branch's row carries "3".
        DynamicObject group = row("tctb_org_group_latest", "status", "2", "taxtype", "sljsjj", "effectdate", date("2023-01-01"));
        set(group.getDynamicObjectCollection("orgrow").addNew(), "orgid", org, "declaration", "2");
        set(group.getDynamicObjectCollection("orgrow").addNew(), "orgid", branch, "declaration", "3");
        save(group);
        rule("totf_rule_waterfund", org, "private", "nssb", new Object[]{"src_income", "amount", "1", 11L});
        // A public rule that the share plan below passes on to the branch.
        long shared = rule("totf_rule_waterfund", org, "public", "nssb,sjjt", new Object[]{"src_income", "amount", "1", 13L});
        DynamicObject plan = row("totf_shareplan");
        plan.getDynamicObjectCollection("orgentity").addNew().set("org", branch);
        plan.getDynamicObjectCollection("ruleentity").addNew().set("rule", shared);
        save(plan);
        income("src_income", org, "2024-01-10", "150000");
        income("src_income", branch, "2024-01-11", "50000");

        WaterFundAutoCollectEngine.execute(model(org));

        DynamicObject ledger = MemoryStore.rows("totf_water_fund").get(0);
        assertEquals("2", ledger.getString("declaration"));
        // The org's 150000 plus the branch's 50000.
        assertAmount("200000", ledger.getBigDecimal("taxableitem"));
        assertEquals(List.of(org, branch), MemoryStore.rows("totf_waterfund_detail").stream()
                .map(d -> d.getLong("taxorg")).collect(Collectors.toList()));
        // Both details are recorded under the main org, while taxorg keeps the member the income
        // came from.
        assertEquals(List.of(org, org), MemoryStore.rows("totf_waterfund_detail").stream()
                .map(d -> d.getLong("org")).collect(Collectors.toList()));
    }

    @Test
    void failingRuleLineSurfacesAndSavesNoLedger() {
        // A rule line with an empty source entity, which makes collection fail.
        rule("totf_rule_waterfund", org, "private", "nssb", new Object[]{"", "amount", "1", 11L});

        assertThrows(RuntimeException.class, () -> WaterFundAutoCollectEngine.execute(model(org)));

        // Nothing is saved when a line fails, so no half-built ledger is left behind.
        assertEquals(0, MemoryStore.rows("totf_water_fund").size());
    }
}
