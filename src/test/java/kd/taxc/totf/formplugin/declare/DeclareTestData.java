package kd.taxc.totf.formplugin.declare;

import static kd.taxc.totf.business.engine.EngineTestData.save;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/** Rows that the declaration tests put into the store, and what they read back. */
final class DeclareTestData {

    private DeclareTestData() {
    }

    /** The first and last day of the month before this one: the period that a monthly item declares today. */
    static Date prevStart() {
        return day(DateUtils.addMonth(DateUtils.getFirstDateOfMonth(new Date()), -1));
    }

    static Date prevEnd() {
        return day(DateUtils.getLastDateOfMonth(prevStart()));
    }

    static Date day(Date date) {
        return DateUtils.stringToDate(DateUtils.format(date));
    }

    static void items() {
        save("tpo_zspm", "id", 86L, "number", "0086", "name", "工会经费");
        save("tpo_zspm", "id", 89L, "number", "0089", "name", "地方水利建设基金");
        save("tpo_zspm", "id", 90L, "number", "0090", "name", "堤围防护费");
        save("tpo_zspm", "id", 91L, "number", "0091", "name", "城镇垃圾处理费");
        save("tpo_zspm", "id", 96L, "number", "0096", "name", "文化事业建设费");
        save("tpo_zspm", "id", 301760101L, "number", "301760101", "name", "水土保持补偿费");
    }

    /** The org's tax main with its office; each card is {item id, taxperiod} or {item id, taxperiod, sub-item id}. */
    static void taxMain(long org, long office, Object[]... cards) {
        DynamicObject main = BusinessDataServiceHelper.newDynamicObject("tctb_tax_main");
        main.set("taxorg", org);
        main.set("taxoffice", office);
        DynamicObjectCollection rows = main.getDynamicObjectCollection("qtsfentity");
        for (Object[] card : cards) {
            DynamicObject row = rows.addNew();
            row.set("collectrate", card[0]);
            row.set("taxperiod", card[1]);
            row.set("effectivestart", DateUtils.stringToDate("2020-01-01"));
            row.set("amountrate", new BigDecimal("0.02"));
            if (card.length > 2) {
                row.set("collectitem", card[2]);
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{main});
    }

    /** A stored declaration header of the general declarations, with its items as entry rows and sheet rows. */
    static long generalDeclaration(long org, long office, String type, String billno, String... items) {
        DynamicObject header = BusinessDataServiceHelper.newDynamicObject("totf_tysb_declare_main");
        header.set("billno", billno);
        header.set("org", org);
        header.set("taxauthority", office);
        header.set("type", type);
        header.set("skssqq", prevStart());
        header.set("skssqz", prevEnd());
        header.set("declaredate", day(new Date()));
        for (String item : items) {
            DynamicObject row = header.getDynamicObjectCollection("entryentity").addNew();
            row.set("zspm", item);
            row.set("startdate", prevStart());
            row.set("enddate", prevEnd());
        }
        SaveServiceHelper.save(new DynamicObject[]{header});
        for (String item : items) {
            save("totf_sjfzsf_dtb", "sbbid", header.getPkValue(), "zspm", item, "enddate", prevEnd());
        }
        return (Long) header.getPkValue();
    }

    /** The declaration's sheet rows of a dynamic table. */
    static List<DynamicObject> rows(String table, Object sbbid) {
        return MemoryStore.rows(table).stream().filter(r -> String.valueOf(sbbid).equals(r.getString("sbbid"))).toList();
    }

    static DynamicObject row(String table, Object sbbid, String zspm) {
        return rows(table, sbbid).stream().filter(r -> zspm.equals(r.getString("zspm"))).findFirst().orElse(null);
    }
}
