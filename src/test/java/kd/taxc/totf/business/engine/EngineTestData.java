package kd.taxc.totf.business.engine;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/** Rows that the collection tests put into the store. */
public final class EngineTestData {

    private EngineTestData() {
    }

    public static Date date(String text) {
        return DateUtils.stringToDate(text);
    }

    /** Saves a row of the entity holding the given name/value pairs. */
    public static DynamicObject save(String entity, Object... values) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
        return row;
    }

    public static long org(String name) {
        return (Long) save("bos_org", "name", name).getPkValue();
    }

    /**
     * Saves an enabled rule of the entity for the org, with one line per {table, amountfield,
     * datadirection, mappingid}; each line carries its rule's id.
     */
    public static long rule(String entity, long org, String ruletype, String purpose, Object[]... lines) {
        long id = MemoryStore.nextId();
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject(entity);
        rule.set("id", id);
        rule.set("org", org);
        rule.set("ruletype", ruletype);
        rule.set("enable", "1");
        rule.set("rulepurpose", purpose);
        for (Object[] line : lines) {
            DynamicObject row = rule.getDynamicObjectCollection("entryentity").addNew();
            row.set("ruleid", id);
            row.set("table", line[0]);
            row.set("amountfield", line[1]);
            row.set("datadirection", line[2]);
            row.set("mappingtype", "income");
            row.set("mappingid", line[3]);
            row.set("datatype", "ye");
        }
        SaveServiceHelper.save(new DynamicObject[]{rule});
        return id;
    }

    /** A source row of the org on a day, with its amount. */
    public static void income(String table, long org, String day, String amount) {
        save(table, "org", org, "bizdate", date(day), "amount", new java.math.BigDecimal(amount));
    }

    /** The org's tax main, with its tax office. */
    public static DynamicObject taxMain(long org, long taxoffice) {
        return save("tctb_tax_main", "taxorg", org, "taxoffice", taxoffice);
    }

    public static void param(String key, long org, Object value) {
        save("sys_appparam", "app", "totf", "key", key, "org", org, "value", value);
    }
}
