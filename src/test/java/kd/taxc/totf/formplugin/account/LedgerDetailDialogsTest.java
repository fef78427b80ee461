/*
 * Covers two detail dialogs. The first is the prepay detail dialog, opened by clicking a
 * water-fund ledger's taxableitem link in its list. The second is the water/soil detail dialog,
 * opened directly with the parameters a bill would pass. Each test saves ledger and detail rows
 * into the store, opens a dialog and changes adjustamount on a card. After saving, it reads the
 * totals and the rows the dialog wrote back, including the recomputed ledger.
 */
package kd.taxc.totf.formplugin.account;

import static kd.taxc.totf.TestData.assertAmount;
import static kd.taxc.totf.TestData.date;
import static kd.taxc.totf.TestData.dec;
import static kd.taxc.totf.TestData.id;
import static kd.taxc.totf.TestData.list;
import static kd.taxc.totf.TestData.org;
import static kd.taxc.totf.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;
import kd.taxc.bdtaxr.common.constant.ZspmConstant;

/** The prepay detail dialog of a water-fund ledger and the detail dialog of a water/soil ledger bill. */
class LedgerDetailDialogsTest {

    private long org;

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        org = org("A");
        RequestContext.get().setOrgId(org);
    }

    /**
     * The dialog is taken as the list's first child, which holds only because the list was just
     * opened.
     */
    private FormView openPrepayDetail(long ledger) {
        ListView list = list("totf_water_fund");
        list.getBillList().clickHyperLink("taxableitem", ledger);
        return list.getChildren().get(0);
    }

    private long prepaidLedger() {
        // The ledger has a rate of 0.001 for January and no taxableitem, so the test that saves
        // nothing can check that the value stays null.
        return id(save("totf_water_fund", "org", org, "rate", dec("0.001"), "startdate", date("2024-01-01"),
                "enddate", date("2024-01-31"), "sourcedata", "autocollect", "prepaytype", "预缴"));
    }

    @Test
    void prepayDetailIsAdjustedAndTheLedgerRecomputed() {
        long ledger = prepaidLedger();
        // The detail is tied to the ledger by the ledger id as a string in taxaccountserialno. Its
        // amount of 1000 and adjustment of -50 give a total of 950.
        save("totf_wafund_accunt_detail", "taxaccountserialno", String.valueOf(ledger), "taxorg", org, "org", org,
                "skssqq", date("2024-01-01"), "skssqz", date("2024-01-31"), "prepaytype", "预缴",
                "amount", dec("1000"), "adjustamount", dec("-50"), "tzsm", "预缴税款");
        FormView dialog = openPrepayDetail(ledger);
        IDataModel card = dialog.getModel();

        assertEquals("预缴", card.getValue("name", 0));
        assertAmount("950", card.getValue("totalamount", 0));
        // Changing the adjustment to 100 makes the total 1000 + 100 = 1100.
        card.setValue("adjustamount", dec("100"), 0);
        assertAmount("1100", card.getValue("totalamount", 0));
        dialog.invokeOperation("save");

        assertTrue(dialog.isClosed());
        // The save updates the one detail row and does not add a second, and it keeps the stored
        // explanation.
        List<DynamicObject> details = MemoryStore.rows("totf_wafund_accunt_detail");
        assertEquals(1, details.size());
        assertAmount("1100", details.get(0).getBigDecimal("totalamount"));
        assertEquals("预缴税款", details.get(0).getString("tzsm"));
        DynamicObject recomputed = MemoryStore.find("totf_water_fund", ledger);
        // The ledger is recomputed from the detail: taxableitem 1100, deduction 1100 × 0.001 =
        // 1.10, and a bqybtse of 0.
        assertAmount("1100", recomputed.getBigDecimal("taxableitem"));
        assertAmount("1.10", recomputed.getBigDecimal("deductionamount"));
        assertAmount("0", recomputed.getBigDecimal("bqybtse"));
    }

    @Test
    void prepayDetailWithoutADetailRowSavesNothing() {
        long ledger = prepaidLedger();
        FormView dialog = openPrepayDetail(ledger);

        // With no detail rows there is no card, so saving closes the dialog without writing
        // anything or touching the ledger.
        assertEquals(0, dialog.getModel().getEntryRowCount("entryentitycard"));
        dialog.invokeOperation("save");

        assertTrue(dialog.isClosed());
        assertTrue(MemoryStore.rows("totf_wafund_accunt_detail").isEmpty());
        assertEquals(null, MemoryStore.find("totf_water_fund", ledger).get("taxableitem"));
    }

    @Test
    void waterSoilDetailsAreAdjustedWithAnExplanation() {
        // The collection item is read from the store by its id, and both the rule and the bill
        // refer to it.
        DynamicObject item = MemoryStore.find("tpo_zspm", ZspmConstant.ID_STBCBCF_ZPSM);
        long rule = id(save("totf_rule_stbcbcf", "name", "取土挖砂", "collectionitem", item));
        long bill = id(save("totf_stbcbcf_account", "org", org, "zspm", item.getPkValue(), "billno", "STB-1",
                "startdate", date("2024-01-01"), "enddate", date("2024-03-31")));
        // There are two detail lines, 100.004 with an empty filter and 50 with "amount > 0". Their
        // serial number is the org id followed by the item id, with no separator.
        for (String[] line : new String[][]{{"100.004", ""}, {"50", "amount > 0"}}) {
            save("totf_stbcbcf_detail", "org", org, "taxorg", org, "ruleid", rule, "taxaccountserialno", org + "" + item.getPkValue(),
                    "skssqq", date("2024-01-01"), "skssqz", date("2024-03-31"), "amount", dec(line[0]),
                    "bizname", "取土", "table", "src_dig", "amountfield", "amount", "filtercondition", line[1]);
        }
        // The bill's look-detail stops behind the licence; the dialog opens with the params that the bill gives it.
        FormShowParameter parameter = new FormShowParameter();
        // Map.of has overloads for at most ten pairs, and this call uses all ten. The HashMap copy
        // makes the parameters changeable.
        parameter.setCustomParams(new HashMap<>(Map.of("pkid", bill, "zspm", item.getPkValue(), "orgid", String.valueOf(org),
                "skssqq", "2024-01-01", "skssqz", "2024-03-31", "entryname", "totf_stbcbcf_detail",
                "adjustentryname", "totf_adjust_detail", "itemnumber", "STB-1", "sbbBillStatus", "", "sbbDeclareStatus", "")));
        FormView dialog = FormView.open("totf_detail_account", parameter);
        IDataModel cards = dialog.getModel();

        // The two lines share one rule, so they form one card titled by the rule. Their amounts,
        // 100.004 + 50, show as 150.00.
        assertEquals(2, cards.getEntryRowCount("entryentitycard"));
        assertEquals("取土挖砂", cards.getValue("titlename", 0));
        assertEquals("水土保持补偿费", cards.getValue("zspm", 0));
        assertAmount("150.00", cards.getValue("amount", 0));
        assertEquals(2, cards.getEntryRowCount("entryentitylist"));
        assertEquals("2024年1-3月", cards.getValue("taxperiod", 0));
        // The first list row has an empty filter, so it shows the empty-filter text.
        assertEquals("过滤条件为空。", cards.getValue("filtercondition_tag", 0));
        // An adjustment of 20 brings both the card total and the overall adjusted sum to 170.
        cards.setValue("adjustamount", dec("20"), 0);
        assertAmount("170", cards.getValue("totalamount", 0));
        assertAmount("170", cards.getValue("adjustsumamount"));

        // Saving an adjustment without an explanation is refused with one error, and the dialog
        // stays open.
        dialog.invokeOperation("save");
        assertFalse(dialog.isClosed());
        assertEquals(1, dialog.getMessages("error").size());
        cards.setValue("cardadjustexplain", "补测方量", 0);
        dialog.invokeOperation("save");

        assertTrue(dialog.isClosed());
        // Once the explanation is given, the save writes two adjust rows and a change record
        // holding the adjustment of 20 and its explanation.
        assertEquals(2, MemoryStore.rows("totf_adjust_detail").size());
        DynamicObject change = MemoryStore.rows("totf_detail_edit").get(0);
        assertAmount("20", change.getBigDecimal("postadjust"));
        assertEquals("补测方量", change.getString("adjustexplain"));
        assertAmount("170", MemoryStore.rows("totf_adjust_detail").get(0).getBigDecimal("totalamount"));
    }

    @Test
    void waterSoilDetailsOfAnotherTaxOrgAreSummedAndAdjustedUnderIt() {
        // Org B is the detail's tax org while org A owns it, so the card must follow the detail's
        // taxorg.
        long taxorg = org("B");
        DynamicObject item = MemoryStore.find("tpo_zspm", ZspmConstant.ID_STBCBCF_ZPSM);
        long rule = id(save("totf_rule_stbcbcf", "name", "取土挖砂", "collectionitem", item));
        save("totf_stbcbcf_detail", "org", org, "taxorg", taxorg, "ruleid", rule, "taxaccountserialno", org + "" + item.getPkValue(),
                "skssqq", date("2024-01-01"), "skssqz", date("2024-03-31"), "amount", dec("100"));
        FormShowParameter parameter = new FormShowParameter();
        // These parameters lack pkid and the declaration statuses, and the dialog still opens and
        // saves.
        parameter.setCustomParams(new HashMap<>(Map.of("zspm", item.getPkValue(), "orgid", String.valueOf(org),
                "skssqq", "2024-01-01", "skssqz", "2024-03-31", "entryname", "totf_stbcbcf_detail",
                "adjustentryname", "totf_adjust_detail", "itemnumber", "STB-1")));
        FormView dialog = FormView.open("totf_detail_account", parameter);
        IDataModel cards = dialog.getModel();

        assertEquals(taxorg, ((DynamicObject) cards.getValue("taxorg", 0)).getLong("id"));
        assertAmount("100", cards.getValue("amount", 0));
        cards.setValue("adjustamount", dec("20"), 0);
        cards.setValue("cardadjustexplain", "补测方量", 0);
        dialog.invokeOperation("save");

        assertTrue(dialog.isClosed());
        // The adjustment is stored under tax org B, not under the owning org A.
        assertEquals(taxorg, MemoryStore.rows("totf_adjust_detail").get(0).getLong("taxorg"));
    }
}
