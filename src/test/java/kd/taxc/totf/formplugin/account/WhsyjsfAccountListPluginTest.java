/*
 * Drives the culture fee ledger list the way a user does, against a store that is cleared before
 * each test. ledger() saves a first-quarter 2024 ledger of org A with amount and bqybtse of 300,
 * and code() saves a deduction code of a tax category. Each test opens the list, selects rows or
 * sets a filter, and invokes an operation or answers a confirm. It then reads the ledger back from
 * the store with stored(). The tests check which child form opened with which parameters, which
 * field changed, and which message was shown.
 */
package kd.taxc.totf.formplugin.account;

import static kd.taxc.totf.TestData.assertAmount;
import static kd.taxc.totf.TestData.category;
import static kd.taxc.totf.TestData.date;
import static kd.taxc.totf.TestData.dec;
import static kd.taxc.totf.TestData.id;
import static kd.taxc.totf.TestData.list;
import static kd.taxc.totf.TestData.org;
import static kd.taxc.totf.TestData.row;
import static kd.taxc.totf.TestData.save;
import static kd.taxc.totf.TestData.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;

/** The culture-fee ledger list: drill-down, auto-collect and deduction codes, driven as a user does. */
class WhsyjsfAccountListPluginTest {

    private long org;

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        org = org("A");
        // List operations that take no filter org use this request org.
        RequestContext.get().setOrgId(org);
    }

    /**
     * Extra pairs are set after the base fields, so a repeated key takes its given value. For
     * example, "bqybtse", 270 replaces 300 and "org", other moves the ledger to that org.
     */
    private long ledger(Object... more) {
        return id(save(set(row("totf_whsyjsf_account", "org", org, "startdate", date("2024-01-01"), "enddate", date("2024-03-31"),
                "amount", dec("300"), "bqybtse", dec("300")), more)));
    }

    /**
     * Number is "C" plus the category, so code("026") is stored as C026.
     */
    private long code(String category) {
        return id(save("tpo_taxdeduction", "number", "C" + category, "taxcategory", category(category)));
    }

    private static ListView open() {
        return list("totf_whsyjsf_account");
    }

    /**
     * Reads the stored row rather than the list's row, so assertions see what an operation wrote.
     */
    private static DynamicObject stored(long id) {
        return MemoryStore.find("totf_whsyjsf_account", id);
    }

    @Test
    void anyHyperlinkOpensTheOrgListOfTheLedgerWithItsDeclarationStatus() {
        // Linked declaration in status B, declared; the org list gets both statuses through the
        // ledger's sbbid.
        long sbb = id(save("tcvat_nsrxx", "billstatus", "B", "declarestatus", "declared"));
        long ledger = ledger("sbbid", sbb);
        ListView list = open();

        list.getBillList().clickHyperLink("billno", ledger);

        // Hyperlink opens exactly one child: the org list of the fund. Its parameters carry the
        // ledger id as serialno, the org, the ledger table and the source whsyjsf.
        assertEquals(1, list.getChildren().size());
        FormShowParameter orgs = list.getChildren().get(0).getFormShowParameter();
        assertEquals("totf_water_fund_orgs", orgs.getFormId());
        assertEquals(String.valueOf(ledger), orgs.getCustomParam("serialno"));
        assertEquals(String.valueOf(org), orgs.getCustomParam("orgId"));
        assertEquals("totf_whsyjsf_account", orgs.getCustomParam("table_account"));
        assertEquals("whsyjsf", orgs.getCustomParam("source"));
        assertEquals("B", orgs.getCustomParam("sbbBillStatus"));
        assertEquals("declared", orgs.getCustomParam("sbbDeclareStatus"));
    }

    @Test
    void autoCollectOpensWithTheFilterOrgAndTheListRefreshesWhenItCloses() {
        long other = org("B");
        ListView list = open();
        // Filter names org B, so auto-collect opens for that org and not for the request org A.
        list.getControlFilters().setFilter("org.id", "", String.valueOf(other));

        list.invokeOperation("autocollect");
        // Ledger saved while the dialog is open stands for what the collect produced. Closing the
        // dialog refreshes the list, which then shows this row.
        long generated = ledger("org", other);
        list.getChildren().get(0).close();

        assertEquals("totf_whsyjsf_autocollect", list.getChildren().get(0).getFormShowParameter().getFormId());
        assertEquals(String.valueOf(other), list.getChildren().get(0).getFormShowParameter().getCustomParam("orgid"));
        assertEquals(List.of(generated), list.getBillList().getRows().stream().map(DynamicObject::getPkValue).toList());
    }

    @Test
    void pickedCodeOfCategory026GoesOnTheSelectedLedgersWithoutTouchingAmounts() {
        // Code of category 030 is stored too. The ledger ends up with the 026 code that was
        // picked.
        code("030");
        long code = code("026");
        long ledger = ledger();
        ListView list = open();
        list.getBillList().selectRows(ledger);

        list.invokeOperation("managejmcode");
        // Picker is the list's first child, and returning its selection writes the code onto every
        // selected ledger.
        ListView picker = (ListView) list.getChildren().get(0);
        picker.getBillList().selectRows(code);
        picker.returnSelectedRows();

        assertEquals(code, stored(ledger).getLong("taxdeduction"));
        // Picking a code leaves bqybtse at its stored 300.
        assertAmount("300", stored(ledger).getBigDecimal("bqybtse"));
        assertEquals(List.of("更新减免性质代码成功。"), list.getMessages("success"));
    }

    @Test
    void deductionCodeIsRemovedOnYes() {
        // Coded ledger: deduction 30 with bqybtse 270, that is 300 − 30.
        long coded = ledger("taxdeduction", code("026"), "deductionamount", dec("30"), "bqybtse", dec("270"));
        ListView list = open();
        list.getBillList().selectRows(coded);

        list.invokeOperation("deldeductioncode");
        list.answerConfirm(MessageBoxResult.Yes);

        // On Yes the code goes and bqybtse is back at 300, that is 270 + 30.
        assertNull(stored(coded).getDynamicObject("taxdeduction"));
        assertAmount("300", stored(coded).getBigDecimal("bqybtse"));
        assertEquals(List.of("删除成功"), list.getMessages("success"));
    }

    /** Cancelling the delete confirm keeps the deduction code: the answer is looked at, as the water-fund list does. */
    @Test
    void cancelKeepsTheDeductionCode() {
        long code = code("026");
        long coded = ledger("taxdeduction", code, "deductionamount", dec("30"), "bqybtse", dec("270"));
        ListView list = open();
        list.getBillList().selectRows(coded);

        list.invokeOperation("deldeductioncode");
        list.answerConfirm(MessageBoxResult.Cancel);

        assertEquals(code, stored(coded).getLong("taxdeduction"));
        // On Cancel bqybtse stays at the reduced 270.
        assertAmount("270", stored(coded).getBigDecimal("bqybtse"));
    }

    @Test
    void removingWithNoRowSelectedOnlyTells() {
        // Ledger has a code but no row is selected, so the list gives only a tip.
        ledger("taxdeduction", code("026"));
        ListView list = open();

        list.invokeOperation("deldeductioncode");
        list.answerConfirm(MessageBoxResult.Yes);

        assertEquals(List.of("所选数据没有可删除的减免代码。"), list.getMessages("tip"));
    }
}
