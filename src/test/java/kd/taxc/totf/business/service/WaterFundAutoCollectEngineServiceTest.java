/*
 * Tests the water-fund engine with the prepay parameter on, where the ledger comes from VAT
 * prepayments instead of rules. A completed prepay bill of January and its project account, linked
 * by serial number, carry a water-fund entry with its own rate and base. The engine saves a ledger
 * marked "zzsprepay" that takes its prepay type, tax office and rate from the account, with one
 * detail per account. A prepayment without a serial number still gives its summary.
 */
package kd.taxc.totf.business.service;

import static kd.taxc.totf.TestData.assertAmount;
import static kd.taxc.totf.TestData.date;
import static kd.taxc.totf.TestData.dec;
import static kd.taxc.totf.TestData.id;
import static kd.taxc.totf.TestData.org;
import static kd.taxc.totf.TestData.param;
import static kd.taxc.totf.TestData.save;
import static kd.taxc.totf.TestData.set;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.totf.business.engine.impl.WaterFundAutoCollectEngine;

/** The water-fund ledger with the prepay parameter on: the prepay summaries of the VAT prepayments. */
class WaterFundAutoCollectEngineServiceTest {

    private long org;

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        org = org("A");
    }

    /** A declared VAT prepayment of January with the serial number, and its project account; the account's tax office. */
    private long prepayment(String serialno) {
        param("prepay", org, Boolean.TRUE);
        // The office sits under the same parent organ that earns the reduced water-fund charge.
        long office = id(save("bastax_taxorgan", "number", "NX-1", "parent", 1010868748409687373L));
        save("tcvat_prepay_declare_bill", "org", org, "billstatus", "C", "skssqq", date("2024-01-01"),
                "skssqz", date("2024-01-31"), "declareserialno", serialno, "modifytime", date("2024-02-03"));
        DynamicObject account = save("tcvat_project_account", "orgid", org, "taxoffice", office, "prepaytype", "P1",
                "declareserialno", serialno, "startdate", date("2024-01-01"), "enddate", date("2024-01-31"));
        set(account.getDynamicObjectCollection("entryentity").addNew(), "taxtype", "水利建设基金",
                "prepayrate", dec("0.0006"), "prepaybase", dec("200000"));
        save(account);
        return office;
    }

    private void executeJanuary() {
        EngineModel model = new EngineModel(String.valueOf(org), "2024-01-01", "2024-01-31");
        // The model's rate 0.001 is not used for this ledger; the account's 0.0006 is.
        model.getCustom().put("rate", dec("0.001"));
        WaterFundAutoCollectEngine.execute(model);
    }

    @Test
    void prepayOnAddsPrepaySummaryOfEachAccountGroup() {
        long office = prepayment("D1");

        executeJanuary();

        List<DynamicObject> ledgers = MemoryStore.rows("totf_water_fund");
        assertEquals(1, ledgers.size());
        DynamicObject ledger = ledgers.get(0);
        assertEquals("zzsprepay", ledger.getString("sourcedata"));
        assertEquals("P1", ledger.getString("prepaytype"));
        assertEquals(office, ledger.getLong("taxoffice"));
        assertAmount("0.0006", ledger.getBigDecimal("rate"));
        // 200000 times 0.0006 is 120.00; a tenth, 12.00, is deducted, leaving 108.00 due.
        assertEquals(dec("120.00"), ledger.getBigDecimal("amount"));
        assertEquals(dec("12.00"), ledger.getBigDecimal("deductionamount"));
        assertEquals(dec("108.00"), ledger.getBigDecimal("bqybtse"));
        DynamicObject detail = MemoryStore.rows("totf_wafund_accunt_detail").get(0);
        assertEquals(String.valueOf(ledger.getPkValue()), detail.getString("taxaccountserialno"));
        // The detail carries the prepay base, not the fee.
        assertAmount("200000", detail.getBigDecimal("amount"));
    }

    @Test
    void prepaymentWithoutSerialNumberStillGivesItsSummary() {
        // With a null serial, the bill and the account still pair up, since the summary appears.
        prepayment(null);

        executeJanuary();

        DynamicObject ledger = MemoryStore.rows("totf_water_fund").get(0);
        assertEquals("zzsprepay", ledger.getString("sourcedata"));
        assertAmount("0.0006", ledger.getBigDecimal("rate"));
        assertAmount("200000", MemoryStore.rows("totf_wafund_accunt_detail").get(0).getBigDecimal("amount"));
    }
}
