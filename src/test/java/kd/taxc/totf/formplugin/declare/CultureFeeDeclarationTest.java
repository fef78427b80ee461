/*
 * Tests the culture-construction fee declaration form and its list against a store that is cleared
 * before each test. setUp saves org A, office T1 and a monthly card for the fee item, and builds
 * the licence refusal text that names the org id. Form tests open it and check that every step
 * stops at the refusal. generate() builds the request the form sends and passes it to
 * DeclareSheetEngine directly. The import test calls DeclareExcelImporter. Results are read back
 * from tcvat_nsrxx and from the sheet rows filtered by sbbid.
 */
package kd.taxc.totf.formplugin.declare;

import static kd.taxc.totf.TestData.assertAmount;
import static kd.taxc.totf.TestData.date;
import static kd.taxc.totf.TestData.dec;
import static kd.taxc.totf.TestData.id;
import static kd.taxc.totf.TestData.office;
import static kd.taxc.totf.TestData.org;
import static kd.taxc.totf.TestData.save;
import static kd.taxc.totf.TestData.taxMain;
import static kd.taxc.totf.TestData.text;
import static kd.taxc.totf.formplugin.declare.DeclareTestData.card;
import static kd.taxc.totf.formplugin.declare.DeclareTestData.prevEnd;
import static kd.taxc.totf.formplugin.declare.DeclareTestData.prevStart;
import static kd.taxc.totf.formplugin.declare.DeclareTestData.request;
import static kd.taxc.totf.formplugin.declare.DeclareTestData.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;
import kd.taxc.bdtaxr.common.constant.ZspmConstant;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.refactor.declare.DeclareExcelImporter;
import kd.taxc.bdtaxr.common.refactor.template.DeclareSheetEngine;

/**
 * The culture-construction fee declaration and its list. The form stops behind the licence at its org; the
 * declaration with its sheet rows, and the import of a sheet, are reached through the calls that the form makes.
 */
class CultureFeeDeclarationTest {

