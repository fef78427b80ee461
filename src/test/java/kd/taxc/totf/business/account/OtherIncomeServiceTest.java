/*
 * Checks the period arithmetic and the tax-main card look-ups that the ledger bills call. These
 * are the next or last period for a tax period type, whether the org's qtsf category is enabled,
 * and which card rows of given items apply, with or without a period.
 */
package kd.taxc.totf.business.account;

import static kd.taxc.totf.TestData.date;
import static kd.taxc.totf.TestData.id;
import static kd.taxc.totf.TestData.save;
import static kd.taxc.totf.TestData.taxMain;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.taxc.bdtaxr.common.constant.ZspmConstant;

/** The next or previous ledger period, and the org's tax-main cards, as the ledger bills ask for them. */
class OtherIncomeServiceTest {

    private static final Long WATER = ZspmConstant.ID_DFSLJSJJ_ZPSM;
    private static final Long UNION = ZspmConstant.ID_GHJH_ZPSM;

    private long org;

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        org = id(save("bos_org", "number", "A01", "name", "甲公司"));
    }

    @Test
    void nextPeriodCountsOnFromTheCurrentStartForEachTaxPeriod() {
        Date may = date("2024-05-01");
        // From 2024-05-01, next is the following whole period: June for month, July to September
        // for season, July to December for halfyear, and 2025 for year.
        assertPeriod("2024-06-01", "2024-06-30", OtherIncomeService.getStartOrEndByType("month", "next", may));
        assertPeriod("2024-07-01", "2024-09-30", OtherIncomeService.getStartOrEndByType("season", "next", may));
        assertPeriod("2024-07-01", "2024-12-31", OtherIncomeService.getStartOrEndByType("halfyear", "next", may));
        assertPeriod("2025-01-01", "2025-12-31", OtherIncomeService.getStartOrEndByType("year", "next", may));

        // last ignores the given date and counts back from today. The expectations are therefore
        // built from LocalDate.now(): the month before this one and the year before this one.
        LocalDate today = LocalDate.now();
        LocalDate lastMonth = today.minusMonths(1).withDayOfMonth(1);
        assertPeriod(lastMonth.toString(), lastMonth.withDayOfMonth(lastMonth.lengthOfMonth()).toString(),
                OtherIncomeService.getStartOrEndByType("month", "last", may));
        LocalDate lastYear = today.minusYears(1).withDayOfYear(1);
        assertPeriod(lastYear.toString(), lastYear.withMonth(12).withDayOfMonth(31).toString(),
                OtherIncomeService.getStartOrEndByType("year", OtherIncomeService.LAST, may));
        // count and any unknown type give today as both start and end, whatever the direction.
        assertPeriod(today.toString(), today.toString(), OtherIncomeService.getStartOrEndByType("count", "next", may));
        assertPeriod(today.toString(), today.toString(), OtherIncomeService.getStartOrEndByType("unknown", "next", may));
    }

    @Test
    void cardRowsAreTheEnabledQtsfCardsOfTheItemsThatCoverThePeriod() {
        taxMain(org, 0L, new Object[]{WATER, "season", "2024-01-01", "0.001"},
                new Object[]{UNION, "month", "2024-01-01", "0.001", "effectiveend", date("2024-06-30")});

        assertTrue(OtherIncomeService.isEnableCard(org));
        // Without a period, the UNION card counts even though it ends 2024-06-30. For July to
        // September it no longer covers the period, so no card is left.
        assertEquals(2, OtherIncomeService.getCardRows(org, List.of(WATER, UNION)).size());
        assertEquals(0, OtherIncomeService.getCardRows(org, List.of(UNION), date("2024-07-01"), date("2024-09-30")).size());

        Optional<DynamicObject> water = OtherIncomeService.getCardRow(org, WATER, date("2024-07-01"), date("2024-09-30"));
        // The card row exposes its item through collectrate, here the preset item's number and id.
        assertEquals("0089", water.get().getString("collectrate.number"));
        assertEquals("season", water.get().getString("taxperiod"));
        assertEquals(UNION.longValue(), OtherIncomeService.getCardRow(org, UNION).get().getLong("collectrate.id"));
        assertFalse(OtherIncomeService.getCardRow(org, ZspmConstant.ID_CZLJCLF_ZPSM).isPresent());
    }

    @Test
    void aDisabledQtsfCategoryOrNoTaxMainGivesNoCards() {
        DynamicObject main = taxMain(org, 0L, new Object[]{WATER, "season", "2024-01-01", "0.001"});
        // Turning off the qtsf category row and saving again hides every card, though the card row
        // itself is still stored.
        main.getDynamicObjectCollection("categoryentryentity").get(0).set("enable", "0");
        save(main);
        assertFalse(OtherIncomeService.isEnableCard(org));
        assertTrue(OtherIncomeService.getCardRows(org, List.of(WATER)).isEmpty());

        long other = id(save("bos_org", "number", "B01", "name", "乙公司"));
        // An org with no tax main gives false and no card, not an error.
        assertFalse(OtherIncomeService.isEnableCard(other));
        assertFalse(OtherIncomeService.getCardRow(other, WATER).isPresent());
    }

    /**
     * Compares Date values, so the service must give midnight dates, as date() does.
     */
    private static void assertPeriod(String start, String end, Map<String, Date> period) {
        assertEquals(date(start), period.get(OtherIncomeService.STARTDATE));
        assertEquals(date(end), period.get(OtherIncomeService.ENDDATE));
    }
}
