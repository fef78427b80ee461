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
import static kd.taxc.totf.formplugin.declare.DeclareTestData.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;
import kd.taxc.bdtaxr.common.constant.ZspmConstant;

/** The culture-construction fee declaration, its sheet import and its list, driven as a user does. */
class CultureFeeDeclarationTest {

    private long org;
    private long office;

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        org = org("A");
        office = office("T1");
        RequestContext.get().setOrgId(org);
        taxMain(org, office, card(ZspmConstant.ID_WHSYJSF_ZPSM));
    }

    private static FormView open() {
        return FormView.open("totf_whsyjsf_declare", new FormShowParameter());
    }

    @Test
    void openTakesThePeriodOfTheItemAndFillsTheDeductionItems() {
        long item = id(save("totf_taxable_deduct_item", "org", org, "taxoffice", office, "startdate", prevStart(),
                "enddate", prevEnd(), "itemname", "广告制作", "kpfdwmc", "B公司", "amount", dec("500")));
        FormView view = open();

        String sbbid = view.getPageCache().get("sbbid");
        DynamicObject declaration = MemoryStore.find("tcvat_nsrxx", sbbid);
        assertEquals("whsyjsf", declaration.getString("type"));
        assertEquals(prevStart(), declaration.getDate("skssqq"));
        assertEquals(prevEnd(), declaration.getDate("skssqz"));
        assertEquals(office, declaration.getLong("taxauthority"));
        assertEquals(declaration.getString("billno"), view.getModel().getValue("declarenumber"));
        List<DynamicObject> items = rows("totf_whsyjsf_ysfwjcxmqd", sbbid);
        assertEquals(1, items.size());
        assertEquals("广告制作", items.get(0).getString("itemname"));
        assertAmount("500", items.get(0).getBigDecimal("amount"));
        assertEquals(Long.parseLong(sbbid), MemoryStore.find("totf_taxable_deduct_item", item).getLong("sbbid"));
        assertEquals("edit", view.getPageCache().get("operation"));

        // A date before the item's card: no period, the date is cleared and operations wait for a new one.
        view.getModel().setValue("declaredate", date("2019-06-15"));
        assertNull(view.getModel().getValue("declaredate"));
        view.itemClick("toolbarap", "bar_save");
        assertEquals(List.of("没有符合纳税期限的征收品目。", "请选择申报日期。"), view.getMessages("tip"));
    }

    @Test
    void importedSheetBecomesADeclarationOnlyForAWholeTaxPeriod() {
        FormView view = open();
        Map<String, String> cells = new HashMap<>(Map.of("tcvat_nsrxx#1#org", String.valueOf(org),
                "tcvat_nsrxx#1#skssqq", "2024年01月01日", "tcvat_nsrxx#1#skssqz", "2024-01-31",
                "tcvat_nsrxx#1#taxauthority", String.valueOf(office),
                "totf_whsyjsf_ysfwjcxmqd#1#itemname", "展览", "totf_whsyjsf_ysfwjcxmqd#1#amount", "200",
                "totf_whsyjsf_ysfwjcxmqd#2#itemname", "设计", "totf_whsyjsf_ysfwjcxmqd#2#amount", "300"));

        view.itemClick("toolbarap", "bar_import");
        FormView dialog = view.getChildren().get(0);
        cells.put("tcvat_nsrxx#1#skssqz", "2024-02-29");
        dialog.returnDataToParent(new HashMap<>(cells));
        dialog.close();
        assertEquals(List.of("没有符合纳税期限的征收品目"), view.getMessages("error"));
        assertEquals(1, MemoryStore.rows("tcvat_nsrxx").size());

        view.itemClick("toolbarap", "bar_import");
        cells.put("tcvat_nsrxx#1#skssqz", "2024-01-31");
        view.getChildren().get(1).returnDataToParent(cells);
        view.getChildren().get(1).close();

        String sbbid = view.getPageCache().get("sbbid");
        DynamicObject imported = MemoryStore.find("tcvat_nsrxx", sbbid);
        assertEquals(date("2024-01-01"), imported.getDate("skssqq"));
        assertEquals(text(new Date()), text(imported.getDate("declaredate")));
        assertEquals(imported.getString("billno"), view.getModel().getValue("declarenumber"));
        assertEquals(List.of("展览", "设计"), rows("totf_whsyjsf_ysfwjcxmqd", sbbid).stream().map(r -> r.getString("itemname")).toList());
        assertEquals("read", view.getPageCache().get("operation"));
    }

    @Test
    void listShowsCultureFeeDeclarationsAndItsHyperlinkReopensOne() {
        FormView first = open();
        String sbbid = first.getPageCache().get("sbbid");
        DynamicObject declaration = MemoryStore.find("tcvat_nsrxx", sbbid);
        save("tcvat_nsrxx", "billno", "X", "type", "qtsf_tysbb");

        ListView list = (ListView) FormView.open("totf_whsyjsf_declare_list", new ListShowParameter());
        assertEquals(1, list.getBillList().getRows().size());
        assertEquals(text(prevStart()) + "~" + text(prevEnd()), list.getBillList().getCellValue(0, "startdate"));
        list.getBillList().clickHyperLink("billno", Long.valueOf(sbbid));

        FormView reopened = list.getChildren().get(0);
        assertEquals(sbbid, reopened.getPageCache().get("sbbid"));
        assertEquals(declaration.getString("billno"), reopened.getModel().getValue("declarenumber"));
        assertEquals(office, ((DynamicObject) reopened.getModel().getValue("taxoffice")).getPkValue());
        assertEquals("read", reopened.getPageCache().get("operation"));
    }
}
