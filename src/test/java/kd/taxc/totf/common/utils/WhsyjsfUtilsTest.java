/*
 * Exercises two culture-fee helpers. One reads the pay period of the org's tax card in force for a
 * date or a date range. The other turns a date and a pay period into the period that has just
 * ended, or an empty map when none is due.
 */
package kd.taxc.totf.common.utils;

import static kd.taxc.totf.TestData.date;
import static kd.taxc.totf.TestData.id;
import static kd.taxc.totf.TestData.save;
import static kd.taxc.totf.TestData.taxMain;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.MemoryStore;
import kd.taxc.bdtaxr.common.constant.ZspmConstant;

/** The cultural-fee tax period of an org's card and the declaration period it gives. */
class WhsyjsfUtilsTest {

    private long org;

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        // Each test gets a fresh org after the store is cleared.
        org = id(save("bos_org", "number", "A01", "name", "甲公司"));
    }

    @Test
    void taxLimitIsThatOfTheCardEffectiveInThePreviousMonth() {
        // The card has a yearly entry for another item and two culture-fee entries: quarterly
        // until 2024-03-31, then monthly from 2024-04-01.
        taxMain(org, 0L, new Object[]{ZspmConstant.ID_DFSLJSJJ_ZPSM, "year", "2020-01-01", "0.001"},
                new Object[]{ZspmConstant.ID_WHSYJSF_ZPSM, "season", "2023-01-01", "0.001", "effectiveend", date("2024-03-31")},
                new Object[]{ZspmConstant.ID_WHSYJSF_ZPSM, "month", "2024-04-01", "0.001"});

        // For 2024-04-20 the month before is March, still quarterly, so "season"; for 2024-05-20
        // it is April, so "month"; June 2022 comes before any culture-fee entry, so null.
        assertEquals("season", WhsyjsfUtils.getTaxlimit(org, date("2024-04-20")));
        assertEquals("month", WhsyjsfUtils.getTaxlimit(org, date("2024-05-20")));
        assertNull(WhsyjsfUtils.getTaxlimit(org, date("2022-06-01")));
        // January to March lies within the quarterly entry alone; March to April spans both
        // entries, so no single period is returned.
        assertEquals("season", WhsyjsfUtils.getRangeTaxlimit(org, date("2024-01-01"), date("2024-03-31")));
        assertNull(WhsyjsfUtils.getRangeTaxlimit(org, date("2024-03-01"), date("2024-04-30")));
    }

    @Test
    void declarationPeriodIsThePeriodJustEndedWhenItIsDue() {
        // A monthly period on 2024-05-10 gives April, and a quarterly one on 2024-04-10 gives the
        // first quarter. In May no quarter has just ended, so the map is empty.
        assertPeriod("2024-04-01", "2024-04-30", WhsyjsfUtils.getStartAndEndDate(date("2024-05-10"), "month"));
        assertPeriod("2024-01-01", "2024-03-31", WhsyjsfUtils.getStartAndEndDate(date("2024-04-10"), "season"));
        assertTrue(WhsyjsfUtils.getStartAndEndDate(date("2024-05-10"), "season").isEmpty());
        assertPeriod("2024-01-01", "2024-06-30", WhsyjsfUtils.getStartAndEndDate(date("2024-07-01"), "halfyear"));
        // A yearly period gives last year on 2024-01-15 but nothing on 2024-02-15. "count" gives
        // the date itself as both start and end.
        assertPeriod("2023-01-01", "2023-12-31", WhsyjsfUtils.getStartAndEndDate(date("2024-01-15"), "year"));
        assertTrue(WhsyjsfUtils.getStartAndEndDate(date("2024-02-15"), "year").isEmpty());
        assertPeriod("2024-05-10", "2024-05-10", WhsyjsfUtils.getStartAndEndDate(date("2024-05-10"), "count"));
    }

    /**
     * An empty map fails here, because get returns null, which differs from any parsed date.
     */
    private static void assertPeriod(String start, String end, Map<String, Date> period) {
        assertEquals(date(start), period.get("startdate"));
        assertEquals(date(end), period.get("enddate"));
    }
}
