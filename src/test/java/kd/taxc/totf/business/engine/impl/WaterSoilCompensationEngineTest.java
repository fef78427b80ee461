/*
 * Tests WaterSoilCompensationEngine, which recomputes a water and soil conservation fee ledger for
 * one period from the rules of an item and sub-item. setUp saves one old detail row, keyed by org
 * id followed by item id, and one adjustment row and one edit row for item number "N1". The engine
 * returns a map with isrule and amount, and either replaces the detail row or leaves none.
 */
package kd.taxc.totf.business.engine.impl;

import static kd.taxc.totf.TestData.assertAmount;
import static kd.taxc.totf.TestData.date;
import static kd.taxc.totf.TestData.income;
import static kd.taxc.totf.TestData.org;
import static kd.taxc.totf.TestData.save;
import static kd.taxc.totf.TestData.waterSoilRule;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;

/** Recomputing a water/soil ledger from the rules of its item and sub-item. */
class WaterSoilCompensationEngineTest {

    /**
     * Item id put into the model and used in the detail serial number.
     */
    private static final Long ZSPM = 4001L;

    private long org;

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        org = org("A");
        // The serial is the org id followed directly by the item id, which is the key the engine
        // writes again.
        save("totf_stbcbcf_detail", "org", org, "skssqq", date("2024-01-01"), "skssqz", date("2024-01-31"),
                "taxaccountserialno", org + "" + ZSPM);
        // Item number "N1_" here and "N1" on the edit row; the test expects both rows to be
        // removed.
        save("totf_adjust_detail", "org", org, "skssqq", date("2024-01-01"), "skssqz", date("2024-01-31"), "itemnumber", "N1_");
        save("totf_detail_edit", "org", org, "skssqq", date("2024-01-01"), "skssqz", date("2024-01-31"), "itemnumber", "N1");
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> execute() {
        EngineModel model = new EngineModel(String.valueOf(org), "2024-01-01", "2024-01-31");
        model.getCustom().put("zspm", ZSPM);
        // No sub-item is given.
        model.getCustom().put("zszm", null);
        model.getCustom().put("itemnumber", "N1");
        return (Map<String, Object>) WaterSoilCompensationEngine.execute(model).getData();
    }

    @Test
    void recomputesAmountFromTheItemRules() {
        waterSoilRule(org, ZSPM, 0L);
        // A rule for a different item; its incomes must not count.
        waterSoilRule(org, 4002L, 0L);
        income("src_dig", org, "2024-01-05", "300");
        income("src_dig", org, "2024-01-25", "200");

        Map<String, Object> result = execute();

        assertEquals(Boolean.TRUE, result.get("isrule"));
        // 300 + 200 from the two January incomes.
        assertAmount("500", result.get("amount"));
        List<DynamicObject> details = MemoryStore.rows("totf_stbcbcf_detail");
        assertEquals(1, details.size());
        // The old detail row is replaced by exactly one new row with the same serial.
        assertEquals(org + "" + ZSPM, details.get(0).getString("taxaccountserialno"));
        assertEquals(0, MemoryStore.rows("totf_adjust_detail").size() + MemoryStore.rows("totf_detail_edit").size());
    }

    @Test
    void noRuleOfTheSubItemGivesZeroAndIsruleFalse() {
        // The only rule is built with 5001 in place of 0, so no rule matches.
        waterSoilRule(org, ZSPM, 5001L);
        income("src_dig", org, "2024-01-05", "300");

        Map<String, Object> result = execute();

        assertEquals(Boolean.FALSE, result.get("isrule"));
        assertEquals(BigDecimal.ZERO, result.get("amount"));
        // The old detail row is removed even though nothing is recomputed.
        assertEquals(0, MemoryStore.rows("totf_stbcbcf_detail").size());
    }
}
