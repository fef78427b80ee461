// Replacement for the sibling tax module's date utilities: formatting, parsing and tax-period arithmetic.
package kd.taxc.bdtaxr.common.util.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Parsed dates and period bounds are at 00:00:00.000 local time, so they compare equal to stored day
 * dates (addMonth and addYear keep the time of day). The tax periods are month, season, halfyear, year
 * and count (one occurrence, one day).
 */
public class DateUtils {

    public static final String YYYYMM_CHINESE = "yyyy年M月";
    public static final String YYYYMMDD_CHINESE = "yyyy年MM月dd日";

    private static final String YYYY_MM_DD = "yyyy-MM-dd";
    private static final String[] PERIODS = {"month", "season", "halfyear", "year"};
    private static final int[] PERIOD_MONTHS = {1, 3, 6, 12};

    // ---- formatting and parsing

    public static String format(Date date) {
        return format(date, YYYY_MM_DD);
    }

    public static String format(Object date) {
        if (date == null || date instanceof Date) {
            return format((Date) date);
        }
        return date.toString();
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /** Parses "yyyy-MM-dd" strictly: an impossible date such as 2024-13-05 throws. Blank gives null. */
    public static Date stringToDate(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return parse(text.trim(), YYYY_MM_DD);
        } catch (ParseException e) {
            try {
                // the text of Date.toString(), which is what a date value gives as a string
                return trunc(new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(text.trim()));
            } catch (ParseException ignored) {
                throw new IllegalArgumentException("not a date (yyyy-MM-dd): " + text, e);
            }
        }
    }

