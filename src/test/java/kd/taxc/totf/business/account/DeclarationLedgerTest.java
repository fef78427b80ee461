/*
 * Checks the ledger queries that the general declaration uses to pick ledger rows for one
 * declaration period, org and tax office. Each test stores ledgers that differ from the wanted
 * ones in a single key: item, sub-item, tax period, period dates, declaration id or bill number.
 * It then asserts which of them each query returns, across several fee items and their ledger
 * entities.
 */
package kd.taxc.totf.business.account;

import static kd.taxc.totf.TestData.date;
import static kd.taxc.totf.TestData.dec;
import static kd.taxc.totf.TestData.id;
import static kd.taxc.totf.TestData.ids;
import static kd.taxc.totf.TestData.office;
import static kd.taxc.totf.TestData.row;
import static kd.taxc.totf.TestData.save;
import static kd.taxc.totf.TestData.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.MemoryStore;
import kd.taxc.bdtaxr.common.constant.ZspmConstant;

/** The ledger rows that the general declaration takes for one declaration period. */
class DeclarationLedgerTest {

    /**
     * This declaration id is passed to every query. Ledgers bound to another id, such as 600, are
     * left out, while ledgers with no sbbid are taken.
     */
    private static final Long SBB = 500L;

    private long org;
    private long office;
    private String orgId;

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        org = id(save("bos_org", "number", "A01", "name", "甲公司"));
        orgId = String.valueOf(org);
        office = office("TO01");
    }

    /**
     * Every ledger here belongs to the same org and office. The extra pairs are set afterwards, so
     * a pair can override either of them.
     */
    private long ledger(String entity, Object... values) {
        return id(save(set(row(entity, "org", org, "taxoffice", office), values)));
    }

    @Test
    void ghjfRowsAreTheUnboundOrOwnLedgersOfTheItemInsideThePeriod() {
        String e = "totf_otherincome_account";
        Long ghjh = ZspmConstant.ID_GHJH_ZPSM;
        long free = ledger(e, "zspm", ghjh, "payperiod", "season", "startdate", date("2024-01-01"),
                "enddate", date("2024-03-31"), "taxableitem", dec("1000"));
        long own = ledger(e, "zspm", ghjh, "payperiod", "season", "sbbid", SBB, "startdate", date("2024-01-01"),
                "enddate", date("2024-03-31"), "taxableitem", dec("2000"));
        ledger(e, "zspm", ghjh, "payperiod", "season", "sbbid", 600L, "startdate", date("2024-01-01"), "enddate", date("2024-03-31"));
        ledger(e, "zspm", ZspmConstant.ID_GHCBJ_ZPSM, "payperiod", "season", "startdate", date("2024-01-01"), "enddate", date("2024-03-31"));
        ledger(e, "zspm", ghjh, "payperiod", "month", "startdate", date("2024-01-01"), "enddate", date("2024-01-31"));
        ledger(e, "zspm", ghjh, "payperiod", "season", "startdate", date("2024-04-01"), "enddate", date("2024-06-30"));
        long count = ledger(e, "zspm", ghjh, "payperiod", "count", "startdate", date("2024-03-10"), "enddate", date("2024-03-10"));
        ledger(e, "zspm", ghjh, "payperiod", "count", "startdate", date("2024-03-20"), "enddate", date("2024-03-20"));

        DynamicObjectCollection rows = OtherIncomeServiceHelper.queryGhjfAccount(orgId, date("2024-01-01"), date("2024-03-31"),
                String.valueOf(ghjh), office, SBB, "season");
        // Of eight ledgers only free (no sbbid) and own (sbbid 500) match, giving 1000 + 2000 =
        // 3000. Left out are the ledger bound to 600, the other item, the month ledger, the Q2
        // ledger and both count ledgers.
        assertEquals(Set.of(free, own), ids(rows));
        assertEquals(dec("3000"), rows.stream().map(r -> r.getBigDecimal("taxableitem")).reduce(dec("0"), (a, b) -> a.add(b)));

        // For the one-day period 2024-03-15, only the count ledger of 03-10 comes back. The count
        // ledger of 03-20, after that day, stays out, and so do the season ledgers, even though
        // season is still passed as the tax period.
        rows = OtherIncomeServiceHelper.queryGhjfAccount(orgId, date("2024-03-15"), date("2024-03-15"),
                String.valueOf(ghjh), office, SBB, "season");
        assertEquals(Set.of(count), ids(rows));
    }

    @Test
    void ljclfRowsFollowTheSubItemsOrTheItemWithoutSubItem() {
        String e = "totf_jsxzsyxsf_account";
        long z1 = id(save("tpo_tysbsf_bizdef_entry", "projectname", "生活垃圾"));
        long z2 = id(save("tpo_tysbsf_bizdef_entry", "projectname", "建筑垃圾"));
        long first = ledger(e, "zszm", z1, "payperiod", "month", "startdate", date("2024-02-01"), "enddate", date("2024-02-29"));
        ledger(e, "zszm", z2, "payperiod", "month", "startdate", date("2024-02-01"), "enddate", date("2024-02-29"));
        long plain = ledger(e, "payperiod", "month", "startdate", date("2024-02-01"), "enddate", date("2024-02-29"));

        // When sub-item ids are given, only ledgers of those sub-items match. z2's ledger and the
        // ledger without a sub-item stay out.
        assertEquals(Set.of(first), ids(OtherIncomeServiceHelper.queryLjclfAccount(orgId, office, date("2024-02-01"),
                date("2024-02-29"), List.of(z1), SBB, "91", "month")));
        // An empty sub-item list selects only the ledger without a sub-item, not all of them.
        assertEquals(Set.of(plain), ids(OtherIncomeServiceHelper.queryLjclfAccount(orgId, office, date("2024-02-01"),
                date("2024-02-29"), Collections.emptyList(), SBB, "91", "month")));

        assertEquals("生活垃圾", OtherIncomeServiceHelper.getZszmName(z1));
        // An id with no sub-item row gives a single space, not null and not an empty string.
        assertEquals(" ", OtherIncomeServiceHelper.getZszmName(12345L));
    }

    @Test
    void waterLedgersForExactlyThePeriod() {
        ledger("totf_water_fund", "zspm", ZspmConstant.ID_DFSLJSJJ_ZPSM, "billno", " ",
                "startdate", date("2024-01-01"), "enddate", date("2024-03-31"));
        long soil = ledger("totf_stbcbcf_account", "zspm", ZspmConstant.ID_STBCBCF_ZPSM, "sbbid", SBB,
                "startdate", date("2024-01-01"), "enddate", date("2024-03-31"), "yjfjs", dec("500"));
        ledger("totf_stbcbcf_account", "zspm", ZspmConstant.ID_STBCBCF_ZPSM,
                "startdate", date("2024-01-01"), "enddate", date("2024-06-30"));

        // The water-fund ledger has no sbbid and a blank bill number, yet it counts for the exact
        // Q1 period.
        assertTrue(OtherIncomeServiceHelper.existWaterAccount(orgId, office, date("2024-01-01"), date("2024-03-31"),
                String.valueOf(ZspmConstant.ID_DFSLJSJJ_ZPSM), SBB));
        // A period that only lies inside the ledger's, January to February, finds nothing, so the
        // ledger's start and end are matched rather than merely covering the period.
        assertFalse(OtherIncomeServiceHelper.existWaterAccount(orgId, office, date("2024-01-01"), date("2024-02-29"),
                String.valueOf(ZspmConstant.ID_DFSLJSJJ_ZPSM), SBB));
        // An item that has no ledger gives false. The water/soil item is answered from the
        // totf_stbcbcf_account ledger.
        assertFalse(OtherIncomeServiceHelper.existWaterAccount(orgId, office, date("2024-01-01"), date("2024-03-31"),
                String.valueOf(ZspmConstant.ID_DWFHF_ZPSM), SBB));
        assertTrue(OtherIncomeServiceHelper.existWaterAccount(orgId, office, date("2024-01-01"), date("2024-03-31"),
                String.valueOf(ZspmConstant.ID_STBCBCF_ZPSM), SBB));
        assertFalse(OtherIncomeServiceHelper.existWaterAccount(orgId, office, date("2024-01-01"), date("2024-03-31"),
                String.valueOf(ZspmConstant.ID_GHJH_ZPSM), SBB));

        // Of the two water/soil ledgers, only the one whose period is exactly Q1 comes back, and
        // the one running to June stays out. The row carries the item's name through the zspm
        // reference and yjfjs as stored.
        DynamicObject[] soils = OtherIncomeServiceHelper.queryWaterSoilAccount(orgId, office, date("2024-01-01"),
                date("2024-03-31"), String.valueOf(ZspmConstant.ID_STBCBCF_ZPSM), SBB);
        assertEquals(1, soils.length);
        assertEquals(soil, soils[0].getLong("id"));
        assertEquals("水土保持补偿费", soils[0].getString("zspm.name"));
        assertEquals(dec("500"), soils[0].getBigDecimal("yjfjs"));
    }

    @Test
    void sljjLedgerIsTheUnnumberedOneOrTheNamedBill() {
        ledger("totf_water_fund", "zspm", ZspmConstant.ID_DFSLJSJJ_ZPSM, "billno", "WF-002", "payperiod", "season",
                "startdate", date("2024-01-01"), "enddate", date("2024-03-31"));
        String water = String.valueOf(ZspmConstant.ID_DFSLJSJJ_ZPSM);

        // When a bill number is given, only a ledger of that number is found: WF-001 finds
        // nothing, and WF-002 finds the season ledger.
        assertNull(WaterFundServiceHelper.querySljjAccount(orgId, date("2024-01-01"), date("2024-03-31"), water, office, "WF-001"));
        DynamicObject found = WaterFundServiceHelper.querySljjAccount(orgId, date("2024-01-01"), date("2024-03-31"), water, office, "WF-002");
        assertEquals(ZspmConstant.ID_DFSLJSJJ_ZPSM.longValue(), found.getLong("zspm"));

        ledger("totf_water_fund", "zspm", ZspmConstant.ID_DFSLJSJJ_ZPSM, "billno", " ", "payperiod", "count",
                "startdate", date("2024-03-05"), "enddate", date("2024-03-05"));
        // With an empty bill number and a one-day period, the count ledger of 03-05 is found on
        // 03-10 but not on 03-01, a day before it. The season ledger covers 03-01, yet it does not
        // answer that query.
        assertNotNull(WaterFundServiceHelper.querySljjAccount(orgId, date("2024-03-10"), date("2024-03-10"), water, office, ""));
        assertNull(WaterFundServiceHelper.querySljjAccount(orgId, date("2024-03-01"), date("2024-03-01"), water, office, ""));
    }
}
