package kd.taxc.totf.business.service;

import static kd.taxc.totf.business.engine.EngineTestData.date;
import static kd.taxc.totf.business.engine.EngineTestData.org;
import static kd.taxc.totf.business.engine.EngineTestData.param;
import static kd.taxc.totf.business.engine.EngineTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.totf.business.engine.impl.WaterFundAutoCollectEngine;

class WaterFundAutoCollectEngineServiceTest {

    private long org;

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        org = org("A");
    }

    @Test
    void prepayOnAddsPrepaySummaryOfEachAccountGroup() {
        param("prepay", org, Boolean.TRUE);
        long ningxia = (Long) save("bastax_taxorgan", "id", 1010868748409687373L, "number", "NX").getPkValue();
        long office = (Long) save("bastax_taxorgan", "number", "NX-1", "parent", ningxia).getPkValue();
        save("tcvat_prepay_declare_bill", "org", org, "billstatus", "C", "skssqq", date("2024-01-01"),
                "skssqz", date("2024-01-31"), "declareserialno", "D1", "modifytime", date("2024-02-03"));
        DynamicObject account = save("tcvat_project_account", "orgid", org, "taxoffice", office, "prepaytype", "P1",
                "declareserialno", "D1", "startdate", date("2024-01-01"), "enddate", date("2024-01-31"));
        DynamicObject line = account.getDynamicObjectCollection("entryentity").addNew();
        line.set("taxtype", "水利建设基金");
        line.set("prepayrate", new BigDecimal("0.0006"));
        line.set("prepaybase", new BigDecimal("200000"));
        SaveServiceHelper.save(new DynamicObject[]{account});
        EngineModel model = new EngineModel(String.valueOf(org), "2024-01-01", "2024-01-31");
        model.getCustom().put("rate", new BigDecimal("0.001"));

        WaterFundAutoCollectEngine.execute(model);

        List<DynamicObject> ledgers = MemoryStore.rows("totf_water_fund");
        assertEquals(1, ledgers.size());
        DynamicObject ledger = ledgers.get(0);
        assertEquals("zzsprepay", ledger.getString("sourcedata"));
        assertEquals("P1", ledger.getString("prepaytype"));
        assertEquals(office, ledger.getLong("taxoffice"));
        assertEquals(0, new BigDecimal("0.0006").compareTo(ledger.getBigDecimal("rate")));
        assertEquals(new BigDecimal("120.00"), ledger.getBigDecimal("amount"));
        assertEquals(new BigDecimal("12.00"), ledger.getBigDecimal("deductionamount"));
        assertEquals(new BigDecimal("108.00"), ledger.getBigDecimal("bqybtse"));
        DynamicObject detail = MemoryStore.rows("totf_wafund_accunt_detail").get(0);
        assertEquals(String.valueOf(ledger.getPkValue()), detail.getString("taxaccountserialno"));
        assertEquals(0, new BigDecimal("200000").compareTo(detail.getBigDecimal("amount")));
    }
}
