/*
 * Drives the water-fund and culture-fee ledger lists over an in-memory store. Each test saves a
 * ledger with its detail rows and adjustments, then clicks a list hyperlink to open the per-org
 * list as the list's first child. From org A's row of that list it opens the adjustment dialog.
 * The test edits and saves the dialog's cards, then reads back the stored adjustment rows, the
 * recomputed ledger and the refreshed org list. setUp clears the store before every test and fixes
 * org A as current org, plus mappings 11 and 12 that detail rows point at.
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

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;
import kd.taxc.bdtaxr.common.constant.ZspmConstant;

/**
 * A ledger's per-org list and its adjustment dialog, reached from the water-fund and culture-fee ledger lists:
 * the list rows, the cards of the dialog, their consistency, and the save that recomputes the ledger.
 */
class LedgerOrgListAndAdjustmentTest {

    /**
     * Rate stored on every ledger built here; payable amounts in the tests follow from it, e.g.
     * 130500 × 0.001 = 130.5.
     */
    private static final BigDecimal RATE = dec("0.001");

    private long orgA;
    private long orgB;
    /**
     * The collection item every rule saved by rule() points at; its name is what the cards later
     * show as the tax item.
     */
    private DynamicObject item;

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        orgA = org("A");
        orgB = org("B");
        // Org A is the current org and the org whose row openDialog clicks.
        RequestContext.get().setOrgId(orgA);
        item = MemoryStore.find("tpo_zspm", ZspmConstant.ID_DFSLJSJJ_ZPSM);
        // Mapping rows 11 and 12 exist so the mappingid of details and adjustments refers to
        // stored rows; the first test reads id 11 back through the org list.
        save("totf_mapping", "id", 11L);
        save("totf_mapping", "id", 12L);
    }

    /** A ledger of the kind with its details (taxorg, mappingid, rule, amount) under its id as serial number. */
    private long ledger(String kind, Object... details) {
        // The water fund lives in totf_water_fund; any other kind gets an _account suffix, so
        // whsyjsf gives totf_whsyjsf_account.
        long ledger = id(save("totf_" + kind + (kind.equals("water_fund") ? "" : "_account"), "org", orgA, "rate", RATE,
                "startdate", date("2024-01-01"), "enddate", date("2024-03-31"), "sourcedata", "autocollect"));
        // Details come in groups of four (taxorg, mappingid, rule, amount), so their count must be
        // a multiple of four or details[i + 3] runs past the end; every detail row is saved under
        // org A whatever its taxorg and is tied to the ledger only by the serial number string.
        for (int i = 0; i < details.length; i += 4) {
            save(kind.equals("water_fund") ? "totf_waterfund_detail" : "totf_whsyjsf_detail", "org", orgA,
                    "taxorg", details[i], "mappingid", details[i + 1], "mappingtype", "income", "ruleid", details[i + 2],
                    "taxaccountserialno", String.valueOf(ledger), "skssqq", date("2024-01-01"), "skssqz", date("2024-03-31"),
                    "amount", dec((String) details[i + 3]), "bizname", "收入", "table", "src_income",
                    "amountfield", "amount", "datatype", "ye", "datadirection", "1");
        }
        return ledger;
    }

    /**
     * A collection rule whose name becomes the card title in the dialog.
     */
    private long rule(String entity, String name) {
        return id(save(entity, "name", name, "collectionitem", item.getPkValue()));
    }

    /**
     * Stores one adjustment of mapping 11 under org A over the ledger's quarter; adjust is the
     * delta and total the adjusted amount, e.g. 500 on rule details of 100000 gives 100500.
     */
    private void adjust(String entity, long ledger, long rule, String adjust, String total) {
        save(entity, "serialno", String.valueOf(ledger), "org", orgA, "mappingid", 11L, "ruleid", rule,
                "skssqq", date("2024-01-01"), "skssqz", date("2024-03-31"),
                "adjustamount", dec(adjust), "totalamount", dec(total));
    }

    /**
     * Finds the first row whose field matches id by string form, comparing a reference field by
     * its primary key so a long id matches a stored reference; returns -1 when no row matches.
     */
    private int rowOf(IDataModel model, String entry, String field, Object id) {
        List<DynamicObject> rows = model.getEntryEntity(entry);
        for (int i = 0; i < rows.size(); i++) {
            if (String.valueOf(id).equals(String.valueOf(rows.get(i).get(field) instanceof DynamicObject
                    ? rows.get(i).getDynamicObject(field).getPkValue() : rows.get(i).get(field)))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Clicks org A's taxableitem cell and returns the first child, so it must run before the org
     * list has opened any other child.
     */
    private FormView openDialog(FormView orgs) {
        ((EntryGrid) orgs.getControl("entryentity")).hyperLinkClick("taxableitem", rowOf(orgs.getModel(), "entryentity", "org", orgA));
        return orgs.getChildren().get(0);
    }

    @Test
    void waterFundOrgListSumsEachOrgAndItsDialogAdjustsAndRecomputesTheLedger() {
        long r1 = rule("totf_rule_waterfund", "按收入");
        long r2 = rule("totf_rule_waterfund", "按退款");
        // Org A: rule r1 has 60000 + 40000 = 100000 and r2 has 30000; org B: r1 has 20000 under
        // mapping 12.
        long ledger = ledger("water_fund", orgA, 11L, r1, "60000", orgA, 11L, r1, "40000", orgA, 11L, r2, "30000",
                orgB, 12L, r1, "20000");
        // This stored +500 on r1 is already counted by the org list below.
        adjust("totf_accountdetail_adjust", ledger, r1, "500", "100500");
        ListView list = list("totf_water_fund");
        list.getBillList().clickHyperLink("taxableitem", ledger);
        FormView orgs = list.getChildren().get(0);
        IDataModel rows = orgs.getModel();

        assertEquals(2, rows.getEntryRowCount("entryentity"));
        int a = rowOf(rows, "entryentity", "org", orgA);
        // 130500 = 100000 + 30000 + the stored 500; 130.5 is that times 0.001, and org B gives
        // 20000 × 0.001 = 20.
        assertAmount("130500", rows.getValue("taxableitem", a));
        assertAmount("130.5", rows.getValue("bqynse", a));
        assertEquals(11L, ((DynamicObject) rows.getValue("mappingid", a)).getLong("id"));
        assertAmount("20", rows.getValue("bqynse", rowOf(rows, "entryentity", "org", orgB)));

        FormView dialog = openDialog(orgs);
        IDataModel cards = dialog.getModel();
        assertEquals(String.valueOf(orgA), dialog.getFormShowParameter().getCustomParam("orgId"));
        // Three cards: one per rule of org A, then the manual-adjustment card at index 2.
        assertEquals(3, cards.getEntryRowCount("entryentitycard"));
        int c1 = rowOf(cards, "entryentitycard", "ruleid", r1);
        int c2 = rowOf(cards, "entryentitycard", "ruleid", r2);
        assertEquals("按退款", cards.getValue("titlename", c2));
        assertEquals("地方水利建设基金", cards.getValue("taxitem", c2));
        // assertEquals on a BigDecimal also checks scale, here two decimals; sumamount 130000
        // leaves adjustments out, adjustsumamount 130500 counts them.
        assertEquals(dec("100000.00"), cards.getValue("amount", c1));
        assertAmount("100500", cards.getValue("totalamount", c1));
        assertEquals("手工录入调整金额", cards.getValue("titlename", 2));
        assertAmount("130000", cards.getValue("sumamount"));
        assertAmount("130500", cards.getValue("adjustsumamount"));

        CardEntry cardEntry = dialog.getControl("entryentitycard");
        // Clicking a card fills entryentitylist with its fetched detail rows: r2 has one row of
        // 30000 over the quarter, and the manual card also shows one row.
        cardEntry.clickCard(c2);
        assertEquals(1, cards.getEntryRowCount("entryentitylist"));
        assertAmount("30000", cards.getValue("fetchamount", 0));
        assertEquals("2024年1-3月", cards.getValue("taxperiod", 0));
        cardEntry.clickCard(2);
        assertEquals(1, cards.getEntryRowCount("entryentitylist"));

        // Editing either side keeps adjust and total in step: −1000 on 30000 gives 29000, a total
        // of 100600 over 100000 gives 600, and the adjusted sum becomes 100600 + 29000 = 129600.
        cards.setValue("adjustamount", dec("-1000"), c2);
        assertAmount("29000", cards.getValue("totalamount", c2));
        cards.setValue("totalamount", dec("100600"), c1);
        assertAmount("600", cards.getValue("adjustamount", c1));
        assertAmount("129600", cards.getValue("adjustsumamount"));

        // Saving closes the dialog, leaves three adjustment rows, as many as the cards, and
        // recomputes the ledger over all orgs.
        dialog.invokeOperation("save");

        assertTrue(dialog.isClosed());
        List<DynamicObject> adjustments = MemoryStore.rows("totf_accountdetail_adjust");
        assertEquals(3, adjustments.size());
        assertAmount("-1000", adjustments.stream().filter(d -> d.getLong("ruleid") == r2).findFirst().get().getBigDecimal("adjustamount"));
        DynamicObject recomputed = MemoryStore.find("totf_water_fund", ledger);
        // 149600 = org A's 129600 + org B's 20000; amount 149.60 is that times 0.001 at two
        // decimals, and the still-open org list shows org A's new sum.
        assertAmount("149600", recomputed.getBigDecimal("taxableitem"));
        assertEquals(dec("149.60"), recomputed.getBigDecimal("amount"));
        assertAmount("129600", rows.getValue("taxableitem", rowOf(rows, "entryentity", "org", orgA)));
    }

    @Test
    void negativeAdjustedSumIsRefusedAndKeepsTheStoredAdjustments() {
        long r1 = rule("totf_rule_waterfund", "按收入");
        long ledger = ledger("water_fund", orgA, 11L, r1, "1000");
        // Cards: the rule at 0 and the manual-adjustment card at 1.
        adjust("totf_accountdetail_adjust", ledger, r1, "0", "1000");
        ListView list = list("totf_water_fund");
        list.getBillList().clickHyperLink("taxableitem", ledger);
        FormView dialog = openDialog(list.getChildren().get(0));

        // A manual total of −5000 takes the adjusted sum to 1000 − 5000 = −4000.
        dialog.getModel().setValue("totalamount", dec("-5000"), 1);
        dialog.invokeOperation("save");

        // The negative sum is refused with one error, the dialog stays open and the store still
        // holds the single adjustment.
        assertEquals(List.of("计税金额或件数不可为负数，请修改。"), dialog.getMessages("error"));
        assertFalse(dialog.isClosed());
        assertEquals(1, MemoryStore.rows("totf_accountdetail_adjust").size());
    }

    @Test
    void waterFundDialogKeepsItsTablesWhileACultureFeeDialogIsOpen() {
        long r1 = rule("totf_rule_waterfund", "按收入");
        long ledger = ledger("water_fund", orgA, 11L, r1, "1000");
        long culture = ledger("whsyjsf", orgA, 11L, rule("totf_rule_whsyjsf", "广告收入"), "2000");
        ListView list = list("totf_water_fund");
        list.getBillList().clickHyperLink("taxableitem", ledger);
        FormView dialog = openDialog(list.getChildren().get(0));
        // A culture-fee dialog is opened second; the water-fund dialog must still read water-fund
        // details (1000, not the culture fee's 2000) and save into the water-fund ledger: 1000 +
        // 500 = 1500.
        ListView cultureList = list("totf_whsyjsf_account");
        cultureList.getBillList().clickHyperLink("billno", culture);
        openDialog(cultureList.getChildren().get(0));

        ((CardEntry) dialog.getControl("entryentitycard")).clickCard(0);
        assertAmount("1000", dialog.getModel().getValue("fetchamount", 0));
        dialog.getModel().setValue("adjustamount", dec("500"), 0);
        dialog.invokeOperation("save");

        assertAmount("1500", MemoryStore.find("totf_water_fund", ledger).getBigDecimal("taxableitem"));
    }

    @Test
    void dialogOpenedWithoutTheTableParametersAdjustsTheWaterFundLedger() {
        long r1 = rule("totf_rule_waterfund", "按收入");
        long ledger = ledger("water_fund", orgA, 11L, r1, "1000");
        // Opened straight from parameters with no table names, the dialog falls back to the
        // water-fund tables: the card shows the water-fund rule, saving writes two water-fund
        // adjustments and the ledger becomes 1000 + 500 = 1500.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParams(new HashMap<>(Map.of("pkid", ledger, "serialno", String.valueOf(ledger),
                "orgId", String.valueOf(orgA), "mappingid", "11", "startdate", "2024-01-01", "enddate", "2024-03-31")));
        FormView dialog = FormView.open("totf_account_detail", parameter);

        assertEquals("按收入", dialog.getModel().getValue("titlename", 0));
        dialog.getModel().setValue("adjustamount", dec("500"), 0);
        dialog.invokeOperation("save");

        assertTrue(dialog.isClosed());
        assertEquals(2, MemoryStore.rows("totf_accountdetail_adjust").size());
        assertAmount("1500", MemoryStore.find("totf_water_fund", ledger).getBigDecimal("taxableitem"));
    }

    @Test
    void cultureFeeOrgListShowsIncomeAndItsDialogRecomputesTheCultureFeeLedger() {
        long r1 = rule("totf_rule_whsyjsf", "广告收入");
        // Culture-fee ledger: org A 2000 and org B 500, both on r1.
        long ledger = ledger("whsyjsf", orgA, 11L, r1, "2000", orgB, 12L, r1, "500");
        ListView list = list("totf_whsyjsf_account");
        list.getBillList().clickHyperLink("billno", ledger);
        FormView orgs = list.getChildren().get(0);

        EntryGrid grid = orgs.getControl("entryentity");
        // For the culture fee the taxable column header reads taxable income.
        assertEquals("应征收入", ((LocaleString) grid.getColumnProperty("taxableitem", "header")).getLocaleValue());
        FormView dialog = openDialog(orgs);
        assertTrue(dialog.isEnable("btnok"));
        dialog.getModel().setValue("adjustamount", dec("300"), 0);
        dialog.invokeOperation("save");

        // Culture-fee adjustments go only to totf_whsydetail_adjust; the ledger recomputes to 2000
        // + 300 + 500 = 2800, bqybtse to 2800 × 0.001 = 2.80, and org A's row shows 2300.
        assertEquals(2, MemoryStore.rows("totf_whsydetail_adjust").size());
        assertTrue(MemoryStore.rows("totf_accountdetail_adjust").isEmpty());
        DynamicObject recomputed = MemoryStore.find("totf_whsyjsf_account", ledger);
        assertAmount("2800", recomputed.getBigDecimal("taxableitem"));
        assertEquals(dec("2.80"), recomputed.getBigDecimal("bqybtse"));
        assertAmount("2300", orgs.getModel().getValue("taxableitem", rowOf(orgs.getModel(), "entryentity", "org", orgA)));
    }

    @Test
    void dialogOfADeclaredLedgerIsLocked() {
        long r1 = rule("totf_rule_whsyjsf", "广告收入");
        long ledger = ledger("whsyjsf", orgA, 11L, r1, "2000");
        // A return in status C marked declared; linking the ledger to it locks the whole dialog.
        long sbb = id(save("tcvat_nsrxx", "billstatus", "C", "declarestatus", "declared"));
        DynamicObject stored = MemoryStore.find("totf_whsyjsf_account", ledger);
        // The link is set on the row find returns, with no save call; the test relies on that
        // being the stored row.
        stored.set("sbbid", sbb);
        ListView list = list("totf_whsyjsf_account");
        list.getBillList().clickHyperLink("billno", ledger);

        FormView dialog = openDialog(list.getChildren().get(0));

        assertFalse(dialog.isEnable("contentpanel"));
        assertFalse(dialog.isEnable("btnok"));
    }
}
