/*
 * Tests WhsyjsfAutoCollectEngine for a quarter in which none of the rules applies. The org's only
 * rule is marked "sjjt" instead of "nssb", and the "nssb" rule belongs to another org. The engine
 * then returns false, and the ledger and detail rows of the period are still removed.
 */
package kd.taxc.totf.business.engine.impl;

import static kd.taxc.totf.TestData.date;
import static kd.taxc.totf.TestData.org;
import static kd.taxc.totf.TestData.rule;
import static kd.taxc.totf.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import kd.bos.orm.MemoryStore;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;

/** Regenerating the culture-fee ledger of an org for a period when none of its rules applies. */
class WhsyjsfAutoCollectEngineTest {

    @Test
    void falseWhenNoRuleApplies() {
        MemoryStore.clear();
        long org = org("A");
        // Existing ledger and detail rows of the quarter, which the run is expected to delete.
        save("totf_whsyjsf_account", "org", org, "startdate", date("2024-01-01"), "enddate", date("2024-03-31"));
        save("totf_whsyjsf_detail", "org", org, "skssqq", date("2024-01-01"), "skssqz", date("2024-03-31"));
        rule("totf_rule_whsyjsf", org, "private", "sjjt", new Object[]{"src_ad", "amount", "1", 22L});
        rule("totf_rule_whsyjsf", org("B"), "private", "nssb", new Object[]{"src_ad", "amount", "1", 23L});

        assertFalse(WhsyjsfAutoCollectEngine.execute(new EngineModel(String.valueOf(org), "2024-01-01", "2024-03-31")));

        // The rows are gone even though no rule applied, so a false result leaves the period
        // empty.
        assertEquals(0, MemoryStore.rows("totf_whsyjsf_account").size());
        assertEquals(0, MemoryStore.rows("totf_whsyjsf_detail").size());
    }
}
