/*
 * Tests the disabled-employment fund declaration form and its list against a store that is cleared
 * before each test. setUp makes org A the request org and builds its licence refusal text.
 * declaration() has DeclareSheetEngine generate a 2024 fund declaration under a fresh id. Tests
 * open the form or the list and run the list's new, submit, pay, hyperlink and delete operations.
 * They then read back the declaration, the pay record and the linked ledger. List children build
 * up in the order they were opened, so later steps reach each dialog by its index.
 */
package kd.taxc.totf.formplugin.declare;

import static kd.taxc.totf.TestData.date;
import static kd.taxc.totf.TestData.id;
import static kd.taxc.totf.TestData.org;
import static kd.taxc.totf.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.helper.SourceOperateHelper;
import kd.taxc.bdtaxr.common.refactor.template.DeclareSheetEngine;

/** The disabled-employment-fund declaration form and its list, driven as a user does; the form stops behind the licence. */
class DisabledFundDeclarationTest {

    /**
     * Form opened directly, and the form the list's new operation must open.
     */
    private static final String FORM = "totf_cjrjybzj_declare";
    private long org;
    private String licence;

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        org = org("A");
        RequestContext.get().setOrgId(org);
        licence = String.format("组织（%s）的应用“totf”许可尚未激活，请先进行许可激活。", org);
    }

    /** A declaration of the fund for 2024, made by the framework as the fund's form asks for it. */
    private long declaration(String billno) {
        // Template type totf_cjrjybzj, template id 1004, for a whole-year 2024 period; the id is
        // made for tpo_declare_main_tsc.
        DeclareRequestModel request = DeclareTestData.request("totf_cjrjybzj", 1004L, DeclareServiceHelper.generateSBBId("tpo_declare_main_tsc"),
                billno, org, "2024-01-01", "2024-12-31");
        assertNull(DeclareSheetEngine.generate(request));
        // Same id that was generated above, now the key of the stored declaration.
        return request.getId();
    }

    @Test
    void newDeclarationStopsBehindTheLicenceAndWaitsForAnOrg() {
        FormView view = FormView.open(FORM, new FormShowParameter());

        assertTrue(view.getMessages("error").contains(licence));
        assertNull(view.getModel().getValue("org"));
        assertNull(view.getModel().getValue("taxoffice"));
        // Recalc and audit stay hidden while the form has no org.
        assertFalse(view.isVisible("recalc"));
        assertFalse(view.isVisible("audit"));
        // Without an org nothing may be saved or recalculated.
        view.itemClick("toolbarap", "save");
        assertFalse(view.invokeOperation("recalc").isSuccess());
        assertTrue(view.getMessages("success").isEmpty());
        assertTrue(MemoryStore.rows("tpo_declare_main_tsc").isEmpty());
    }

    @Test
    void listCreatesSubmitsPaysAndOpensDeclarations() {
        long declared = declaration("JY-1");
        // Same org but a template of another number, so the list leaves it out.
        save("tpo_declare_main_tsc", "billno", "X-1", "org", org, "templatetype", id(save("bdtaxr_template", "number", "other")));
        ListView list = (ListView) FormView.open("totf_cjrjybzj_list", new ListShowParameter());
        assertEquals(List.of(declared), list.getBillList().getRows().stream().map(DynamicObject::getPkValue).toList());

        // New opens the fund form as child 0, with type as a custom param. That form is refused
        // too.
        list.invokeOperation("new");
        FormView created = list.getChildren().get(0);
        assertEquals(FORM, created.getFormShowParameter().getFormId());
        assertEquals("totf_cjrjybzj", created.getFormShowParameter().getCustomParam("type"));
        assertTrue(created.getMessages("error").contains(licence));

        list.getBillList().selectRows(declared);
        list.invokeOperation("submit");
        // Submit moves the selected declaration to status B.
        assertEquals("B", MemoryStore.find("tpo_declare_main_tsc", declared).getString("billstatus"));
        list.invokeOperation("pay");
        // First pay dialog is child 1; closing it without data leaves the pay status wjk.
        list.getChildren().get(1).close();
        assertEquals("wjk", MemoryStore.find("tpo_declare_main_tsc", declared).getString("paystatus"));
        list.invokeOperation("pay");
        Date payDate = date("2025-01-15");
        // Second pay dialog is child 2. Returning a date before closing marks the declaration paid
        // and writes a pay record with that date.
        list.getChildren().get(2).returnDataToParent(payDate);
        list.getChildren().get(2).close();
        DynamicObject paid = MemoryStore.find("tpo_declare_main_tsc", declared);
        assertEquals("paid", paid.getString("paystatus"));
        assertEquals(payDate, paid.getDate("paydate"));
        assertEquals(payDate, MemoryStore.rows("bdtaxr_pay_record").get(0).getDate("paydate"));
        assertTrue(list.getMessages("success").contains("操作成功"));

        list.getBillList().clickHyperLink("billno", declared);
        // Hyperlink opens child 3: the read-only history view keyed by the declaration id, still
        // behind the licence.
        FormView history = list.getChildren().get(3);
        assertEquals(String.valueOf(declared), history.getFormShowParameter().getCustomParam("entryid"));
        assertEquals("history", history.getFormShowParameter().getCustomParam("from"));
        assertEquals(Boolean.TRUE, history.getFormShowParameter().getCustomParam("readonly"));
        assertTrue(history.getMessages("error").contains(licence));
        assertNull(history.getModel().getValue("org"));
    }

    @Test
    void deletingADeclarationReleasesItsLedgers() {
        long declared = declaration("JY-1");
        DynamicObject ledger = save("totf_employment_fund", "org", org);
        // Mapping the ledger to the declaration writes its id onto the ledger's sbbid, as the next
        // check shows.
        SourceOperateHelper.saveMappingData("totf_employment_fund", declared, List.of(ledger));
        ListView list = (ListView) FormView.open("totf_cjrjybzj_list", new ListShowParameter());
        assertEquals(declared, MemoryStore.find("totf_employment_fund", ledger.getPkValue()).getLong("sbbid"));

        list.getBillList().selectRows(declared);
        list.invokeOperation("delete");

        assertNull(MemoryStore.find("tpo_declare_main_tsc", declared));
        // Deleting the declaration resets the ledger's sbbid to 0 and empties the list.
        assertEquals(0L, MemoryStore.find("totf_employment_fund", ledger.getPkValue()).getLong("sbbid"));
        assertTrue(list.getBillList().getRows().isEmpty());
    }
}
