package kd.taxc.totf.formplugin.declare;

import static kd.taxc.totf.TestData.id;
import static kd.taxc.totf.TestData.row;
import static kd.taxc.totf.TestData.save;
import static kd.taxc.totf.TestData.set;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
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

    /** A monthly tax-main card of the item, from 2020 at rate 0.02. */
    static Object[] card(long item) {
        return new Object[]{item, "month", "2020-01-01", "0.02"};
    }

    /** A stored declaration header of the general declarations, with its items as entry rows and sheet rows. */
    static long generalDeclaration(long org, long office, String type, String billno, String... items) {
        DynamicObject header = row("totf_tysb_declare_main", "billno", billno, "org", org, "taxauthority", office, "type", type,
                "skssqq", prevStart(), "skssqz", prevEnd(), "declaredate", day(new Date()));
        for (String item : items) {
            set(header.getDynamicObjectCollection("entryentity").addNew(), "zspm", item, "startdate", prevStart(),
                    "enddate", prevEnd());
        }
        save(header);
        for (String item : items) {
            save("totf_sjfzsf_dtb", "sbbid", header.getPkValue(), "zspm", item, "enddate", prevEnd());
        }
        return id(header);
    }

    /** The declaration's sheet rows of a dynamic table. */
    static List<DynamicObject> rows(String table, Object sbbid) {
        return MemoryStore.rows(table).stream().filter(r -> String.valueOf(sbbid).equals(r.getString("sbbid"))).toList();
    }

    /** The declaration's row of the item in the general declarations' sheet. */
    static DynamicObject itemRow(Object sbbid, String zspm) {
        return rows("totf_sjfzsf_dtb", sbbid).stream().filter(r -> zspm.equals(r.getString("zspm"))).findFirst().orElse(null);
    }

    /** The request that a declaration form sends to generate anew the declaration of the org for the period. */
    static DeclareRequestModel request(String type, long templateId, long sbbid, String billno, long org, String start, String end) {
        DeclareRequestModel request = new DeclareRequestModel();
        request.setId(sbbid);
        request.setBillNo(billno);
        request.setTemplateType(type);
        request.setTemplateId(templateId);
        request.setOrgId(org);
        request.setSkssqq(start);
        request.setSkssqz(end);
        request.setRefresh(Boolean.TRUE);
        return request;
    }
}