    public static Date stringToDate(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return parse(text.trim(), pattern);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date (" + pattern + "): " + text, e);
        }
    }

    /** Like stringToDate, but gives null instead of throwing when the text is not a date. */
    public static Date stringToDate2(String text) {
        try {
            return stringToDate(text);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Date parse(String text, String pattern) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        return trunc(format.parse(text));
    }

    // ---- parts and arithmetic

    public static int getYearOfDate(Date date) {
        return calendar(date).get(Calendar.YEAR);
    }

    /** 1 to 12. */
    public static int getMonthOfDate(Date date) {
        return calendar(date).get(Calendar.MONTH) + 1;
    }

    public static int getDayOfDate(Date date) {
        return calendar(date).get(Calendar.DAY_OF_MONTH);
    }

    /** Keeps the time of day. */
    public static Date addMonth(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    public static Date addYear(Date date, int years) {
        return add(date, Calendar.YEAR, years);
    }

    private static Date add(Date date, int field, int amount) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(field, amount);
        return c.getTime();
    }

    /** The same day at 00:00:00.000. */
    public static Date trunc(Date date) {
        return date == null ? null : calendar(date).getTime();
    }

    /** The same day at 00:00:00.000 (not the first of the month). */
    public static Date getDayFirst(Date date) {
        return trunc(date);
    }

    /** Whole days from start to end: positive when end is after start. */
    public static long getDayDiff(Date start, Date end) {
        return Math.round((trunc(end).getTime() - trunc(start).getTime()) / 86400000d);
    }

    /** Months covered by start..end, both counted: 1 for one month, 3 for a quarter; 0 for a single day. */
    public static int getMonthDiff(Date start, Date end) {
        if (trunc(start).equals(trunc(end))) {
            return 0;
        }
        return (getYearOfDate(end) - getYearOfDate(start)) * 12 + getMonthOfDate(end) - getMonthOfDate(start) + 1;
    }

    /** The months from start's month to end's month, each as its first day in the pattern. */
    public static List<String> getMonthBetween(Date start, Date end, String pattern) {
        List<String> months = new ArrayList<>();
        if (start == null || end == null) {
            return months;
        }
        Date last = getFirstDateOfMonth(end);
        for (Date month = getFirstDateOfMonth(start); !month.after(last); month = addMonth(month, 1)) {
            months.add(format(month, pattern));
        }
        return months;
    }

    // ---- period bounds

    public static Date getFirstDateOfMonth(Date date) {
        Calendar c = calendar(date);
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c.getTime();
    }

    /** The last day of the month; null for no date (a draft's plan lookup before its start is set). */
    public static Date getLastDateOfMonth(Date date) {
        if (date == null) {
            return null;
        }
        Calendar c = calendar(date);
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        return c.getTime();
    }

    public static Date getLastDateOfMonth1(Date date) {
        return getLastDateOfMonth(date);
    }

    /** The last day of the month at 00:00. */
    public static Date getLastDateOfMonth2(Date date) {
        return getLastDateOfMonth(date);
    }

    public static Date getFirstDateOfSeason(Date date) {
        return firstOfBlock(date, 3);
    }

    public static Date getLastDateOfSeason(Date date) {
        return lastOfBlock(date, 3);
    }

    public static Date getFirstDateOfHalfYear(Date date) {
        return firstOfBlock(date, 6);
    }

    public static Date getLastDateOfHalfYear(Date date) {
        return lastOfBlock(date, 6);
    }

    public static Date getFirstDateOfYear(Date date) {
        return firstOfBlock(date, 12);
    }

    public static Date getLastDateOfYear(Date date) {
        return lastOfBlock(date, 12);
    }

    /** The first day of the block of months (1, 3, 6 or 12, counted from January) that holds date. */
    private static Date firstOfBlock(Date date, int months) {
        Calendar c = calendar(date);
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.MONTH, c.get(Calendar.MONTH) / months * months);
        return c.getTime();
    }

    /** The last day of that block. */
    private static Date lastOfBlock(Date date, int months) {
        return getLastDateOfMonth(addMonth(firstOfBlock(date, months), months - 1));
    }

    /** The months of a period kind (month 1, season 3, halfyear 6, year 12); 0 for count or an unknown kind. */
    private static int monthsOf(String kind) {
        int at = Arrays.asList(PERIODS).indexOf(kind);
        return at < 0 ? 0 : PERIOD_MONTHS[at];
    }

    // ---- ranges and tax periods

    /** d lies in start..end, both ends included; a null start or end leaves that side open. */
    public static boolean isEffectiveDate(Date d, Date start, Date end) {
        return d != null && (start == null || !d.before(start)) && (end == null || !d.after(end));
    }

    /** True when s1..e1 and s2..e2 do not overlap; false means a clash. A null bound is open. */
    public static boolean checkTimeRepeat(Date s1, Date e1, Date s2, Date e2) {
        boolean overlap = (e1 == null || s2 == null || !e1.before(s2)) && (e2 == null || s1 == null || !e2.before(s1));
        return !overlap;
    }

    /** The period kind of start..end by its month count: count, month, season, halfyear, year, or "" (no period). */
    public static String getTaxLimit(Date start, Date end) {
        switch (getMonthDiff(start, end)) {
            case 0:
                return "count";
            case 1:
                return "month";
            case 3:
                return "season";
            case 6:
                return "halfyear";
            case 12:
                return "year";
            default:
                return "";
        }
    }

    /** True when start..end is exactly one period of that kind; "count" is a single day. */
    public static boolean validDateRange(String taxlimit, Date start, Date end) {
        if (taxlimit == null || start == null || end == null) {
            return false;
        }
        Date s = trunc(start);
        if ("count".equals(taxlimit)) {
            return s.equals(trunc(end));
        }
        int months = monthsOf(taxlimit);
        return months > 0 && s.equals(firstOfBlock(s, months)) && trunc(end).equals(lastOfBlock(s, months));
    }

    /**
     * The period of this kind that is declared at date (keys skssqq and skssqz): the month before for
     * month; the quarter, half-year or year just ended when date's month opens a new one (months 1, 4, 7,
     * 10 / 1, 7 / 1). Null when none is due, and for count or an unknown kind.
     */
    public static Map<String, Date> getSkssqzMap(Date date, String taxperiod) {
        if (date == null || taxperiod == null) {
            return null;
        }
        int months = monthsOf(taxperiod);
        if (months == 0 || (getMonthOfDate(date) - 1) % months != 0) {
            return null;
        }
        Date preMonth = addMonth(getFirstDateOfMonth(date), -1);
        Map<String, Date> map = new HashMap<>();
        map.put("skssqq", firstOfBlock(preMonth, months));
        map.put("skssqz", lastOfBlock(preMonth, months));
        return map;
    }

    /** For each of month, season, halfyear and year that is due at declareDate, its period. Mutable. */
    public static Map<String, Map<String, Date>> getTaxLimitSkssqzMap(Date declareDate) {
        Map<String, Map<String, Date>> map = new HashMap<>();
        for (String period : PERIODS) {
            Map<String, Date> dates = getSkssqzMap(declareDate, period);
            if (dates != null) {
                map.put(period, dates);
            }
        }
        return map;
    }

    /** [start, end] of the period of the same kind just before start..end; empty unless it is a whole period. */
    public static List<Date> getPreDate(Date start, Date end) {
        String kind = getTaxLimit(start, end);
        if ("count".equals(kind) || !validDateRange(kind, start, end)) {
            return Collections.emptyList();
        }
        int months = getMonthDiff(start, end);
        List<Date> dates = new ArrayList<>();
        dates.add(addMonth(trunc(start), -months));
        dates.add(getLastDateOfMonth(addMonth(trunc(start), -1)));
        return dates;
    }

    private static Calendar calendar(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }
}
