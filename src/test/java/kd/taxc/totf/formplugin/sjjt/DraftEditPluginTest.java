/*
 * Opens the working-draft bill and drives it through IDataModel value changes, checking defaults,
 * accrual periods and amounts derived from rules, ledgers and rate cards. setUp links org A to its
 * account org and registers tax types 023, 024 and 026 with accrual plans and rate cards. It also
 * adds 027 with a yearly plan but no rate card, and 036 with neither. The licence check rejects
 * the draft, but the tests show the form still fills its values behind it. ghjfOfFebruary stores a
 * 023 ledger and points the draft at February 2024, as shared setup for several tests.
 */
package kd.taxc.totf.formplugin.sjjt;

import static kd.taxc.totf.TestData.assertAmount;
import static kd.taxc.totf.TestData.bill;
import static kd.taxc.totf.TestData.card;
import static kd.taxc.totf.TestData.category;
import static kd.taxc.totf.TestData.date;
import static kd.taxc.totf.TestData.dec;
import static kd.taxc.totf.TestData.id;
import static kd.taxc.totf.TestData.income;
import static kd.taxc.totf.TestData.org;
import static kd.taxc.totf.TestData.row;
import static kd.taxc.totf.TestData.rule;
import static kd.taxc.totf.TestData.save;
import static kd.taxc.totf.TestData.taxMain;
import static kd.taxc.totf.TestData.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;

/** The working draft, opened new behind its licence check and edited as a user does. */
class DraftEditPluginTest {

