/*
 * Drives the water-fund ledger list as a user would: clicking the taxable cell and running the
 * autocollect, managejmcode, deldeductioncode and delete operations. The tests also answer
 * confirmations and close child views. Assertions read the children the list opened, with their
 * form ids and custom parameters, as well as the list's messages and rows and the store. Ledgers
 * are saved straight to the in-memory store, which setUp clears, under org A as current org.
 */
package kd.taxc.totf.formplugin.account;

import static kd.taxc.totf.TestData.assertAmount;
import static kd.taxc.totf.TestData.category;
import static kd.taxc.totf.TestData.date;
import static kd.taxc.totf.TestData.dec;
import static kd.taxc.totf.TestData.id;
import static kd.taxc.totf.TestData.list;
import static kd.taxc.totf.TestData.org;
import static kd.taxc.totf.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/** The water-fund ledger list: drill-down, auto-collect, deduction codes, refresh and delete, driven as a user does. */
class WaterFundAccountListPluginTest {

    /** The preset deduction codes of the water fund: its exemption and its 10% reduction (6499042402). */
    private static final long EXEMPTION = 1564586032085696512L;
    private static final long REDUCTION = 1981893390886886400L;

    private long org;

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        org = org("A");
        RequestContext.get().setOrgId(org);
    }

    /**
     * A January 2024 ledger of org A whose payable bqybtse starts equal to amount, so a deduction
     * shows as the difference; prepaytype may be null.
     */
    private long ledger(String sourcedata, String prepaytype, String amount) {
        return id(save("totf_water_fund", "org", org, "startdate", date("2024-01-01"), "enddate", date("2024-01-31"),
                "sourcedata", sourcedata, "prepaytype", prepaytype, "amount", dec(amount), "bqybtse", dec(amount)));
    }

    private static ListView open() {
        return list("totf_water_fund");
    }

    private static DynamicObject stored(long id) {
        return MemoryStore.find("totf_water_fund", id);
    }

    @Test
    void taxableAmountDrillsDownToTheOrgListOrThePrepayDetail() {
        long hand = ledger("hand", null, "1");
        long collected = ledger("autocollect", null, "1");
        long prepaid = ledger("autocollect", "预缴", "1");
        ListView list = open();

        // Three clicks open two children: the hand-entered ledger opens nothing, the
        // auto-collected one the org list, the prepaid one the prepay detail.
        list.getBillList().clickHyperLink("taxableitem", hand);
        list.getBillList().clickHyperLink("taxableitem", collected);
        list.getBillList().clickHyperLink("taxableitem", prepaid);

        assertEquals(2, list.getChildren().size());
        FormView orgs = list.getChildren().get(0);
        assertEquals("totf_water_fund_orgs", orgs.getFormShowParameter().getFormId());
        // The org list receives the ledger id as serial number, the org, the end date as a string
        // and the detail table its dialog reads.
        assertEquals(String.valueOf(collected), orgs.getFormShowParameter().getCustomParam("serialno"));
        assertEquals(String.valueOf(org), orgs.getFormShowParameter().getCustomParam("orgId"));
        assertEquals(date("2024-01-31"), DateUtils.stringToDate(orgs.getFormShowParameter().getCustomParam("enddate")));
        assertEquals("totf_waterfund_detail", orgs.getFormShowParameter().getCustomParam("table_detail"));
        assertEquals("totf_wafund_account_detai", list.getChildren().get(1).getFormShowParameter().getFormId());
    }

    @Test
    void drillDownOfALedgerDeletedMeanwhileOnlyTells() {
        long gone = ledger("autocollect", null, "1");
        ListView list = open();
        // Removed after the list loaded, so its row can still be clicked.
        MemoryStore.remove("totf_water_fund", gone);

        list.getBillList().clickHyperLink("taxableitem", gone);

        assertTrue(list.getChildren().stream().noneMatch(child -> "totf_water_fund_orgs".equals(child.getFormShowParameter().getFormId())));
        // The click then opens no org list and only tips that the data does not exist.
        assertTrue(list.getMessages("tip").get(0).contains("不存在"));
    }

    @Test
    void autoCollectOpensWithTheOrgOfTheFilterElseTheDefaultOrg() {
        long other = org("B");
        ListView list = open();

        // The autocollect dialog takes its org from the org.id filter, and with the filter cleared
        // falls back to the current org A.
        list.getControlFilters().setFilter("org.id", String.valueOf(other));
        list.invokeOperation("autocollect");
        list.getControlFilters().setFilter("org.id");
        list.invokeOperation("autocollect");

        assertEquals("totf_wafund_autocollect", list.getChildren().get(0).getFormShowParameter().getFormId());
        assertEquals(String.valueOf(other), list.getChildren().get(0).getFormShowParameter().getCustomParam("orgid"));
        assertEquals(String.valueOf(org), list.getChildren().get(1).getFormShowParameter().getCustomParam("orgid"));
    }

    @Test
    void declareStatusFilterOffersNoUndeclare() {
        ListView list = open();

        // The declare-status filter offers only declared.
        assertEquals(List.of("declared"), list.getColumnComboItems("sbbid.declarestatus").stream().map(i -> i.getValue()).toList());
    }

    @Test
    void pickedDeductionCodeGoesOnTheSelectedLedgers() {
        // A code stored under category 026 is not offered: the picker lists only the two preset
        // codes.
        save("tpo_taxdeduction", "number", "3499032401", "taxcategory", category("026"));
        long first = ledger("autocollect", null, "850");
        long second = ledger("autocollect", null, "100");
        long untouched = ledger("autocollect", null, "50");
        ListView list = open();
        // Only the selected first and second ledgers take the code.
        list.getBillList().selectRows(first, second);

        list.invokeOperation("managejmcode");
        ListView picker = (ListView) list.getChildren().get(0);
        assertEquals(List.of(EXEMPTION, REDUCTION), picker.getBillList().getRows().stream().map(DynamicObject::getPkValue).toList());
        picker.getBillList().selectRows(REDUCTION);
        picker.returnSelectedRows();

        // The 10% reduction on 850 gives a deduction of 85.00 and a payable of 850 − 85 = 765.00.
        assertEquals(dec("85.00"), stored(first).getBigDecimal("deductionamount"));
        assertEquals(dec("765.00"), stored(first).getBigDecimal("bqybtse"));
        assertEquals(REDUCTION, stored(second).getLong("taxdeduction"));
        assertNull(stored(untouched).getDynamicObject("taxdeduction"));
        assertEquals(List.of("更新减免性质代码成功。"), list.getMessages("success"));
    }

    @Test
    void pickerClosedWithoutAPickChangesNothing() {
        long first = ledger("autocollect", null, "850");
        ListView list = open();
        list.getBillList().selectRows(first);

        list.invokeOperation("managejmcode");
        // Closing the picker without returning rows leaves the ledger uncoded and reports no
        // success.
        list.getChildren().get(0).close();

        assertNull(stored(first).getDynamicObject("taxdeduction"));
        assertTrue(list.getMessages("success").isEmpty());
    }

    @Test
    void deductionCodeIsRemovedOnYesOnly() {
        // A ledger already carrying the reduction: 850 less 85 gives 765.
        long coded = id(save("totf_water_fund", "org", org, "amount", dec("850"), "taxdeduction", REDUCTION,
                "deductionamount", dec("85"), "bqybtse", dec("765")));
        ListView list = open();
        list.getBillList().selectRows(coded);

        list.invokeOperation("deldeductioncode");
        // Cancel on the confirmation leaves the code in place.
        list.answerConfirm(MessageBoxResult.Cancel);
        assertEquals(REDUCTION, stored(coded).getLong("taxdeduction"));

        list.invokeOperation("deldeductioncode");
        list.answerConfirm(MessageBoxResult.Yes);
        // Yes clears the code, zeroes the deduction and restores the payable to the amount, 850;
        // each run asked once, two confirmations in all, with one success message.
        assertNull(stored(coded).getDynamicObject("taxdeduction"));
        assertAmount("0", stored(coded).getBigDecimal("deductionamount"));
        assertAmount("850", stored(coded).getBigDecimal("bqybtse"));
        assertEquals(2, list.getMessages("confirm").size());
        assertEquals(List.of("操作成功。"), list.getMessages("success"));
    }

    @Test
    void removingFromLedgersWithoutACodeOnlyTells() {
        long plain = ledger("autocollect", null, "850");
        ListView list = open();
        list.getBillList().selectRows(plain);

        // With no coded ledger selected, Yes only tips that nothing can be removed and the payable
        // stays 850.
        list.invokeOperation("deldeductioncode");
        list.answerConfirm(MessageBoxResult.Yes);

        assertEquals(List.of("所选数据没有可删除的减免代码。"), list.getMessages("tip"));
        assertAmount("850", stored(plain).getBigDecimal("bqybtse"));
    }

    @Test
    void listShowsNewLedgersAfterAChildCloses() {
        long collected = ledger("autocollect", null, "1");
        ListView list = open();
        // Two children: the autocollect dialog first, then the org list.
        list.invokeOperation("autocollect");
        list.getBillList().clickHyperLink("taxableitem", collected);

        long added = ledger("autocollect", null, "2");
        // Closing a child reloads the rows, so ledgers saved while it was open appear: two after
        // the first close, three in save order after the second.
        list.getChildren().get(0).close();
        assertEquals(2, list.getBillList().getRows().size());
        long later = ledger("autocollect", null, "3");
        list.getChildren().get(1).close();

        assertEquals(List.of(collected, added, later), list.getBillList().getRows().stream().map(DynamicObject::getPkValue).toList());
    }

    @Test
    void deletingSelectedLedgersTakesTheirDetailsAndAdjustmentsAlong() {
        long gone = ledger("autocollect", null, "1");
        long kept = ledger("autocollect", null, "1");
        // One detail per ledger, tied by serial number, and one adjustment of the ledger to be
        // deleted.
        save("totf_waterfund_detail", "taxaccountserialno", String.valueOf(gone));
        save("totf_waterfund_detail", "taxaccountserialno", String.valueOf(kept));
        save("totf_accountdetail_adjust", "serialno", String.valueOf(gone));
        ListView list = open();

        // Delete with nothing selected removes no ledger.
        list.invokeOperation("delete");
        assertEquals(2, MemoryStore.rows("totf_water_fund").size());
        list.getBillList().selectRows(gone);
        // Deleting the selected ledger also removes its details and adjustments, while the kept
        // ledger's detail stays.
        list.invokeOperation("delete");

        assertEquals(List.of(kept), list.getBillList().getRows().stream().map(DynamicObject::getPkValue).toList());
        assertEquals(List.of(String.valueOf(kept)), MemoryStore.rows("totf_waterfund_detail").stream()
                .map(d -> d.getString("taxaccountserialno")).toList());
        assertTrue(MemoryStore.rows("totf_accountdetail_adjust").isEmpty());
    }
}
