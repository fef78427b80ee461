/*
 * Opens the draft list over drafts of several types and runs its operations on ticked rows.
 * draft() stores drafts that differ only in number and type. The test checks which types the list
 * shows, that checkjtd needs exactly one ticked row, which parameters it passes to the
 * accrual-bill list it opens, and that newjtd leaves the list showing a draft stored after it was
 * opened.
 */
package kd.taxc.totf.formplugin.sjjt;

import static kd.taxc.totf.TestData.date;
import static kd.taxc.totf.TestData.id;
import static kd.taxc.totf.TestData.list;
import static kd.taxc.totf.TestData.org;
import static kd.taxc.totf.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;

/** The list of working drafts, as a user ticks rows and runs its operations. */
class DraftListPluginTest {

    private long org;

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        org = org("A");
        save("bd_taxationsys", "id", 1L, "number", "CN");
    }

    /**
     * Every draft shares the org, taxsystem 1 and the first quarter of 2024; only billno and
     * drafttype differ.
     */
    private long draft(String billno, String drafttype) {
        return id(save("totf_sjjt_bill", "billno", billno, "org", org, "taxsystem", 1L, "drafttype", drafttype,
                "skssqq", date("2024-01-01"), "skssqz", date("2024-03-31")));
    }

    @Test
    void theListShowsThisModulesDraftsAndOpensTheAccrualBillsOfOne() {
        long first = draft("JT-001", "ghjf");
        long second = draft("JT-002", "sljsjj");
        draft("ZZS-001", "zzs");
        ListView list = list("totf_sjjt_bill");

        // The zzs draft is left out, so only the ghjf and sljsjj drafts are rows.
        assertEquals(2, list.getBillList().getRows().size());
        // The period cell joins start and end into one range text.
        assertEquals("2024年01月01日-2024年03月31日", list.getBillList().getCellValue(0, "skssqq"));

        list.getBillList().selectRows(first, second);
        // checkjtd refuses two ticked rows with a tip asking for exactly one.
        assertFalse(list.invokeOperation("checkjtd").isSuccess());
        assertTrue(list.getMessages("tip").contains("请选择一条数据。"));

        list.getBillList().selectRows(second);
        list.invokeOperation("checkjtd");
        // The accrual-bill list opened by checkjtd is the list's first child.
        FormView bills = list.getChildren().get(0);
        assertEquals("itp_proviston_taxes", ((ListShowParameter) bills.getFormShowParameter()).getBillFormId());
        assertEquals("true", bills.getFormShowParameter().getCustomParam("isFromDraft"));
        assertEquals("JT-002", bills.getFormShowParameter().getCustomParam("entitynumber"));
        assertEquals(String.valueOf(org), bills.getFormShowParameter().getCustomParam("orgId"));
        assertEquals("1", bills.getFormShowParameter().getCustomParam("taxsystem"));
        assertEquals("023,024,025,026,027,034,036", bills.getFormShowParameter().getCustomParam("taxtype.number"));

        draft("JT-003", "whsyjsf");
        list.invokeOperation("newjtd");
        // The draft stored after the list opened shows after newjtd, giving three rows.
        assertEquals(3, list.getBillList().getRows().size());
    }
}
