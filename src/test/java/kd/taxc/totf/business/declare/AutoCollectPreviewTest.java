package kd.taxc.totf.business.declare;

import static kd.taxc.totf.business.engine.EngineTestData.date;
import static kd.taxc.totf.business.engine.EngineTestData.org;
import static kd.taxc.totf.business.engine.EngineTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The period preview behind the two auto-collect forms. */
class AutoCollectPreviewTest {

    private long org;

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        org = org("A");
        DynamicObject main = save("tctb_tax_main", "taxorg", org);
        card(main, "0089", "month", "2023-01-01", null, "0.001");
        card(main, "0096", "season", "2023-01-01", "2023-12-31", "0.02");
        card(main, "0096", "season", "2024-01-01", null, "0.03");
        SaveServiceHelper.save(new DynamicObject[]{main});
    }

    private void card(DynamicObject main, String number, String period, String start, String end, String rate) {
        DynamicObject card = main.getDynamicObjectCollection("qtsfentity").addNew();
        card.set("collectrate", save("tpo_zspm", "number", number).getPkValue());
        card.set("taxperiod", period);
        card.set("effectivestart", date(start));
        card.set("effectiveend", end == null ? null : date(end));
        card.set("amountrate", new BigDecimal(rate));
    }

    @Test
    void waterFundPreviewGivesLastMonthAndWhetherItsLedgerExists() {
        save("totf_water_fund", "org", org, "startdate", date("2024-01-01"), "enddate", date("2024-01-31"));

        Map<String, Object> data = WaterFundAccountService.getData("Org A", org, date("2024-02-15"));

        assertEquals("Org A", data.get("org"));
        assertEquals("month", data.get("taxlimit"));
        assertEquals(date("2024-01-01"), data.get("startdate"));
        assertEquals(date("2024-01-31"), data.get("enddate"));
        assertEquals(new BigDecimal("0.001"), data.get("rate"));
        assertEquals(Boolean.TRUE, data.get("isgenerated"));
    }

    @Test
    void cultureFeePreviewUsesTheEffectiveCardAndIsEmptyWhenNoPeriodIsDue() {
        Map<String, Object> data = WhsyjsfAccountService.getData("Org A", org, date("2024-04-10"));

        assertEquals(date("2024-01-01"), data.get("startdate"));
        assertEquals(date("2024-03-31"), data.get("enddate"));
        assertEquals(new BigDecimal("0.03"), data.get("rate"));
        assertEquals(Boolean.FALSE, data.get("isgenerated"));
        assertTrue(WhsyjsfAccountService.getData("Org A", org, date("2024-05-10")).isEmpty());
    }
}