    private long org;
    private long office;
    /**
     * Refusal text embeds the org id, so it is built after the org is saved.
     */
    private String refusal;

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        org = org("A");
        office = office("T1");
        RequestContext.get().setOrgId(org);
        taxMain(org, office, card(ZspmConstant.ID_WHSYJSF_ZPSM));
        refusal = String.format("组织（%s）的应用“totf”许可尚未激活，请先进行许可激活。", org);
    }

    private static FormView open() {
        // Bare show parameter stands for a new declaration opened without custom params.
        return FormView.open("totf_whsyjsf_declare", new FormShowParameter());
    }

    /** The declaration that the form generates for the period of its declare date (showInnerPage with its setRequestModel). */
    private long generate(String billno) {
        // Id is made before the request so the test can read the generated declaration back by it.
        long sbbid = DeclareServiceHelper.generateSBBId("totf_whsyjs_declare_query");
        // Template type whsyjsf, template id 1003, for the month before the current one given as
        // text.
        DeclareRequestModel request = request("whsyjsf", 1003L, sbbid, billno, org, text(prevStart()), text(prevEnd()));
        request.addBusinessValue("declaredate", text(new Date()));
        request.addBusinessValue("billno", billno);
        request.addBusinessValue("taxoffice", String.valueOf(office));
        // Declare date, bill number and office go both as business values and as extend params,
        // where the office is keyed taxauthority.
        request.setExtendParams(new HashMap<>(Map.of("declaredate", text(new Date()), "billno", billno,
                "taxauthority", String.valueOf(office))));
        // Test expects null from generate and then finds the declaration under sbbid.
        assertNull(DeclareSheetEngine.generate(request));
        return sbbid;
    }

    @Test
    void unlicensedOrgStopsAtOpeningAndNothingIsWritten() {
        FormView view = open();

        assertTrue(view.getMessages("error").contains(refusal));
        assertNull(view.getModel().getValue("org"));
        view.getModel().setValue("org", org);
        // Refused org cannot be set by hand either; the field stays null.
        assertNull(view.getModel().getValue("org"));
        view.getModel().setValue("declaredate", date("2024-02-15"));
        // With no org, a declare date does not lead to a cached sbbid.
        assertNull(view.getPageCache().get("sbbid"));
        assertFalse(view.itemClick("toolbarap", "bar_import"));
        assertFalse(view.itemClick("toolbarap", "bar_save"));
        // Edit without an org is stopped too, not passed on to the host's edit.
        assertFalse(view.itemClick("toolbarap", "bar_edit"));
        // No dialog was opened and no declaration row was written.
        assertTrue(view.getChildren().isEmpty());
        assertTrue(MemoryStore.rows("tcvat_nsrxx").isEmpty());
    }

    @Test
    void declarationOfThePeriodTakesTheDeductionItems() {
        // Deduction item of the same org and office in last month's period, amount 500, which is
        // the period generate() declares.
        long item = id(save("totf_taxable_deduct_item", "org", org, "taxoffice", office, "startdate", prevStart(),
                "enddate", prevEnd(), "itemname", "广告制作", "kpfdwmc", "B公司", "amount", dec("500")));

        long sbbid = generate("WH-1");

        DynamicObject declaration = MemoryStore.find("tcvat_nsrxx", sbbid);
        assertEquals("whsyjsf", declaration.getString("type"));
        assertEquals(prevStart(), declaration.getDate("skssqq"));
        assertEquals(office, declaration.getLong("taxauthority"));
        List<DynamicObject> items = rows("totf_whsyjsf_ysfwjcxmqd", sbbid);
        assertEquals(List.of("广告制作"), items.stream().map(r -> r.getString("itemname")).toList());
        assertAmount("500", items.get(0).getBigDecimal("amount"));
        // Generation writes the declaration id back onto the deduction item it used.
        assertEquals(sbbid, MemoryStore.find("totf_taxable_deduct_item", item).getLong("sbbid"));
    }

    @Test
    void importedSheetBecomesADeclarationOnlyForAWholeTaxPeriod() {
        // Cells are keyed table#row#field. The start uses the yyyy年MM月dd日 form, and the end of 29
        // Feb makes a two-month span against a monthly card.
        Map<String, String> cells = new HashMap<>(Map.of("tcvat_nsrxx#1#org", String.valueOf(org),
                "tcvat_nsrxx#1#skssqq", "2024年01月01日", "tcvat_nsrxx#1#skssqz", "2024-02-29",
                "tcvat_nsrxx#1#taxauthority", String.valueOf(office),
                "totf_whsyjsf_ysfwjcxmqd#1#itemname", "展览", "totf_whsyjsf_ysfwjcxmqd#1#amount", "200",
                "totf_whsyjsf_ysfwjcxmqd#2#itemname", "设计", "totf_whsyjsf_ysfwjcxmqd#2#amount", "300"));

        // Two-month span matches no period of the monthly item, so the import is refused before
        // anything is stored.
        KDBizException refused = assertThrows(KDBizException.class, () -> DeclareExcelImporter.importDeclare("whsyjsf", cells));
        assertEquals("没有符合纳税期限的征收品目", refused.getMessage());
        assertTrue(MemoryStore.rows("tcvat_nsrxx").isEmpty());

        // End of 31 January makes one whole month, so the same cells now import.
        cells.put("tcvat_nsrxx#1#skssqz", "2024-01-31");
        Long sbbid = DeclareExcelImporter.importDeclare("whsyjsf", cells);

        DynamicObject imported = MemoryStore.find("tcvat_nsrxx", sbbid);
        // Start date in the yyyy年MM月dd日 form is parsed to 2024-01-01. Declare date is set to
        // today.
        assertEquals(date("2024-01-01"), imported.getDate("skssqq"));
        assertEquals(text(new Date()), text(imported.getDate("declaredate")));
        // Sheet rows keep the order of their row numbers in the cells.
        assertEquals(List.of("展览", "设计"), rows("totf_whsyjsf_ysfwjcxmqd", sbbid).stream().map(r -> r.getString("itemname")).toList());
    }

    @Test
    void listShowsCultureFeeDeclarationsAndItsHyperlinkStopsBehindTheLicence() {
        long sbbid = generate("WH-2");
        // Declaration of another type stays out of this list.
        save("tcvat_nsrxx", "billno", "X", "type", "qtsf_tysbb");

        ListView list = (ListView) FormView.open("totf_whsyjsf_declare_list", new ListShowParameter());
        assertEquals(1, list.getBillList().getRows().size());
        // Period column joins start and end text with "~".
        assertEquals(text(prevStart()) + "~" + text(prevEnd()), list.getBillList().getCellValue(0, "startdate"));
        list.getBillList().clickHyperLink("billno", sbbid);

        FormView reopened = list.getChildren().get(0);
        assertTrue(reopened.getMessages("error").contains(refusal));
        assertNull(reopened.getPageCache().get("sbbid"));
        // Reopened form is refused like a new one: no cached sbbid and no declaration number.
        assertNull(reopened.getModel().getValue("declarenumber"));
    }
}
