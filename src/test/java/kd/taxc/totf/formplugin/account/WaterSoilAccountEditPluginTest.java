package kd.taxc.totf.formplugin.account;

import static kd.taxc.totf.formplugin.account.AccountTestData.date;
import static kd.taxc.totf.formplugin.account.AccountTestData.save;
import static kd.taxc.totf.formplugin.account.AccountTestData.taxMain;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.totf.business.engine.EngineTestData;

/**
 * The water/soil ledger bill, opened new. Its own lookup of the org's items checks the licence too, so the item
 * defaults and the default period stay behind that refusal; the cascade and the recalculation still run.
 */
class WaterSoilAccountEditPluginTest {

    private static final long ITEM = 301760101L;
    private static final long BUILDING_ITEM = 301760102L;
    private static final String REFUSED = "组织【水保测试公司】许可尚未激活，请先进行许可激活。";

    private long org;
    private long subItem;

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        org = save("bos_org", "number", "ST01", "name", "水保测试公司");
        long office = save("bastax_taxorgan", "number", "TO01", "enable", "1");
        save("tpo_zspm", "id", ITEM, "number", "301760101", "name", "水土保持补偿费");
        save("tpo_zspm", "id", BUILDING_ITEM, "number", "301760102", "name", "水土保持补偿费（建设期收入）");
        subItem = save("tpo_tysbsf_bizdef_entry", "projectname", "一般性生产建设项目");
        taxMain(org, "ST01", office, new Object[]{ITEM, "season", "2020-01-01", "1.2"},
                new Object[]{BUILDING_ITEM, "year", "2020-01-01", "1.5", subItem});
        RequestContext.get().setOrgId(org);
    }

    private static FormView open() {
        return FormView.open("totf_stbcbcf_account", "totf_stbcbcf_account", new BillShowParameter(),
                WaterSoilAccountEditPlugin.class);
    }

    @Test
    void orgItemAndSubItemCascadeWhileTheDefaultsStayBehindTheLicence() {
        FormView view = open();
        IDataModel model = view.getModel();
        assertEquals(org, ((DynamicObject) model.getValue("org")).getLong("id"));
        assertNull(model.getValue("startdate"));
        assertEquals("", model.getValue("taxperiod"));
        assertTrue(view.getMessages("error").contains(REFUSED));

        model.setValue("zspm", BUILDING_ITEM);
        model.setValue("zszm", subItem);
        model.setValue("zspm", ITEM);
        assertNull(model.getValue("zszm"));

        long otherOrg = save("bos_org", "number", "ST02", "name", "水保二公司");
        taxMain(otherOrg, "ST02", save("bastax_taxorgan", "number", "TO02", "enable", "1"));
        model.setValue("zszm", subItem);
        model.setValue("org", otherOrg);
        assertNull(model.getValue("zspm"));
        assertNull(model.getValue("zszm"));

        model.setValue("org", save("bos_org", "number", "ST03", "name", "未建档公司"));
        assertNull(model.getValue("org"));
        assertTrue(view.getMessages("error").contains("当前税务组织未审核或不可用，无法执行当前操作。"));
    }

    @Test
    void recalculateRunsTheItemRulesOverThePeriod() {
        long rule = EngineTestData.rule("totf_rule_stbcbcf", org, "private", "nssb", new Object[]{"src_dig", "amount", "1", 31L});
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(rule, "totf_rule_stbcbcf");
        stored.set("collectionitem", ITEM);
        stored.set("zszm", 0L);
        SaveServiceHelper.save(new DynamicObject[]{stored});
        EngineTestData.income("src_dig", org, "2024-01-05", "300");
        EngineTestData.income("src_dig", org, "2024-02-25", "200");
        EngineTestData.income("src_dig", org, "2024-04-02", "900");
        FormView view = open();
        IDataModel model = view.getModel();
        model.setValue("zspm", ITEM);
        model.setValue("startdate", date("2024-01-01"));
        model.setValue("enddate", date("2024-03-31"));

        view.itemClick("tbmain", "recalculate");

        assertEquals(0, new BigDecimal("500").compareTo((BigDecimal) model.getValue("yjfjs")));
        assertEquals("1", model.getValue("sourcedata"));
        assertEquals("1", model.getValue("isrulecollection"));
        assertEquals(1, MemoryStore.rows("totf_stbcbcf_detail").size());
    }
}
