/*
 * Tests the disabled-persons employment fund row that the sheet engine fills when it generates a
 * declaration for a period. Ledgers of the fund are saved with salary, staff, rate and prepaid
 * amount, then DeclareSheetEngine.generate runs with a request shaped like the one the fund's form
 * sends. The test checks the saved declaration header, the summed sheet row, the link written back
 * onto each ledger and the all-zero row for a period with no ledger.
 */
package kd.taxc.totf.business.dynamicrow;

import static kd.taxc.totf.TestData.assertAmount;
import static kd.taxc.totf.TestData.date;
import static kd.taxc.totf.TestData.dec;
import static kd.taxc.totf.TestData.id;
import static kd.taxc.totf.TestData.office;
import static kd.taxc.totf.TestData.org;
import static kd.taxc.totf.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.refactor.template.DeclareSheetEngine;

/**
 * The fund's sheet row, filled by CjrjybzjFetchDataPlugin when the declaration framework generates the declaration of a
 * period (the fund's edit form stops behind the licence, so the framework is called as that form's loadData calls it).
 */
class DisabledFundRowsTest {

    /**
     * Ids of the org and tax office, made afresh in setUp after the store is cleared.
     */
    private long org;
    private long office;

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        org = org("A");
        office = office("T1");
    }

    /**
     * Saves one fund ledger for the org and office at the fixed ratio 0.015 with one disabled
     * employee, and returns its id.
     */
    private long ledger(String start, String end, String salary, String staff, String bqyjse) {
        return id(save("totf_employment_fund", "org", org, "taxoffice", office, "startdate", date(start),
                "enddate", date(end), "salary", dec(salary), "staffnumbernew", dec(staff), "ratio", dec("0.015"),
                "disablednumbernew", BigDecimal.ONE, "bqyjse", dec(bqyjse)));
    }

    /** The request that the fund's form sends for a period: its extend params are the form's biz params. */
    private DeclareRequestModel request(long id, String start, String end) {
        DeclareRequestModel request = new DeclareRequestModel();
        request.setId(id);
        // The bill number is built from the id, both on the model and in the biz params, so the
        // two stay equal.
        request.setBillNo("JY-" + id);
        request.setTemplateType("totf_cjrjybzj");
        request.setTemplateId(1004L);
        request.setOrgId(org);
        request.setSkssqq(start);
        request.setSkssqz(end);
        // Refresh is set so the engine fetches the row data instead of reusing what it has.
        request.setRefresh(Boolean.TRUE);
        Map<String, Object> params = new HashMap<>();
        params.put("billno", "JY-" + id);
        // The office is given as a string here, as the form's biz params carry it.
        params.put("taxauthority", String.valueOf(office));
        request.setExtendParams(params);
        return request;
    }

    @Test
    void rowSumsTheLedgersOfThePeriodAndAPeriodWithoutLedgerGivesZeros() {
        long first = ledger("2024-01-01", "2024-06-30", "100000", "10", "100");
        long second = ledger("2024-07-01", "2024-12-31", "120000", "12", "150");

        // generate returns null on success in both calls; the 2023 period has no ledger at all.
        assertNull(DeclareSheetEngine.generate(request(9001L, "2024-01-01", "2024-12-31")));
        assertNull(DeclareSheetEngine.generate(request(9002L, "2023-01-01", "2023-12-31")));

        assertEquals("totf_cjrjybzj", MemoryStore.find("tpo_declare_main_tsc", 9001L).getString("type"));
        DynamicObject row = rows(9001L).get(0);
        assertAmount("220000", row.getBigDecimal("snzzzggzze"));
        // The staff count is 12, the second ledger's figure, not the 22 a sum of both would give;
        // salary (220000) and prepaid amount (100+150=250) are summed.
        assertAmount("12", row.getBigDecimal("snzzzgrs"));
        assertAmount("250", row.getBigDecimal("cjrbqyjse"));
        // Both ledgers of the period are stamped with the declaration id they were summed into.
        assertEquals(9001L, MemoryStore.find("totf_employment_fund", first).getLong("sbbid"));
        assertEquals(9001L, MemoryStore.find("totf_employment_fund", second).getLong("sbbid"));
        List<DynamicObject> empty = rows(9002L);
        // A period without ledgers still gets exactly one row, filled with zeros.
        assertEquals(1, empty.size());
        assertAmount("0", empty.get(0).getBigDecimal("snzzzggzze"));
    }

    /**
     * Sheet rows of one declaration, picked by their sbbid.
     */
    private static List<DynamicObject> rows(long sbbid) {
        return MemoryStore.rows("cjrjybzjdth").stream().filter(r -> r.getLong("sbbid") == sbbid).toList();
    }
}
