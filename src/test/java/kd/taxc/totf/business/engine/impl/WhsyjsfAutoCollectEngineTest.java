package kd.taxc.totf.business.engine.impl;

import static kd.taxc.totf.TestData.date;
import static kd.taxc.totf.TestData.dec;
import static kd.taxc.totf.TestData.income;
import static kd.taxc.totf.TestData.office;
import static kd.taxc.totf.TestData.org;
import static kd.taxc.totf.TestData.rule;
import static kd.taxc.totf.TestData.save;
import static kd.taxc.totf.TestData.taxMain;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.MemoryStore;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;

/** Regenerating the culture-fee ledger of an org for a period from its rules. */
class WhsyjsfAutoCollectEngineTest {

    private long org;

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        org = org("A");
        save("totf_whsyjsf_account", "org", org, "startdate", date("2024-01-01"), "enddate", date("2024-03-31"));
        save("totf_whsyjsf_detail", "org", org, "skssqq", date("2024-01-01"), "skssqz", date("2024-03-31"));
        save("totf_whsydetail_adjust", "org", org, "skssqq", date("2024-01-01"), "skssqz", date("2024-03-31"));
    }

    private EngineModel model() {
        EngineModel model = new EngineModel(String.valueOf(org), "2024-01-01", "2024-03-31");
        DynamicObject entity = new DynamicObject(new DynamicObjectType("card"));
        entity.set("rate", dec("0.03"));
        entity.set("payperiod", "season");
        model.getCustom().put("entity", entity);
        return model;
    }

    @Test
    void regeneratesLedgerOfThePeriod() {
        long office = office("T1");
        taxMain(org, office);
        rule("totf_rule_whsyjsf", org, "private", "nssb", new Object[]{"src_ad", "amount", "1", 21L});
        rule("totf_rule_whsyjsf", org, "private", "sjjt", new Object[]{"src_ad", "amount", "1", 22L});
        income("src_ad", org, "2024-02-10", "1000");
        income("src_ad", org, "2024-03-31", "500");

        assertTrue(WhsyjsfAutoCollectEngine.execute(model()));

        List<DynamicObject> ledgers = MemoryStore.rows("totf_whsyjsf_account");
        assertEquals(1, ledgers.size());
        DynamicObject ledger = ledgers.get(0);
        assertEquals("season", ledger.getString("payperiod"));
        assertEquals(dec("45.00"), ledger.getBigDecimal("amount"));
        assertEquals(dec("45.00"), ledger.getBigDecimal("bqybtse"));
        assertEquals(office, ledger.getLong("taxoffice"));
        assertEquals("A", ledger.getString("billstatus"));
        List<DynamicObject> details = MemoryStore.rows("totf_whsyjsf_detail");
        assertEquals(1, details.size());
        assertEquals(String.valueOf(ledger.getPkValue()), details.get(0).getString("taxaccountserialno"));
        assertEquals(21L, details.get(0).getLong("mappingid"));
        assertEquals(0, MemoryStore.rows("totf_whsydetail_adjust").size());
    }

    @Test
    void falseWhenNoRuleApplies() {
        rule("totf_rule_whsyjsf", org, "private", "sjjt", new Object[]{"src_ad", "amount", "1", 22L});
        rule("totf_rule_whsyjsf", org("B"), "private", "nssb", new Object[]{"src_ad", "amount", "1", 23L});

        assertFalse(WhsyjsfAutoCollectEngine.execute(model()));

        assertEquals(0, MemoryStore.rows("totf_whsyjsf_account").size());
        assertEquals(0, MemoryStore.rows("totf_whsyjsf_detail").size());
    }
}
