/*
 * Tests the general declarations of other fees and of non-tax income, their selection dialog and
 * their query list. setUp clears the store and saves org A with office T1. ledger() saves a
 * last-month ledger row of any entity. The declarations come about in three ways: through the
 * dialog's new button, from generalDeclaration, or through a reset. Some resets go through the UI;
 * others build the request in resetRequest and pass it to DeclareSheetEngine. Results are read
 * back per item with itemRow and rows from the sheet table keyed by sbbid.
 */
package kd.taxc.totf.formplugin.declare;

import static kd.taxc.totf.TestData.assertAmount;
import static kd.taxc.totf.TestData.dec;
import static kd.taxc.totf.TestData.id;
import static kd.taxc.totf.TestData.office;
import static kd.taxc.totf.TestData.org;
import static kd.taxc.totf.TestData.param;
import static kd.taxc.totf.TestData.row;
import static kd.taxc.totf.TestData.save;
import static kd.taxc.totf.TestData.set;
import static kd.taxc.totf.TestData.taxMain;
import static kd.taxc.totf.TestData.text;
import static kd.taxc.totf.formplugin.declare.DeclareTestData.card;
import static kd.taxc.totf.formplugin.declare.DeclareTestData.generalDeclaration;
import static kd.taxc.totf.formplugin.declare.DeclareTestData.itemRow;
import static kd.taxc.totf.formplugin.declare.DeclareTestData.prevEnd;
import static kd.taxc.totf.formplugin.declare.DeclareTestData.prevStart;
import static kd.taxc.totf.formplugin.declare.DeclareTestData.request;
import static kd.taxc.totf.formplugin.declare.DeclareTestData.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;
import kd.taxc.bdtaxr.common.constant.ZspmConstant;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.refactor.template.DeclareSheetEngine;

/** The general declarations of other fees and of non-tax income, their selection dialog and query list, driven as a user does. */
class GeneralDeclarationTest {

