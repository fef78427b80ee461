package kd.taxc.totf.business.taxablelist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

class TaxableListQueryServiceHelperTest {

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
    }

    @Test
    void listsWhatTheOrgMustDeclareWithTheLicenceRefused() {
        long org = (Long) save("bos_org", "name", "A").getPkValue();
        long office = (Long) save("bastax_taxorgan", "number", "T1").getPkValue();
        long otherOffice = (Long) save("bastax_taxorgan", "number", "T2").getPkValue();
        save("tpo_zspm", "id", 86L, "number", "0086", "name", "工会经费");
        save("tpo_zspm", "id", 90L, "number", "0090", "name", "堤围防护费");
        save("tpo_zspm", "id", 96L, "number", "0096", "name", "文化事业建设费");
        DynamicObject main = BusinessDataServiceHelper.newDynamicObject("tctb_tax_main");
        main.set("taxorg", org);
        main.set("taxoffice", office);
        for (long item : new long[]{86L, 90L, 96L}) {
            DynamicObject card = main.getDynamicObjectCollection("qtsfentity").addNew();
            card.set("collectrate", item);
            card.set("taxperiod", "month");
            card.set("effectivestart", date("2023-01-01"));
            card.set("amountrate", new BigDecimal("0.01"));
        }
        SaveServiceHelper.save(new DynamicObject[]{main});
        // Only the embankment fee may be declared (as zero) without a licence.
        save("sys_appparam", "app", "totf", "key", "zerodeclare_dwfhf", "org", org, "value", Boolean.TRUE);
        save("totf_embankment_account", "org", org, "taxoffice", otherOffice, "startdate", date("2024-02-01"),
                "enddate", date("2024-02-29"), "payperiod", "month");
        DynamicObject declared = BusinessDataServiceHelper.newDynamicObject("totf_tysb_declare_main");
        declared.set("org", org);
        declared.set("billno", "SBB-1");
        declared.set("type", "qtsf_tysbb");
        declared.set("taxauthority", office);
        declared.set("declaredate", date("2024-03-10"));
        declared.set("declarestatus", "declared");
        DynamicObject item = declared.getDynamicObjectCollection("entryentity").addNew();
        item.set("zspm", "堤围防护费");
        item.set("startdate", date("2024-02-01"));
        item.set("enddate", date("2024-02-29"));
        SaveServiceHelper.save(new DynamicObject[]{declared});

        List<Map<String, Object>> rows = TaxableListQueryServiceHelper.queryDeclareTaxableList(Collections.singletonList(org),
                Arrays.asList("qtsf_tysbb", "whsyjsf"), date("2024-03-15"));

        assertEquals(2, rows.size());
        Map<Object, Map<String, Object>> byOffice = rows.stream().collect(Collectors.toMap(r -> r.get("taxauthority"), r -> r));
        Map<String, Object> atMainOffice = byOffice.get(office);
        assertEquals("SBB-1", atMainOffice.get("sbbno"));
        assertEquals("declared", atMainOffice.get("declarestatus"));
        assertEquals(date("2024-02-01"), atMainOffice.get("skssqq"));
        Map<String, Object> atLedgerOffice = byOffice.get(otherOffice);
        assertNull(atLedgerOffice.get("sbbno"));
        assertEquals("wbz", atLedgerOffice.get("declarestatus"));
        assertEquals("qtsf_tysbb", atLedgerOffice.get("templatetype"));
        assertEquals(date("2024-02-29"), atLedgerOffice.get("skssqz"));
    }

    private static DynamicObject save(String entity, Object... values) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
        return row;
    }

    private static Date date(String text) {
        return DateUtils.stringToDate(text);
    }
}
