package kd.taxc.totf.business.declare;

import static kd.taxc.totf.TestData.date;
import static kd.taxc.totf.TestData.dec;
import static kd.taxc.totf.TestData.org;
import static kd.taxc.totf.TestData.save;
import static kd.taxc.totf.TestData.taxMain;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.MemoryStore;
import kd.taxc.bdtaxr.common.constant.ZspmConstant;

/** The period preview behind the two auto-collect forms. */
class AutoCollectPreviewTest {

    private long org;

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        org = org("A");
        taxMain(org, 0L, new Object[]{ZspmConstant.ID_DFSLJSJJ_ZPSM, "month", "2023-01-01", "0.001"},
                new Object[]{ZspmConstant.ID_WHSYJSF_ZPSM, "season", "2023-01-01", "0.02", "effectiveend", date("2023-12-31")},
                new Object[]{ZspmConstant.ID_WHSYJSF_ZPSM, "season", "2024-01-01", "0.03"});
    }

    @Test
    void waterFundPreviewGivesLastMonthAndWhetherItsLedgerExists() {
        save("totf_water_fund", "org", org, "startdate", date("2024-01-01"), "enddate", date("2024-01-31"));

        Map<String, Object> data = WaterFundAccountService.getData("Org A", org, date("2024-02-15"));

        assertEquals("Org A", data.get("org"));
        assertEquals("month", data.get("taxlimit"));
        assertEquals(date("2024-01-01"), data.get("startdate"));
        assertEquals(date("2024-01-31"), data.get("enddate"));
        assertEquals(dec("0.001"), data.get("rate"));
        assertEquals(Boolean.TRUE, data.get("isgenerated"));
    }

    @Test
    void cultureFeePreviewUsesTheEffectiveCardAndIsEmptyWhenNoPeriodIsDue() {
        Map<String, Object> data = WhsyjsfAccountService.getData("Org A", org, date("2024-04-10"));

        assertEquals(date("2024-01-01"), data.get("startdate"));
        assertEquals(date("2024-03-31"), data.get("enddate"));
        assertEquals(dec("0.03"), data.get("rate"));
        assertEquals(Boolean.FALSE, data.get("isgenerated"));
        assertTrue(WhsyjsfAccountService.getData("Org A", org, date("2024-05-10")).isEmpty());
    }
}
