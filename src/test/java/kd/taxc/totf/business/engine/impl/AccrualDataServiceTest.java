/*
 * Tests the water-fund accrual base of a draft when the prepay parameter is on for the org. A
 * completed VAT prepay bill for February and its project account are linked by the serial number
 * "D1". Only the account entries whose tax type is the water fund count towards the base.
 */
package kd.taxc.totf.business.engine.impl;

import static kd.taxc.totf.TestData.assertAmount;
import static kd.taxc.totf.TestData.date;
import static kd.taxc.totf.TestData.dec;
import static kd.taxc.totf.TestData.org;
import static kd.taxc.totf.TestData.param;
import static kd.taxc.totf.TestData.save;
import static kd.taxc.totf.TestData.set;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

/** The water-fund accrual base of a working draft with the prepay parameter on: the prepay bases of the period. */
class AccrualDataServiceTest {

    @Test
    void waterFundAccrualAddsThePrepayBasesOfTheWaterFund() {
        MemoryStore.clear();
        long org = org("A");
        // With prepay off, the prepay bills would not be read at all.
        param("prepay", org, Boolean.TRUE);
        // Billstatus "C" on a bill whose period and serial match the account below.
        save("tcvat_prepay_declare_bill", "org", org, "billstatus", "C", "skssqq", date("2024-02-01"),
                "skssqz", date("2024-02-29"), "declareserialno", "D1");
        DynamicObject account = save("tcvat_project_account", "orgid", org, "declareserialno", "D1",
                "startdate", date("2024-02-01"), "enddate", date("2024-02-29"));
        set(account.getDynamicObjectCollection("entryentity").addNew(), "taxtype", "水利建设基金", "prepaybase", dec("250"));
        set(account.getDynamicObjectCollection("entryentity").addNew(), "taxtype", "教育费附加", "prepaybase", dec("900"));
        save(account);

        // The last argument 77 is passed through as the test has it.
        BigDecimal total = WaterFundAccrualDataService.doCalcDetails(org, date("2024-02-01"), date("2024-02-29"), 77L);

        assertAmount("250", total);
    }
}