    /**
     * The current org and owner of every ledger, rule and plan made here.
     */
    private long org;
    /**
     * Linked to org by a default bos_org_relation row; the draft is expected to fill it in by
     * itself.
     */
    private long accountOrg;
    /**
     * Kept so a test can change its rate cards and save it again.
     */
    private DynamicObject taxMain;

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        org = org("A");
        accountOrg = org("A 核算");
        save("bos_org_relation", "taxorg", org, "org", accountOrg, "isdefault", true);
        save("bd_taxationsys", "id", 1L, "number", "CN");
        RequestContext.get().setOrgId(org);
        // Only the three types with a rate go onto the tax main record as cards. 027 and 036 are
        // created afterwards and have no card.
        taxMain = taxMain(org, 0L, type("023", "工会经费", "month", "0.02"), type("024", "地方水利建设基金", "season", "0.5"),
                type("026", "文化事业建设费", "month", "0.03"));
        type("027", "残疾人就业保障金", "year", null);
        type("036", "堤围防护费", null, null);
    }

    /**
     * The tax type, its item and an accrual plan (when a cycle is given); gives the item's rate card from 2020 (when a
     * rate is given).
     */
    private Object[] type(String number, String item, String cycle, String rate) {
        long zspm = zspm(item);
        // A type without a cycle gets no accrual plan, which is how 036 ends up with none.
        if (cycle != null) {
            DynamicObject plan = row("tctb_provision_shareplan", "org", org, "taxtype", category(number), "taxationsys", 1L,
                    "startdate", date("2020-01-01"));
            // The plan's single rule carries the cycle that sets how long the draft's period is.
            plan.getDynamicObjectCollection("ruleentity").addNew().set("rule", id(save("tctb_provision_rule", "cycle", cycle)));
            save(plan);
        }
        // Gives the card row taxMain expects: item, an empty second slot, start date and rate, or
        // null when no rate is given.
        return rate == null ? null : new Object[]{zspm, null, "2020-01-01", rate};
    }

    private static FormView open() {
        return bill("totf_sjjt_bill");
    }

    private static long zspm(String name) {
        // Takes the first tpo_zspm row with this name; orElseThrow fails the test if there is
        // none.
        return MemoryStore.rows("tpo_zspm").stream().filter(r -> name.equals(r.getString("name")))
                .findFirst().orElseThrow().getLong("id");
    }

    /** The 023 draft of February 2024, with its other-income ledger for the month. */
    private FormView ghjfOfFebruary() {
        // Worked values: (taxableitem 1000 − deductitem 200) × taxrate 1.2 = 960 base, × 0.02 =
        // 19.2 due, − deductionamount 10 − bqyjse 5 = 4.2 accrued.
        save("totf_otherincome_account", "org", org, "zspm", zspm("工会经费"), "startdate", date("2024-02-01"),
                "enddate", date("2024-02-29"), "taxableitem", dec("1000"), "deductitem", dec("200"),
                "taxrate", dec("1.2"), "quickdeduction", BigDecimal.ZERO, "deductionamount", dec("10"),
                "bqyjse", dec("5"));
        FormView view = open();
        // Setting the start date triggers the read of this month's ledger.
        view.getModel().setValue("skssqq", date("2024-02-10"));
        return view;
    }

    @Test
    void aNewDraftTakesItsDefaultsBehindTheLicenceCheck() {
        FormView view = open();
        IDataModel model = view.getModel();

        // The expected default period is the current calendar month, so these expectations are
        // based on today's date.
        LocalDate first = LocalDate.now().withDayOfMonth(1);
        assertEquals(org, ((DynamicObject) model.getValue("org")).getLong("id"));
        assertEquals(accountOrg, ((DynamicObject) model.getValue("accountorg")).getLong("id"));
        assertEquals("023", ((DynamicObject) model.getValue("taxtype")).getString("number"));
        assertEquals("ghjf", model.getValue("drafttype"));
        assertEquals("month", ((DynamicObject) model.getValue("accrualplan")).getString("cycle"));
        assertEquals(first.toString(), text(model.getValue("skssqq")));
        assertEquals(first.plusMonths(1).minusDays(1).toString(), text(model.getValue("skssqz")));
        assertEquals("CN", ((DynamicObject) model.getValue("taxsystem")).getString("number"));
        assertEquals("A", model.getValue("billstatus"));
        assertEquals("0", model.getValue("pzhc"));
        assertEquals(1, model.getEntryRowCount("entryentity"));
        assertEquals("其他收入", model.getValue("zsxm", 0));
        assertEquals("023", ((DynamicObject) model.getValue("zspm", 0)).getString("number"));
        assertTrue(view.isVisible("ysx"));
        assertFalse(view.isVisible("yzsr"));
        assertEquals("计税（费）依据", ((EntryGrid) view.getControl("entryentity")).getColumnProperty("jfyj", "header"));
        assertFalse(view.isEnable("checkjtd"));
        // The licence error is raised on opening, yet every default above is still filled in.
        assertTrue(view.getMessages("error").stream().anyMatch(m -> m.contains("许可尚未激活")));
    }

    @Test
    void theTaxTypeBringsItsPlanAndThePeriodOfItsCycle() {
        FormView view = open();
        IDataModel model = view.getModel();
        // A start date in mid-month snaps to the whole month of the monthly 023 plan: 10 Feb gives
        // 1 Feb to 29 Feb (2024 is a leap year).
        model.setValue("skssqq", date("2024-02-10"));
        assertEquals(date("2024-02-01"), model.getValue("skssqq"));
        assertEquals(date("2024-02-29"), model.getValue("skssqz"));

        // 024's plan is quarterly, so the same date now gives the quarter of 1 Jan to 31 Mar.
        model.setValue("taxtype", category("024"));
        assertEquals("season", ((DynamicObject) model.getValue("accrualplan")).getString("cycle"));
        assertEquals(date("2024-01-01"), model.getValue("skssqq"));
        assertEquals(date("2024-03-31"), model.getValue("skssqz"));
        assertEquals("sljsjj", model.getValue("drafttype"));
        assertEquals("水利建设专项收入", model.getValue("zsxm", 0));

        // 036 has no plan, so the plan and the period end are cleared and an error says there is
        // no usable accrual plan.
        model.setValue("taxtype", category("036"));
        assertNull(model.getValue("accrualplan"));
        assertNull(model.getValue("skssqz"));
        assertTrue(view.getMessages("error").contains("当前组织在所选税期无可用的计税方案。"));
    }

    @Test
    void theWaterFundBaseComesFromItsAccrualRules() {
        // A private rule of this org marked sjjt, reading the amount of src_income.
        rule("totf_rule_waterfund", org, "private", "sjjt", new Object[]{"src_income", "amount", "1", 11L});
        income("src_income", org, "2024-02-03", "1000");
        // This income lies outside the January–March quarter, so only the 1000 of February counts.
        income("src_income", org, "2024-05-03", "7000");
        IDataModel model = open().getModel();
        model.setValue("skssqq", date("2024-02-10"));
        model.setValue("taxtype", category("024"));

        assertAmount("1000", model.getValue("yjfjs", 0));
        assertAmount("1000", model.getValue("jfyj", 0));
        assertAmount("0.5", model.getValue("zsbz", 0));
        model.setValue("zsbl", BigDecimal.ONE, 0);
        // 1000 base × 0.5 standard × 1 ratio = 500.
        assertAmount("500", model.getValue("ynfe", 0));
        assertAmount("500", model.getValue("jtynfe", 0));
    }

    @Test
    void theCultureFeeBaseComesFromItsAccrualRulesLessTheDeductionLedger() {
        rule("totf_rule_whsyjsf", org, "private", "nssb,sjjt", new Object[]{"src_ad", "amount", "1", 21L});
        income("src_ad", org, "2024-02-03", "1000");
        save("totf_taxable_deduct_item", "org", org, "startdate", date("2024-02-01"), "enddate", date("2024-02-29"),
                "amount", dec("100"));
        IDataModel model = open().getModel();
        model.setValue("skssqq", date("2024-02-10"));
        model.setValue("taxtype", category("026"));

        assertAmount("1000", model.getValue("yzsr", 0));
        assertAmount("100", model.getValue("jcx", 0));
        // 1000 income − 100 from the deduction ledger = 900; at rate 0.03 this gives 27.
        assertAmount("900", model.getValue("jfxse", 0));
        assertAmount("0.03", model.getValue("feerate", 0));
        assertAmount("27", model.getValue("ynfe", 0));
        assertAmount("27", model.getValue("jtynfe", 0));
    }

    @Test
    void ledgerTaxTypesReadTheirLedgersOfThePeriod() {
        IDataModel model = ghjfOfFebruary().getModel();
        assertAmount("1000", model.getValue("ysx", 0));
        assertAmount("200", model.getValue("jcx", 0));
        assertAmount("1.2", model.getValue("yssdl", 0));
        assertAmount("960", model.getValue("jfyj", 0));
        assertAmount("19.2", model.getValue("ynfe", 0));
        // With the 023 ledger above, the figures trace as 960, 19.2 and 4.2.
        assertAmount("4.2", model.getValue("jtynfe", 0));

        // A yearly ledger for 027, whose plan cycle is year.
        save("totf_employment_fund", "org", org, "startdate", date("2024-01-01"), "enddate", date("2024-12-31"),
                "salary", dec("1200000"), "staffnumbernew", dec("100"), "ratio", dec("0.015"),
                "disablednumbernew", dec("1"), "deductionamount", BigDecimal.ZERO, "bqyjse", dec("1000"));
        model.setValue("taxtype", category("027"));
        // Switching to 027 stretches the period to the end of 2024.
        assertEquals(date("2024-12-31"), model.getValue("skssqz"));
        assertAmount("12000", model.getValue("snzzzgnpjgz", 0));
        assertAmount("6000", model.getValue("ynfe", 0));
        // 1200000 salary / 100 staff = 12000 average. 100 × 0.015 = 1.5 required − 1 employed =
        // 0.5, and 0.5 × 12000 = 6000. With no deduction, 6000 − 1000 bqyjse = 5000.
        assertAmount("5000", model.getValue("jtynfe", 0));
    }

    @Test
    void theFeeRateIsTheCardInForceForThePeriod() {
        // The existing 0.02 card now starts in 2024, and a 0.01 card runs until the end of 2023.
        // Which card applies depends on the period's date.
        taxMain.getDynamicObjectCollection("qtsfentity").get(0).set("effectivestart", date("2024-01-01"));
        card(taxMain, zspm("工会经费"), null, "2020-01-01", "0.01", "effectiveend", date("2023-12-31"));
        save(taxMain);
        IDataModel model = open().getModel();

        model.setValue("skssqq", date("2024-02-10"));
        assertAmount("0.02", model.getValue("flhdwse", 0));
        model.setValue("skssqq", date("2023-05-10"));
        assertAmount("0.01", model.getValue("flhdwse", 0));
    }

    @Test
    void editingAnAmountRecalculatesTheAccruedAmount() {
        IDataModel model = ghjfOfFebruary().getModel();
        // (1000 − 300) × 1.2 = 840; × 0.02 = 16.8; − 10 − 5 = 1.8.
        model.setValue("jcx", dec("300"), 0);
        assertAmount("840", model.getValue("jfyj", 0));
        assertAmount("16.8", model.getValue("ynfe", 0));
        assertAmount("1.8", model.getValue("jtynfe", 0));
    }

    @Test
    void saveTotalsTheAccruedAmountsButTheLicenceRefusesIt() {
        FormView view = ghjfOfFebruary();

        assertFalse(view.invokeOperation("save").isSuccess());
        // The only row's 4.2 becomes the total even though the licence then refuses the save.
        assertAmount("4.2", view.getModel().getValue("jtynsesum"));
        assertTrue(view.getMessages("error").stream().anyMatch(m -> m.contains("许可尚未激活")));
        assertTrue(MemoryStore.rows("totf_sjjt_bill").isEmpty());
    }

    @Test
    void anEmptyTaxTypeIsCaughtBeforeAnyAmountOrSave() {
        FormView view = ghjfOfFebruary();
        IDataModel model = view.getModel();

        // Clearing the type clears the period end and draft type and blanks the row's zsxm.
        model.setValue("taxtype", null);
        assertNull(model.getValue("skssqz"));
        assertNull(model.getValue("drafttype"));
        assertEquals("", model.getValue("zsxm", 0));
        // Editing an amount with no type gives the error asking to choose a type first, rather
        // than computing.
        model.setValue("jcx", dec("300"), 0);
        assertTrue(view.getMessages("error").contains("请先选择税种类型。"));
        view.invokeOperation("save");
        assertTrue(view.getMessages("error").contains("税种不能为空。"));
    }
}
