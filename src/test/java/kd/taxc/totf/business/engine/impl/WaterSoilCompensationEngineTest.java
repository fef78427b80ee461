package kd.taxc.totf.business.engine.impl;

import static kd.taxc.totf.business.engine.EngineTestData.date;
import static kd.taxc.totf.business.engine.EngineTestData.income;
import static kd.taxc.totf.business.engine.EngineTestData.org;
import static kd.taxc.totf.business.engine.EngineTestData.rule;
import static kd.taxc.totf.business.engine.EngineTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;

class WaterSoilCompensationEngineTest {

    private static final Long ZSPM = 4001L;

    private long org;

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        org = org("A");
        save("totf_stbcbcf_detail", "org", org, "skssqq", date("2024-01-01"), "skssqz", date("2024-01-31"),
                "taxaccountserialno", org + "" + ZSPM);
        save("totf_adjust_detail", "org", org, "skssqq", date("2024-01-01"), "skssqz", date("2024-01-31"), "itemnumber", "N1_");
        save("totf_detail_edit", "org", org, "skssqq", date("2024-01-01"), "skssqz", date("2024-01-31"), "itemnumber", "N1");
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> execute() {
        EngineModel model = new EngineModel(String.valueOf(org), "2024-01-01", "2024-01-31");
        model.getCustom().put("zspm", ZSPM);
        model.getCustom().put("zszm", null);
        model.getCustom().put("itemnumber", "N1");
        return (Map<String, Object>) WaterSoilCompensationEngine.execute(model).getData();
    }

    private long stbcbcfRule(Long zspm, Long zszm) {
        long id = rule("totf_rule_stbcbcf", org, "private", "nssb", new Object[]{"src_dig", "amount", "1", 31L});
        DynamicObject rule = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(id, "totf_rule_stbcbcf");
        rule.set("collectionitem", zspm);
        rule.set("zszm", zszm);
        SaveServiceHelper.save(new DynamicObject[]{rule});
        return id;
    }

    @Test
    void recomputesAmountFromTheItemRules() {
        stbcbcfRule(ZSPM, 0L);
        stbcbcfRule(4002L, 0L);
        income("src_dig", org, "2024-01-05", "300");
        income("src_dig", org, "2024-01-25", "200");

        Map<String, Object> result = execute();

        assertEquals(Boolean.TRUE, result.get("isrule"));
        assertEquals(0, new BigDecimal("500").compareTo((BigDecimal) result.get("amount")));
        List<DynamicObject> details = MemoryStore.rows("totf_stbcbcf_detail");
        assertEquals(1, details.size());
        assertEquals(org + "" + ZSPM, details.get(0).getString("taxaccountserialno"));
        assertEquals(0, MemoryStore.rows("totf_adjust_detail").size() + MemoryStore.rows("totf_detail_edit").size());
    }

    @Test
    void noRuleOfTheSubItemGivesZeroAndIsruleFalse() {
        stbcbcfRule(ZSPM, 5001L);
        income("src_dig", org, "2024-01-05", "300");

        Map<String, Object> result = execute();

        assertEquals(Boolean.FALSE, result.get("isrule"));
        assertEquals(BigDecimal.ZERO, result.get("amount"));
        assertEquals(0, MemoryStore.rows("totf_stbcbcf_detail").size());
    }
}
