/*
 * Checks the query and sum helpers behind the ledger detail page against rows held in the
 * in-memory store. For one serial number they give the rows of a chosen org, mapping and period,
 * and the sum over every other org/mapping pair of that serial number. Each test stores matching
 * rows next to rows that differ in one key only (mapping, org, period, serial or rule). That way
 * each assertion shows which key a helper filters on.
 */
package kd.taxc.totf.business.account;

import static kd.taxc.totf.TestData.assertAmount;
import static kd.taxc.totf.TestData.date;
import static kd.taxc.totf.TestData.dec;
import static kd.taxc.totf.TestData.id;
import static kd.taxc.totf.TestData.ids;
import static kd.taxc.totf.TestData.office;
import static kd.taxc.totf.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.MemoryStore;

/**
 * The adjustment and detail rows that the ledger detail page lists for one ledger (serial number), and
 * the sums of the other org/mapping pairs of the same ledger.
 */
class AccountDetailTest {

    private static final String Q1 = "2024-01-01";
    private static final String Q1_END = "2024-03-31";

    private long orgA;
    private long orgB;

    /**
     * The store is emptied before each test, so rows and ids from one test never reach another.
     */
    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        orgA = id(save("bos_org", "number", "A01", "name", "甲公司"));
        orgB = id(save("bos_org", "number", "B01", "name", "乙公司"));
    }

    /** One adjustment of serial S1: org, mappingid, period start and end, adjustamount. */
    private long adjust(String entity, String serial, long org, long mapping, String start, String end, String amount) {
        return id(save(entity, "serialno", serial, "org", org, "mappingid", mapping, "skssqq", date(start), "skssqz", date(end),
                "adjustamount", dec(amount), "totalamount", dec(amount)));
    }

    /** One rule-engine detail row of serial S1: taxorg, mappingid, ruleid, amount. */
    private long detail(String entity, String serial, long taxorg, long mapping, long rule, String amount) {
        // org is always orgA and only taxorg varies. The helpers' org argument is therefore
        // matched against taxorg: the orgB rows below are left out of the orgA query, yet they
        // count in the other-pairs sum.
        return id(save(entity, "taxaccountserialno", serial, "org", orgA, "taxorg", taxorg, "mappingid", mapping, "ruleid", rule,
                "skssqq", date(Q1), "skssqz", date(Q1_END), "amount", dec(amount)));
    }

    @Test
    void waterFundAdjustmentsOfTheLedgerAndTheOtherPairsSum() {
        String e = "totf_accountdetail_adjust";
        long own = adjust(e, "S1", orgA, 11, Q1, Q1_END, "10");
        long otherMapping = adjust(e, "S1", orgA, 12, Q1, Q1_END, "20");
        long otherOrg = adjust(e, "S1", orgB, 11, Q1, Q1_END, "30");
        adjust(e, "S1", orgA, 11, "2024-04-01", "2024-06-30", "40");
        adjust(e, "S2", orgA, 11, Q1, Q1_END, "50");

        // Only own matches serial S1, orgA, mapping 11 and Q1. A null org and mapping drop those
        // two filters and give the three Q1 rows of S1, but neither the Q2 row nor the S2 row.
        assertEquals(Set.of(own), ids(AccountDetailAdjustServiceHelper.queryAdjustCollection("S1", String.valueOf(orgA), "11", Q1, Q1_END)));
        assertEquals(Set.of(own, otherMapping, otherOrg), ids(AccountDetailAdjustServiceHelper.queryAdjustCollection("S1", null, null, Q1, Q1_END)));
        // The other pairs of S1 are mapping 12 with 20 and orgB with 30, so 50. The Q2 row with 40
        // is still the orgA/11 pair and stays out whatever its period, and S2 is another ledger.
        assertAmount("50", AccountDetailAdjustServiceHelper.calcAdjustAmountWithoutOrg("S1", String.valueOf(orgA), "11"));
        // Here the org text is parsed as a number, so an empty string throws instead of meaning no
        // org.
        assertThrows(NumberFormatException.class, () -> AccountDetailAdjustServiceHelper.calcAdjustAmountWithoutOrg("S1", "", "11"));
    }

    @Test
    void whsyjsfAdjustmentsOfTheLedgerAndTheOtherPairsSum() {
        String e = "totf_whsydetail_adjust";
        long own = adjust(e, "W1", orgA, 11, Q1, Q1_END, "10");
        adjust(e, "W1", orgB, 11, Q1, Q1_END, "30");
        adjust(e, "W1", orgA, 11, "2024-04-01", "2024-06-30", "40");

        assertEquals(Set.of(own), ids(WhsjjsfDetailAdjustServiceHelper.queryAdjustCollection("W1", String.valueOf(orgA), "11", Q1, Q1_END)));
        // Only orgB's 30 counts. The Q2 row of the same orgA/11 pair stays out, as in the
        // water-fund sum.
        assertAmount("30", WhsjjsfDetailAdjustServiceHelper.calcAdjustAmountWithoutOrg("W1", String.valueOf(orgA), "11"));
    }

    @Test
    void waterFundDetailsOfTheLedgerAndTheOtherPairsSum() {
        String e = "totf_waterfund_detail";
        long own = detail(e, "S1", orgA, 11, 7, "100");
        detail(e, "S1", orgA, 12, 7, "200");
        detail(e, "S1", orgB, 11, 7, "300");
        detail(e, "S1", orgB, 11, 8, "400");
        detail(e, "S2", orgB, 11, 7, "500");

        DynamicObjectCollection rows = WaterFundServiceHelper.queryWaterFundDetails("S1", String.valueOf(orgA), "11", Q1, Q1_END);
        assertEquals(Set.of(own), ids(rows));
        assertEquals(7L, rows.get(0).getLong("ruleid"));
        // Unlike the adjustment query, empty org and mapping strings give every S1 row whatever
        // its pair or rule, 4 in all, and throw nothing.
        assertEquals(4, WaterFundServiceHelper.queryWaterFundDetails("S1", "", "", Q1, Q1_END).size());
        // Every S1 row except the orgA/11 one: 200 + 300 + 400 = 900. The second orgB/11 row,
        // which has another rule, still counts.
        assertAmount("900", WaterFundServiceHelper.calcWaterFundDetailAmountsWithoutOrg("S1", String.valueOf(orgA), "11"));

        save("totf_wafund_accunt_detail", "taxaccountserialno", "P1", "org", orgA, "taxorg", orgA, "skssqq", date(Q1),
                "skssqz", date(Q1_END), "prepaytype", "1", "amount", dec("800"), "adjustamount", dec("-50"), "totalamount", dec("750"));
        // The four-argument overload reads totf_wafund_accunt_detail and gives one row or null.
        // totalamount comes back as stored, 750 at the same scale, because assertEquals on
        // BigDecimal also compares scale.
        DynamicObject prepay = WaterFundServiceHelper.queryWaterFundDetails("P1", String.valueOf(orgA), Q1, Q1_END);
        assertEquals(dec("750"), prepay.getBigDecimal("totalamount"));
        assertNull(WaterFundServiceHelper.queryWaterFundDetails("P1", String.valueOf(orgB), Q1, Q1_END));
    }

    @Test
    void whsyjsfDetailsOfTheLedgerTheOtherPairsSumAndTheDataOfAPeriod() {
        String e = "totf_whsyjsf_detail";
        long own = detail(e, "W1", orgA, 11, 7, "100");
        detail(e, "W1", orgB, 11, 7, "300");

        assertEquals(Set.of(own), ids(WhsyjsfAccountServiceHelper.queryAccountDetails("W1", String.valueOf(orgA), "11", Q1, Q1_END)));
        assertAmount("300", WhsyjsfAccountServiceHelper.calcAccountDetailAmountsWithoutOrg("W1", String.valueOf(orgA), "11"));

        long office = office("TO01");
        save("totf_taxable_deduct_item", "org", orgA, "taxoffice", office, "startdate", date(Q1), "enddate", date(Q1_END));
        save("totf_whsyjsf_account", "org", orgB, "taxoffice", office, "startdate", date(Q1), "enddate", date(Q1_END));
        // Either entity answers for the org. orgA has only a taxable-deduct-item row and orgB only
        // a whsyjsf ledger row, and both count.
        assertTrue(WhsyjsfAccountServiceHelper.existWhsyjsfAccount(String.valueOf(orgA), office, date(Q1), date(Q1_END)));
        assertTrue(WhsyjsfAccountServiceHelper.existWhsyjsfAccount(String.valueOf(orgB), office, date(Q1), date(Q1_END)));
        // A period that reaches past the stored one, to the end of June, finds nothing.
        assertFalse(WhsyjsfAccountServiceHelper.existWhsyjsfAccount(String.valueOf(orgA), office, date(Q1), date("2024-06-30")));
    }

    @Test
    void waterSoilAdjustmentsAndDetailsOfTheOrgAndPeriod() {
        long own = adjust("totf_accountdetail_adjust", "X", orgA, 11, Q1, Q1_END, "10");
        adjust("totf_accountdetail_adjust", "X", orgB, 11, Q1, Q1_END, "10");
        long detail = id(save("totf_stbcbcf_detail", "org", orgA, "taxorg", orgA, "skssqq", date(Q1), "skssqz", date(Q1_END),
                "amount", dec("5")));
        save("totf_stbcbcf_detail", "org", orgA, "taxorg", orgA, "skssqq", date("2024-04-01"), "skssqz", date("2024-06-30"));

        // Rows are picked by org and period, so orgB's row of the same serial is left out.
        assertEquals(Set.of(own), ids(WaterSoilCompensationServiceHelper.queryAdjustCollection(String.valueOf(orgA), Q1, Q1_END, 1L, 2L)));
        // The Q2 detail row of orgA stays out, so the period filters the details as well.
        assertEquals(Set.of(detail), ids(WaterSoilCompensationServiceHelper.queryWaterSoilCompensationDetails(String.valueOf(orgA), Q1, Q1_END, 1L, 2L)));
    }
}