    private long org;
    private long office;

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        org = org("A");
        office = office("T1");
        RequestContext.get().setOrgId(org);
    }

    private static FormView open(String form) {
        return FormView.open(form, new FormShowParameter());
    }

    /**
     * Extra pairs are set after org, office and last month's period; the entity decides which item
     * the ledger feeds.
     */
    private static long ledger(String entity, long org, long office, Object... values) {
        DynamicObject ledger = row(entity, "org", org, "taxoffice", office, "startdate", prevStart(),
                "enddate", prevEnd());
        return id(save(set(ledger, values)));
    }

    @Test
    void newDeclarationOffersOnlyZeroDeclaredItemsWithoutLicenceAndFillsZeroRows() {
        // Three monthly items, but only the first two are flagged for zero declaration.
        taxMain(org, office, card(ZspmConstant.ID_GHJH_ZPSM), card(ZspmConstant.ID_DFSLJSJJ_ZPSM), card(ZspmConstant.ID_DWFHF_ZPSM));
        param("zerodeclare_ghjf", org, Boolean.TRUE);
        param("zerodeclare_sljsjj", org, Boolean.TRUE);
        FormView view = open("totf_tysb_declare");

        // Form opens the selection dialog at once, as its first child.
        FormView dialog = view.getChildren().get(0);
        assertEquals("totf_tysb_selectsbb", dialog.getFormShowParameter().getFormId());
        // New declaration is made, and its id and bill number go into the page cache; the bill
        // number shows as the declaration number.
        dialog.click("newsbb");
        String sbbid = view.getPageCache().get("sbbid");
        assertEquals(view.getPageCache().get("sbbbillno"), view.getModel().getValue("declarenumber"));
        // Without a licence the item picker offers only the two zero-declared items, not DWFHF.
        List<DynamicObject> offered = ((BasedataEdit) view.getControl("zspm")).showF7();
        view.getModel().setValue("zspm", new Object[]{ZspmConstant.ID_GHJH_ZPSM, ZspmConstant.ID_DFSLJSJJ_ZPSM});

        assertEquals(List.of(ZspmConstant.ID_GHJH_ZPSM, ZspmConstant.ID_DFSLJSJJ_ZPSM), offered.stream().map(DynamicObject::getPkValue).toList());
        DynamicObject declaration = MemoryStore.find("totf_tysb_declare_main", sbbid);
        assertEquals("qtsf_tysbb", declaration.getString("type"));
        assertEquals(prevStart(), declaration.getDate("skssqq"));
        assertEquals(2, rows("totf_sjfzsf_dtb", sbbid).size());
        // Zero rows hold the text "0.00", so the test compares the raw value rather than a
        // BigDecimal.
        assertEquals("0.00", itemRow(sbbid, "工会经费").get("ysx"));
        assertEquals("edit", view.getPageCache().get("operation"));
        // One tip names the org and both zero-declared items.
        assertEquals(List.of("【A】税务组织的[工会经费, 地方水利建设基金]为零申报，请悉知"), view.getMessages("tip"));
        // The query list shows the declaration with its period.
        ListView list = (ListView) FormView.open("totf_tysb_declare_list", new ListShowParameter());
        // Row is found by sbbid, since the list's order is not fixed here.
        assertEquals(text(prevStart()) + "~" + text(prevEnd()),
                list.getBillList().getCellValue(list.getBillList().indexOf(sbbid), "startdate"));

        // The item's period already has a declaration: it is no longer offered.
        generalDeclaration(org, office, "qtsf_tysbb", "OLD", "地方水利建设基金");
        // Older declaration of the same type covers last month for the water item, so only the
        // union item is still offered.
        assertEquals(List.of(ZspmConstant.ID_GHJH_ZPSM),
                ((BasedataEdit) view.getControl("zspm")).showF7().stream().map(DynamicObject::getPkValue).toList());
    }

    @Test
    void unlicensedOrgStopsAtOpeningAndARefusedOrgIsNotTaken() {
        taxMain(org, office, card(ZspmConstant.ID_GHJH_ZPSM));
        String refusal = String.format("组织（%s）的应用“totf”许可尚未激活，请先进行许可激活。", org);
        FormView view = open("totf_tysb_declare");

        // On opening, the refusal comes as a confirm; it is also kept among the errors.
        assertEquals(List.of(refusal), view.getMessages("confirm"));
        assertNull(view.getModel().getValue("org"));
        assertFalse(view.itemClick("toolbarap", "bar_selectsbb"));
        assertFalse(view.itemClick("toolbarap", "bar_save"));
        assertFalse(view.itemClick("toolbarap", "bar_edit"));
        // No dialog was opened and no declaration was written.
        assertTrue(view.getChildren().isEmpty());
        assertTrue(MemoryStore.rows("totf_tysb_declare_main").isEmpty());
        assertTrue(view.getMessages("error").contains(refusal));

        long refused = org("C");
        // Org C has a card but no zero-declare flag, and is refused: org and cached orgid stay
        // empty.
        taxMain(refused, office, card(ZspmConstant.ID_GHJH_ZPSM));
        view.getModel().setValue("org", refused);
        assertNull(view.getModel().getValue("org"));
        assertNull(view.getPageCache().get("orgid"));

        long zero = org("D");
        long office2 = office("T2");
        taxMain(zero, office2, card(ZspmConstant.ID_GHJH_ZPSM));
        // Org D has the same card plus the flag, and is taken with its own office T2.
        param("zerodeclare_ghjf", zero, Boolean.TRUE);
        view.getModel().setValue("declaredate", new Date());
        view.getModel().setValue("org", zero);
        assertEquals(office2, ((DynamicObject) view.getModel().getValue("taxoffice")).getPkValue());
        assertEquals(String.valueOf(zero), view.getPageCache().get("orgid"));
        // Taking D opens the selection dialog, and the toolbar button works again.
        assertEquals("totf_tysb_selectsbb", view.getChildren().get(0).getFormShowParameter().getFormId());
        assertTrue(view.itemClick("toolbarap", "bar_selectsbb"));
        // A refused org after an accepted one: the module's listener clears the org, and its tax office goes with it.
        view.getModel().setValue("org", refused);
        assertNull(view.getModel().getValue("org"));
        assertNull(view.getModel().getValue("taxoffice"));
        assertNull(view.getPageCache().get("orgid"));
        int dialogs = view.getChildren().size();
        // With no org the click opens no dialog; it only asks for a tax organisation.
        view.itemClick("toolbarap", "bar_selectsbb");
        assertEquals(dialogs, view.getChildren().size());
        assertTrue(view.getMessages("error").contains("请先选择“税务组织”。"));
        // The accepted org again: its tax office is back, and a new declaration can be made.
        view.getModel().setValue("org", zero);
        assertEquals(office2, ((DynamicObject) view.getModel().getValue("taxoffice")).getPkValue());
        view.itemClick("toolbarap", "bar_selectsbb");
        // Newest dialog is the last child, since earlier ones stay in the list.
        view.getChildren().get(view.getChildren().size() - 1).click("newsbb");
        assertEquals(view.getPageCache().get("sbbbillno"), view.getModel().getValue("declarenumber"));
        assertTrue(MemoryStore.rows("totf_tysb_declare_main").stream().anyMatch(d -> d.getLong("org") == zero));
    }

    /** The form's reset, behind the refusal: the request that it sends for the declaration and its chosen items. */
    @Test
    void resetFillsTheItemRowsFromTheLedgersOfThePeriod() {
        taxMain(org, office, card(ZspmConstant.ID_GHJH_ZPSM), card(ZspmConstant.ID_DFSLJSJJ_ZPSM), card(ZspmConstant.ID_DWFHF_ZPSM));
        // Declaration SBB-1 already has sheet rows for the three items, which the reset
        // overwrites.
        long sbbid = generalDeclaration(org, office, "qtsf_tysbb", "SBB-1", "工会经费", "地方水利建设基金", "堤围防护费");
        // Union ledger: base 10000, rate 0.02, tax 200, reduction rate 0.5.
        long union = ledger("totf_otherincome_account", org, office, "zspm", ZspmConstant.ID_GHJH_ZPSM, "payperiod", "month",
                "taxableitem", dec("10000"), "taxrate", dec("0.02"), "bqyjse", dec("200"), "zzsdeductrate", dec("0.5"));
        long water = ledger("totf_water_fund", org, office, "zspm", ZspmConstant.ID_DFSLJSJJ_ZPSM, "taxableitem", dec("5000"), "billno", "W1");
        // Embankment ledger sets no item; its entity alone maps it to the DWFHF row.
        ledger("totf_embankment_account", org, office, "taxableitem", dec("300"), "bqyjse", dec("3"), "zzsdeductrate", dec("0.5"));
        FormView view = open("totf_tysb_declare");
        // Chosen items are passed as ids joined by "#".
        String items = ZspmConstant.ID_GHJH_ZPSM + "#" + ZspmConstant.ID_DFSLJSJJ_ZPSM + "#" + ZspmConstant.ID_DWFHF_ZPSM;

        assertNull(DeclareSheetEngine.generate(resetRequest(view, sbbid, items)));

        // ysx takes each ledger's taxable base.
        assertAmount("10000", itemRow(sbbid, "工会经费").getBigDecimal("ysx"));
        assertAmount("5000", itemRow(sbbid, "地方水利建设基金").getBigDecimal("ysx"));
        assertAmount("300", itemRow(sbbid, "堤围防护费").getBigDecimal("ysx"));
        // Ledgers that fed the rows get the declaration id written back.
        assertEquals(sbbid, MemoryStore.find("totf_otherincome_account", union).getLong("sbbid"));
        assertEquals(sbbid, MemoryStore.find("totf_water_fund", water).getLong("sbbid"));

        ledger("totf_otherincome_account", org, office, "zspm", ZspmConstant.ID_GHJH_ZPSM, "payperiod", "month", "taxableitem", dec("5000"),
                "zzsdeductrate", dec("0.5"));
        ledger("totf_embankment_account", org, office, "taxableitem", dec("100"), "zzsdeductrate", dec("0.5"));
        assertNull(DeclareSheetEngine.generate(resetRequest(view, sbbid, items)));
        // Second reset sums every ledger of the period: 10000 + 5000 = 15000 and 300 + 100 = 400.
        assertAmount("15000", itemRow(sbbid, "工会经费").getBigDecimal("ysx"));
        assertAmount("400", itemRow(sbbid, "堤围防护费").getBigDecimal("ysx"));
        // A reduction rate is the latest ledger's, not the sum of the ledgers' rates.
        assertAmount("0.5", itemRow(sbbid, "工会经费").getBigDecimal("xgmjzbl"));
        assertAmount("0.5", itemRow(sbbid, "堤围防护费").getBigDecimal("xgmjzbl"));
        // Still three rows: the reset rewrites the item rows rather than adding new ones.
        assertEquals(3, rows("totf_sjfzsf_dtb", sbbid).size());
    }

    /** What the general declaration form sends on a reset: showInnerPage's request, completed as its setRequestModel does. */
    private DeclareRequestModel resetRequest(FormView view, long sbbid, String items) {
        // Template type qtsf_tysbb, template id 1001, and the bill number SBB-1 that
        // generalDeclaration stored.
        DeclareRequestModel request = request("qtsf_tysbb", 1001L, sbbid, "SBB-1", org, text(prevStart()), text(prevEnd()));
        request.addBusinessValue("declaredate", text(new Date()));
        request.addBusinessValue("taxoffice", String.valueOf(office));
        // Here the office goes into the extend params as a number, under taxauthority.
        request.setExtendParams(new HashMap<>(Map.of("taxauthority", office)));
        // Item ids, org, office, today and the view's page cache are handed to setZspmMessage,
        // which completes the request.
        TotfTyDeclare.setZspmMessage(request, items, String.valueOf(org), office, new Date(), view.getPageCache());
        return request;
    }

    @Test
    void nonTaxIncomeDeclarationTakesRefuseAndWaterSoilLedgersOnReset() {
        long project = id(save("tpo_tysbsf_bizdef_entry", "projectname", "生活垃圾"));
        // Refuse item card carries the project as its collect item, and its row shows that
        // project's name as zszm.
        taxMain(org, office, new Object[]{ZspmConstant.ID_CZLJCLF_ZPSM, "month", "2020-01-01", "0.02", "collectitem", project},
                card(ZspmConstant.ID_STBCBCF_ZPSM), card(ZspmConstant.ID_DFSLJSJJ_ZPSM));
        long sbbid = generalDeclaration(org, office, "qtsf_fsstysbb", "FSS-1", "城镇垃圾处理费", "水土保持补偿费", "地方水利建设基金");
        param("zerodeclare_sljsjj", org, Boolean.TRUE);
        // Water item is flagged for zero declaration, so its row reads "0.00" even though this
        // 5000 ledger exists.
        ledger("totf_water_fund", org, office, "zspm", ZspmConstant.ID_DFSLJSJJ_ZPSM, "taxableitem", dec("5000"));
        // Refuse ledger: base 800 at rate 1, which gives the 800 in yjfjs.
        long refuse = ledger("totf_jsxzsyxsf_account", org, office, "zspm", ZspmConstant.ID_CZLJCLF_ZPSM, "zszm", project, "payperiod", "month",
                "taxableitem", dec("800"), "taxrate", dec("1"));
        ledger("totf_stbcbcf_account", org, office, "zspm", ZspmConstant.ID_STBCBCF_ZPSM, "taxperiod", "month", "yjfjs", dec("70"),
                "rate", dec("1.5"));
        FormView view = open("totf_fsstysb_declare");

        // Non-tax form opens a list dialog of declarations instead of the new button.
        ListView dialog = (ListView) view.getChildren().get(0);
        dialog.getBillList().selectRows(sbbid);
        dialog.click("btnok");
        // Reset asks first, and only the Yes answer fills the rows.
        view.itemClick("toolbarap", "bar_reset");
        view.answerConfirm(MessageBoxResult.Yes);

        assertAmount("800", itemRow(sbbid, "城镇垃圾处理费").getBigDecimal("yjfjs"));
        assertEquals("生活垃圾", itemRow(sbbid, "城镇垃圾处理费").getString("zszm"));
        assertAmount("70", itemRow(sbbid, "水土保持补偿费").getBigDecimal("yjfjs"));
        assertEquals("0.00", itemRow(sbbid, "地方水利建设基金").get("yjfjs"));
        assertEquals(sbbid, MemoryStore.find("totf_jsxzsyxsf_account", refuse).getLong("sbbid"));
        // Closing the dialog without a choice keeps the declaration chosen before.
        view.itemClick("toolbarap", "bar_selectsbb");
        // Second dialog (child 1) is closed without a choice.
        view.getChildren().get(1).close();
        assertEquals(String.valueOf(sbbid), view.getPageCache().get("sbbid"));
        assertEquals(List.of("请选择申报表。"), openAndConfirmWithoutRow(view));
    }

    private static List<String> openAndConfirmWithoutRow(FormView view) {
        view.itemClick("toolbarap", "bar_selectsbb");
        // Third dialog is child 2. OK with no row selected leaves it open with a tip.
        FormView dialog = view.getChildren().get(2);
        dialog.click("btnok");
        assertFalse(dialog.isClosed());
        return dialog.getMessages("tip");
    }
}
