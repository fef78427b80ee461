package kd.taxc.totf.business.engine.impl;

import static kd.taxc.totf.TestData.assertAmount;
import static kd.taxc.totf.TestData.date;
import static kd.taxc.totf.TestData.dec;
import static kd.taxc.totf.TestData.income;
import static kd.taxc.totf.TestData.org;
import static kd.taxc.totf.TestData.param;
import static kd.taxc.totf.TestData.rule;
import static kd.taxc.totf.TestData.save;
import static kd.taxc.totf.TestData.set;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

/** The accrual base of a working draft, summed by the rules of purpose sjjt (and the prepay bases for the water fund). */
class AccrualDataServiceTest {

    private long org;

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        org = org("A");
    }

    @Test
    void waterFundAccrualAddsRulesOfPurposeSjjtAndPrepayBases() {
        rule("totf_rule_waterfund", org, "private", "sjjt", new Object[]{"src_income", "amount", "1", 11L});
        rule("totf_rule_waterfund", org, "private", "nssb", new Object[]{"src_income", "amount", "1", 12L});
        income("src_income", org, "2024-02-03", "1000");
        param("prepay", org, Boolean.TRUE);
        save("tcvat_prepay_declare_bill", "org", org, "billstatus", "C", "skssqq", date("2024-02-01"),
                "skssqz", date("2024-02-29"), "declareserialno", "D1");
        DynamicObject account = save("tcvat_project_account", "orgid", org, "declareserialno", "D1",
                "startdate", date("2024-02-01"), "enddate", date("2024-02-29"));
        set(account.getDynamicObjectCollection("entryentity").addNew(), "taxtype", "水利建设基金", "prepaybase", dec("250"));
        set(account.getDynamicObjectCollection("entryentity").addNew(), "taxtype", "教育费附加", "prepaybase", dec("900"));
        save(account);

        BigDecimal total = WaterFundAccrualDataService.doCalcDetails(org, date("2024-02-01"), date("2024-02-29"), 77L);

        assertAmount("1250", total);
        assertEquals(0, MemoryStore.rows("totf_waterfund_jtdetail").size());
    }

    @Test
    void whsyjsfAccrualSumsRulesOfPurposeSjjt() {
        rule("totf_rule_whsyjsf", org, "private", "nssb,sjjt", new Object[]{"src_ad", "amount", "1", 21L},
                new Object[]{"src_ad_back", "amount", "-1", 22L});
        income("src_ad", org, "2024-02-03", "1000");
        income("src_ad_back", org, "2024-02-04", "100");

        BigDecimal total = WhsyjsfAccrualDataService.doCalcDetails(org, date("2024-02-01"), date("2024-02-29"), 78L);

        assertAmount("900", total);
        assertEquals(0, MemoryStore.rows("totf_whsyjsf_jt_detail").size());
    }
}
