/*
 * Checks the water/soil compensation fee ledger bill when it is opened new in an in-memory store.
 * setUp saves an org, a tax office, a sub-item and a tax-main card with two items, then makes that
 * org the request org. Each test opens the bill and sets values or clicks the toolbar. It then
 * checks the model, the error messages and the stored rows: the org, item and sub-item cascade
 * runs, while the defaults and the toolbar actions stop at the licence refusal.
 */
package kd.taxc.totf.formplugin.account;

import static kd.taxc.totf.TestData.bill;
import static kd.taxc.totf.TestData.date;
import static kd.taxc.totf.TestData.id;
import static kd.taxc.totf.TestData.income;
import static kd.taxc.totf.TestData.office;
import static kd.taxc.totf.TestData.save;
import static kd.taxc.totf.TestData.taxMain;
import static kd.taxc.totf.TestData.waterSoilRule;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.taxc.bdtaxr.common.constant.ZspmConstant;

/**
 * The water/soil ledger bill, opened new. Its own lookup of the org's items checks the licence too, so the item
 * defaults and the default period stay behind that refusal; the cascade still runs, the toolbar does not (the
 * engine and the detail dialog are reached as the bill calls them, in their own tests).
 */
class WaterSoilAccountEditPluginTest {

    /**
     * Card item paid by season at rate 1.2, with no sub-item on its card.
     */
    private static final long ITEM = ZspmConstant.ID_STBCBCF_ZPSM;
    /**
     * Card item paid by year at rate 1.5, whose card carries subItem as its collect item.
     */
    private static final long BUILDING_ITEM = ZspmConstant.ID_STBCBCF_JSQSR_ZPSM;
    /**
     * Licence refusal for the org saved in setUp. Tests match it with contains, so other errors
     * may be shown beside it.
     */
    private static final String REFUSED = "组织【水保测试公司】许可尚未激活，请先进行许可激活。";

    private long org;
    private long subItem;

    @BeforeEach
    void setUp() {
        // Store is emptied before each test so ids and lookups see only the rows this setup saves.
        MemoryStore.clear();
        org = id(save("bos_org", "number", "ST01", "name", "水保测试公司"));
        long office = office("TO01");
        subItem = id(save("tpo_tysbsf_bizdef_entry", "projectname", "一般性生产建设项目"));
        // Arrays follow the layout of DeclareTestData.card: item, payment period, start date and
        // rate. The trailing pair ties the building item to subItem.
        taxMain(org, office, new Object[]{ITEM, "season", "2020-01-01", "1.2"},
                new Object[]{BUILDING_ITEM, "year", "2020-01-01", "1.5", "collectitem", subItem});
        // Bill takes its org from the request context, so the first assertion finds this org.
        RequestContext.get().setOrgId(org);
    }

    private static FormView open() {
        return bill("totf_stbcbcf_account");
    }

    @Test
    void orgItemAndSubItemCascadeWhileTheDefaultsStayBehindTheLicence() {
        FormView view = open();
        IDataModel model = view.getModel();
        assertEquals(org, ((DynamicObject) model.getValue("org")).getLong("id"));
        // Start date and tax period stay empty because the item defaults run behind the licence
        // check.
        assertNull(model.getValue("startdate"));
        assertEquals("", model.getValue("taxperiod"));
        assertTrue(view.getMessages("error").contains(REFUSED));

        model.setValue("zspm", BUILDING_ITEM);
        model.setValue("zszm", subItem);
        // subItem belongs only to the building item's card, so switching to ITEM clears the
        // sub-item.
        model.setValue("zspm", ITEM);
        assertNull(model.getValue("zszm"));

        long otherOrg = id(save("bos_org", "number", "ST02", "name", "水保二公司"));
        // Second org gets a card with no items, so neither the chosen item nor the sub-item fits
        // it.
        taxMain(otherOrg, office("TO02"));
        model.setValue("zszm", subItem);
        model.setValue("org", otherOrg);
        assertNull(model.getValue("zspm"));
        assertNull(model.getValue("zszm"));

        // Org with no tax-main record is refused, and the org field falls back to null.
        model.setValue("org", id(save("bos_org", "number", "ST03", "name", "未建档公司")));
        assertNull(model.getValue("org"));
        assertTrue(view.getMessages("error").contains("当前税务组织未审核或不可用，无法执行当前操作。"));
    }

    @Test
    void recalculateAndLookDetailStopBehindTheLicence() {
        // Rule and income row exist, so the licence stop is what keeps the amount at zero.
        waterSoilRule(org, ITEM, 0L);
        income("src_dig", org, "2024-01-05", "300");
        FormView view = open();
        IDataModel model = view.getModel();
        model.setValue("zspm", ITEM);
        model.setValue("startdate", date("2024-01-01"));
        model.setValue("enddate", date("2024-03-31"));

        // itemClick returns false when the bill stops the click.
        assertFalse(view.itemClick("tbmain", "recalculate"));
        assertFalse(view.itemClick("tbmain", "lookdetail"));

        // Nothing was computed, no detail rows were written and no dialog was opened.
        assertEquals(BigDecimal.ZERO, model.getDataEntity().getBigDecimal("yjfjs"));
        assertTrue(MemoryStore.rows("totf_stbcbcf_detail").isEmpty());
        assertTrue(view.getChildren().isEmpty());
        assertTrue(view.getMessages("error").contains(REFUSED));
    }
}
