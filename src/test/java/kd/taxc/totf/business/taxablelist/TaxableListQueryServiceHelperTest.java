/*
 * Checks that the taxable-list query gives one row per tax office for an org. Each test starts
 * from an empty in-memory store. The test then builds the org's tax card, a zero-declare
 * parameter, a ledger at a second office and a declared return at the card's office. It queries
 * two template types at a date after the February period, and reads the rows keyed by their
 * taxauthority.
 */
package kd.taxc.totf.business.taxablelist;

import static kd.taxc.totf.TestData.date;
import static kd.taxc.totf.TestData.id;
import static kd.taxc.totf.TestData.office;
import static kd.taxc.totf.TestData.param;
import static kd.taxc.totf.TestData.row;
import static kd.taxc.totf.TestData.save;
import static kd.taxc.totf.TestData.set;
import static kd.taxc.totf.TestData.taxMain;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.taxc.bdtaxr.common.constant.ZspmConstant;

/** The list of what an org must declare, with the licence refused. */
class TaxableListQueryServiceHelperTest {

    @BeforeEach
    void setUp() {
        // Clearing the store first keeps rows saved by another test out of the query's result.
        MemoryStore.clear();
    }

    @Test
    void listsWhatTheOrgMustDeclareWithTheLicenceRefused() {
        long org = id(save("bos_org", "name", "A"));
        long office = office("T1");
        long otherOffice = office("T2");
        // The card puts three items at the main office, each monthly from 2023-01-01 with a value
        // of 0.01.
        taxMain(org, office, new Object[]{ZspmConstant.ID_GHJH_ZPSM, "month", "2023-01-01", "0.01"},
                new Object[]{ZspmConstant.ID_DWFHF_ZPSM, "month", "2023-01-01", "0.01"},
                new Object[]{ZspmConstant.ID_WHSYJSF_ZPSM, "month", "2023-01-01", "0.01"});
        // Only the embankment fee may be declared (as zero) without a licence.
        param("zerodeclare_dwfhf", org, Boolean.TRUE);
        // The ledger sits at otherOffice for February 2024, so the query must give a second row
        // under that office that has no return behind it.
        save("totf_embankment_account", "org", org, "taxoffice", otherOffice, "startdate", date("2024-02-01"),
                "enddate", date("2024-02-29"), "payperiod", "month");
        // row builds the return without storing it; its entry for February is added next, and only
        // the save below stores the return together with that entry.
        DynamicObject declared = row("totf_tysb_declare_main", "org", org, "billno", "SBB-1", "type", "qtsf_tysbb",
                "taxauthority", office, "declaredate", date("2024-03-10"), "declarestatus", "declared");
        set(declared.getDynamicObjectCollection("entryentity").addNew(), "zspm", "堤围防护费", "startdate", date("2024-02-01"),
                "enddate", date("2024-02-29"));
        save(declared);

        // The query date 2024-03-15 falls after the February period ended and after the return's
        // declare date of 2024-03-10.
        List<Map<String, Object>> rows = TaxableListQueryServiceHelper.queryDeclareTaxableList(Collections.singletonList(org),
                Arrays.asList("qtsf_tysbb", "whsyjsf"), date("2024-03-15"));

        assertEquals(2, rows.size());
        // Collectors.toMap throws on a duplicate key, so this line also fails if one office gives
        // two rows.
        Map<Object, Map<String, Object>> byOffice = rows.stream().collect(Collectors.toMap(r -> r.get("taxauthority"), r -> r));
        Map<String, Object> atMainOffice = byOffice.get(office);
        // The main office's row takes its return number, status and period start from the saved
        // return and its entry.
        assertEquals("SBB-1", atMainOffice.get("sbbno"));
        assertEquals("declared", atMainOffice.get("declarestatus"));
        assertEquals(date("2024-02-01"), atMainOffice.get("skssqq"));
        Map<String, Object> atLedgerOffice = byOffice.get(otherOffice);
        // The ledger-only row has no return number, shows status "wbz", and still carries the
        // template type and the ledger's end date.
        assertNull(atLedgerOffice.get("sbbno"));
        assertEquals("wbz", atLedgerOffice.get("declarestatus"));
        assertEquals("qtsf_tysbb", atLedgerOffice.get("templatetype"));
        assertEquals(date("2024-02-29"), atLedgerOffice.get("skssqz"));
    }
}
