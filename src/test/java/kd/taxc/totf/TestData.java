package kd.taxc.totf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Collection;
import java.util.Date;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/** Rows that the tests put into the store, the bills and lists they open, and how they compare dates and amounts. */
public final class TestData {

    private TestData() {
    }

    public static Date date(String text) {
        return DateUtils.stringToDate(text);
    }

    /** A date as "yyyy-MM-dd" (a value read from a model or a row). */
    public static String text(Object date) {
        return DateUtils.format(date);
    }

    /** The first day of the month {@code back} months before this one, as "yyyy-MM-dd". */
    public static String monthStart(int back) {
        return LocalDate.now().withDayOfMonth(1).minusMonths(back).toString();
    }

    /** The last day of that month. */
    public static String monthEnd(int back) {
        return LocalDate.now().withDayOfMonth(1).minusMonths(back - 1L).minusDays(1).toString();
    }

    public static BigDecimal dec(String text) {
        return new BigDecimal(text);
    }

    /** Sets the name/value pairs on the row and gives it back. */
    public static DynamicObject set(DynamicObject row, Object... values) {
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        return row;
    }

    /** A new row of the entity with the name/value pairs (an "id" pair keeps that id), not stored. */
    public static DynamicObject row(String entity, Object... values) {
        return set(BusinessDataServiceHelper.newDynamicObject(entity), values);
    }

    /** Stores the row (again) and gives it back with its id. */
    public static DynamicObject save(DynamicObject row) {
        SaveServiceHelper.save(new DynamicObject[]{row});
        return row;
    }

    public static DynamicObject save(String entity, Object... values) {
        return save(row(entity, values));
    }

    public static long id(DynamicObject row) {
        return (Long) row.getPkValue();
    }

    public static Set<Long> ids(Collection<DynamicObject> rows) {
        return rows.stream().map(r -> r.getLong("id")).collect(Collectors.toSet());
    }

    /** The preset tax category of this number. */
    public static long category(String number) {
        return MemoryStore.rows("bd_taxcategory").stream().filter(r -> number.equals(r.getString("number")))
                .findFirst().orElseThrow().getLong("id");
    }

    public static long org(String name) {
        return id(save("bos_org", "name", name));
    }

    /** An enabled tax office of this number. */
    public static long office(String number) {
        return id(save("bastax_taxorgan", "number", number, "enable", "1"));
    }

    /**
     * Stores the org's tax main (number = the org's number) with its tax office (0 for none) and the other-fee
     * category enabled, and one card row per {item id, taxperiod, effectivestart, amountrate, then name/value pairs
     * such as "effectiveend" or "collectitem"}.
     */
    public static DynamicObject taxMain(long org, long office, Object[]... cards) {
        DynamicObject main = row("tctb_tax_main", "taxorg", org);
        DynamicObject orgRow = MemoryStore.find("bos_org", org);
        if (orgRow != null) {
            main.set("number", orgRow.get("number"));
        }
        if (office != 0L) {
            main.set("taxoffice", office);
        }
        set(main.getDynamicObjectCollection("categoryentryentity").addNew(), "taxtype", "qtsf", "enable", "1");
        for (Object[] card : cards) {
            card(main, card);
        }
        return save(main);
    }

    /** Adds a card row {item id, taxperiod, effectivestart, amountrate, then name/value pairs} to the tax main. */
    public static void card(DynamicObject main, Object... card) {
        DynamicObject row = set(main.getDynamicObjectCollection("qtsfentity").addNew(), "collectrate", card[0],
                "taxperiod", card[1], "effectivestart", date((String) card[2]), "amountrate", dec((String) card[3]));
        for (int i = 4; i < card.length; i += 2) {
            row.set((String) card[i], card[i + 1]);
        }
    }

    /**
     * Saves an enabled rule of the entity for the org, with one line per {table, amountfield,
     * datadirection, mappingid}.
     */
    public static long rule(String entity, long org, String ruletype, String purpose, Object[]... lines) {
        DynamicObject rule = row(entity, "org", org, "ruletype", ruletype, "enable", "1", "rulepurpose", purpose);
        for (Object[] line : lines) {
            set(rule.getDynamicObjectCollection("entryentity").addNew(), "table", line[0],
                    "amountfield", line[1], "datadirection", line[2], "mappingtype", "income", "mappingid", line[3],
                    "datatype", "ye");
        }
        return id(save(rule));
    }

    /** A water/soil rule of the org for the item and sub-item, summing the amount of src_dig (mapping 31). */
    public static long waterSoilRule(long org, Long item, Long subItem) {
        long id = rule("totf_rule_stbcbcf", org, "private", "nssb", new Object[]{"src_dig", "amount", "1", 31L});
        save(set(BusinessDataServiceHelper.loadSingle(id, "totf_rule_stbcbcf"), "collectionitem", item, "zszm", subItem));
        return id;
    }

    /** A source row of the org on a day, with its amount. */
    public static void income(String table, long org, String day, String amount) {
        save(table, "org", org, "bizdate", date(day), "amount", dec(amount));
    }

    /** An app parameter of this module for the org. */
    public static void param(String key, long org, Object value) {
        save("sys_appparam", "app", "totf", "key", key, "org", org, "value", value);
    }

    /** The bill of the entity opened new, by its form id. */
    public static FormView bill(String entity) {
        return FormView.open(entity, new BillShowParameter());
    }

    /** The list of the entity (form entity_list) opened by its form id. */
    public static ListView list(String entity) {
        return (ListView) FormView.open(entity + "_list", new ListShowParameter());
    }

    /** The amount equals the expected one, whatever their scales. */
    public static void assertAmount(String expected, Object actual) {
        assertEquals(0, dec(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }
}
