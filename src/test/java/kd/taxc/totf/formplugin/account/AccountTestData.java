package kd.taxc.totf.formplugin.account;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/** Rows that the ledger bill, save-operation and import tests put into the store, and what they read back. */
public final class AccountTestData {

    private AccountTestData() {
    }

    public static Date date(String text) {
        return DateUtils.stringToDate(text);
    }

    /** A date as "yyyy-MM-dd" (a value read from a model or a row). */
    public static String text(Object date) {
        return DateUtils.format(date);
    }

    public static BigDecimal dec(String text) {
        return new BigDecimal(text);
    }

    /** The first day of the month {@code back} months before this one, as "yyyy-MM-dd". */
    public static String monthStart(int back) {
        return LocalDate.now().withDayOfMonth(1).minusMonths(back).toString();
    }

    /** The last day of that month. */
    public static String monthEnd(int back) {
        return LocalDate.now().withDayOfMonth(1).minusMonths(back - 1L).minusDays(1).toString();
    }

    /** A new row of the entity with the name/value pairs, not stored. */
    public static DynamicObject row(String entity, Object... values) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        return row;
    }

    /** Stores such a row and gives its id. */
    public static long save(String entity, Object... values) {
        DynamicObject row = row(entity, values);
        SaveServiceHelper.save(new DynamicObject[]{row});
        return (Long) row.getPkValue();
    }

    /**
     * The org's tax main (number = the org's number) with its tax office and the other-fee card enabled, one card row
     * per {zspm id, taxperiod, effectivestart, amountrate, sub-item id or null}.
     */
    public static void taxMain(long org, String number, long office, Object[]... cards) {
        DynamicObject main = row("tctb_tax_main", "taxorg", org, "number", number, "taxoffice", office);
        DynamicObject category = main.getDynamicObjectCollection("categoryentryentity").addNew();
        category.set("taxtype", "qtsf");
        category.set("enable", "1");
        for (Object[] card : cards) {
            DynamicObject line = main.getDynamicObjectCollection("qtsfentity").addNew();
            line.set("collectrate", card[0]);
            line.set("taxperiod", card[1]);
            line.set("effectivestart", date((String) card[2]));
            line.set("amountrate", dec((String) card[3]));
            if (card.length > 4 && card[4] != null) {
                line.set("collectitem", card[4]);
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{main});
    }

    /** An import sheet row: name/value pairs, where a basedata value is given as its number. */
    public static JSONObject sheetRow(Object... values) {
        JSONObject row = new JSONObject();
        for (int i = 0; i < values.length; i += 2) {
            String key = (String) values[i];
            boolean basedata = List.of("org", "taxoffice", "zspm", "taxdeduction").contains(key);
            row.put(key, basedata ? new JSONObject().fluentPut("number", values[i + 1]) : values[i + 1]);
        }
        return row;
    }

    /** The sheet rows of an import into the entity, numbered from 1, in a list the import may change. */
    public static List<ImportBillData> sheet(String entity, JSONObject... rows) {
        List<ImportBillData> sheet = new ArrayList<>();
        for (int i = 0; i < rows.length; i++) {
            sheet.add(new ImportBillData(i + 1, entity, rows[i]));
        }
        return sheet;
    }
}
