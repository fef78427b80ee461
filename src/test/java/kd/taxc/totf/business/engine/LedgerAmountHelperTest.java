/*
 * Tests the amount arithmetic of the water-fund and culture-fee ledger helpers and their grouped
 * detail totals. calculateAmounts takes a summary row that carries a tax office and the rate
 * 0.001, together with a taxable base, and writes the base, the amount, the deduction, the amount
 * due and a deduction id. The water-fund deduction depends on the size of the base and on whether
 * the office sits under one parent organ; the culture-fee helper never deducts.
 */
package kd.taxc.totf.business.engine;

import static kd.taxc.totf.TestData.assertAmount;
import static kd.taxc.totf.TestData.dec;
import static kd.taxc.totf.TestData.id;
import static kd.taxc.totf.TestData.office;
import static kd.taxc.totf.TestData.row;
import static kd.taxc.totf.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

/** The amounts and deductions of the water-fund and cultural-fee ledgers, and the grouped detail totals. */
class LedgerAmountHelperTest {

    /**
     * Deduction id expected when the base is small (80000 in the test).
     */
    private static final long SMALL_BASE_DEDUCTION = 1564586032085696512L;
    /**
     * Deduction id expected for a large base when the office sits under the parent below.
     */
    private static final long NINGXIA_DEDUCTION = 1981893390886886400L;
    /**
     * Parent organ id; an office saved under it qualifies for the reduced charge.
     */
    private static final long NINGXIA = 1010868748409687373L;

    /**
     * Clearing the store keeps the offices saved by each test apart.
     */
    @BeforeEach
    void setUp() {
        MemoryStore.clear();
    }

    @Test
    void waterFundBelowTheThresholdTakesTheSmallBaseDeduction() {
        // An office not under that parent; a base of 80000 still gets the small-base deduction.
        DynamicObject summary = summary("totf_water_fund", office("OTHER"));
        WaterFundHelper.calculateAmounts(summary, dec("80000"));

        // 80000 times 0.001 is 80.00, and all of it is deducted, so 0.00 is due.
        assertAmounts(summary, "80000", "80.00", "80.00", "0.00");
        assertEquals(SMALL_BASE_DEDUCTION, summary.getLong("taxdeduction"));
    }

    @Test
    void waterFundAboveTheThresholdIsReducedOnlyUnderTheNingxiaOrgan() {
        long ningxiaOffice = id(save("bastax_taxorgan", "number", "16401000000", "parent", NINGXIA));
        DynamicObject summary = summary("totf_water_fund", ningxiaOffice);
        WaterFundHelper.calculateAmounts(summary, dec("300000"));
        // 300000 times 0.001 is 300.00; the deduction is 30.00, a tenth, leaving 270.00 due.
        assertAmounts(summary, "300000", "300.00", "30.00", "270.00");
        assertEquals(NINGXIA_DEDUCTION, summary.getLong("taxdeduction"));

        DynamicObject elsewhere = summary("totf_water_fund", office("OTHER"));
        WaterFundHelper.calculateAmounts(elsewhere, dec("100000"));
        // The same kind of large base at another office gets no deduction and deduction id 0.
        assertAmounts(elsewhere, "100000", "100.00", "0", "100.00");
        assertEquals(0L, elsewhere.getLong("taxdeduction"));
    }

    @Test
    void deductionIsFullHalfOrNothingByType() {
        BigDecimal amount = dec("80.01");
        assertEquals(amount, WaterFundHelper.calcDeductionAmount(amount, "1"));
        // Type "2" halves the amount: 80.01 / 2 = 40.005, which is expected to give 40.01 at two
        // decimals.
        assertEquals(dec("40.01"), WaterFundHelper.calcDeductionAmount(amount, "2"));
        // A null type deducts nothing, not the full amount.
        assertEquals(BigDecimal.ZERO, WaterFundHelper.calcDeductionAmount(amount, null));
    }

    @Test
    void detailTotalsAddUpEveryTaxorgMappingRuleGroup() {
        List<DynamicObject> rows = new ArrayList<>();
        rows.add(detail(1L, 11L, 7L, "100"));
        rows.add(detail(1L, 11L, 7L, "50"));
        rows.add(detail(2L, 11L, 7L, "25.5"));
        // A null rule id still belongs to its own group, so every row counts: 100 + 50 + 25.5 +
        // 4.5 = 180.
        rows.add(detail(2L, 12L, null, "4.5"));

        assertAmount("180", WaterFundHelper.calcSumAmountByGroup(rows));
        assertAmount("180", WhsyjsfAccountHelper.calcSumAmountByGroup(rows));
        // A null list gives zero rather than failing.
        assertEquals(BigDecimal.ZERO, WaterFundHelper.calcSumAmountByGroup(null));
    }

    @Test
    void whsyjsfLedgerHasNoDeduction() {
        DynamicObject summary = summary("totf_whsyjsf_account", 0L);
        WhsyjsfAccountHelper.calculateAmounts(summary, dec("80000"));

        // Same base and rate as the small water-fund case, but the whole 80.00 stays due.
        assertAmounts(summary, "80000", "80.00", "0", "80.00");
        assertEquals(0L, summary.getLong("taxdeduction"));
    }

    /**
     * A summary row of the given entity with a tax office and the rate 0.001 that every case uses.
     */
    private static DynamicObject summary(String entity, long office) {
        return row(entity, "taxoffice", office, "rate", dec("0.001"));
    }

    /**
     * Checks all four amounts; the deduction goes through assertAmount, so it is compared by
     * value, and "0" matches a deduction at any scale.
     */
    private static void assertAmounts(DynamicObject summary, String base, String amount, String deduction, String due) {
        assertEquals(dec(base), summary.getBigDecimal("taxableitem"));
        assertEquals(dec(amount), summary.getBigDecimal("amount"));
        assertAmount(deduction, summary.getBigDecimal("deductionamount"));
        assertEquals(dec(due), summary.getBigDecimal("bqybtse"));
    }

    private static DynamicObject detail(Long taxorg, Long mapping, Long rule, String amount) {
        return row("totf_waterfund_detail", "taxorg", taxorg, "mappingid", mapping, "ruleid", rule, "amount", dec(amount));
    }
}
