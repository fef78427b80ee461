/*
 * Each test goes from a ledger list's autocollect operation to the child form it opens. It then
 * sets a collection date, which builds the preview rows, and reads the form's model and its error
 * messages. setUp clears the store, makes org A the request's org and gives it a tax card with a
 * monthly entry and a quarterly culture-fee entry.
 */
package kd.taxc.totf.formplugin.account;

import static kd.taxc.totf.TestData.date;
import static kd.taxc.totf.TestData.income;
import static kd.taxc.totf.TestData.list;
import static kd.taxc.totf.TestData.org;
import static kd.taxc.totf.TestData.param;
import static kd.taxc.totf.TestData.rule;
import static kd.taxc.totf.TestData.save;
import static kd.taxc.totf.TestData.taxMain;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;
import kd.taxc.bdtaxr.common.constant.ZspmConstant;

/**
 * The water-fund and culture-fee auto-collect forms, opened from their ledger lists behind the licence check:
 * the period preview, the generation refused by the licence, and the mark of a ledger that exists.
 */
class AutoCollectFormsTest {

    private long org;

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        org = org("A");
        RequestContext.get().setOrgId(org);
        // Of these entries only the first is monthly, matching the water-fund preview's "month";
        // the quarterly one gives the culture-fee preview its "season".
        taxMain(org, 0L, new Object[]{ZspmConstant.ID_DFSLJSJJ_ZPSM, "month", "2023-01-01", "0.001"},
                new Object[]{ZspmConstant.ID_WHSYJSF_ZPSM, "season", "2023-01-01", "0.03"});
    }

    /** The list's auto-collect, with the collection date then set by the user. */
    private static FormView collect(ListView list, String day) {
        // The new form is taken as the list's last child, so nothing else may open between the
        // operation and this read.
        list.invokeOperation("autocollect");
        FormView form = list.getChildren().get(list.getChildren().size() - 1);
        // Setting the date is what builds the preview rows the tests read.
        form.getModel().setValue("collectiondate", date(day));
        return form;
    }

    @Test
    void waterFundPreviewsThePeriodAndTheLicenceRefusesTheGeneration() {
        // A rule for the water fund and an income of 50000 on 2024-01-10 give the org something to
        // collect for January.
        rule("totf_rule_waterfund", org, "private", "nssb", new Object[]{"src_income", "amount", "1", 11L});
        income("src_income", org, "2024-01-10", "50000");
        ListView list = list("totf_water_fund");

        // A collection date of 2024-02-15 previews January, the month just ended.
        FormView form = collect(list, "2024-02-15");
        IDataModel model = form.getModel();

        // The licence error is there as soon as the form opens, before any save.
        assertTrue(form.getMessages("error").get(0).contains("许可"));
        assertEquals(1, model.getEntryRowCount("entryentity"));
        assertEquals("A", model.getValue("orgname", 0));
        assertEquals("month", model.getValue("payperiod", 0));
        assertEquals(date("2024-01-01"), model.getValue("startdate", 0));
        // isgenerated is held as the string "false", not as a Boolean.
        assertEquals("false", model.getValue("isgenerated", 0));
        // The save adds a second error, leaves the form open and writes no ledger.
        form.invokeOperation("save");

        assertEquals(2, form.getMessages("error").size());
        assertFalse(form.isClosed());
        assertTrue(MemoryStore.rows("totf_water_fund").isEmpty());
    }

    @Test
    void zeroDeclaredOrgGetsNoPreviewRow() {
        // With zero declaration set for the org, the preview has no row and an error names org A
        // instead.
        param("zerodeclare", org, Boolean.TRUE);
        ListView list = list("totf_water_fund");

        FormView form = collect(list, "2024-02-15");

        assertEquals(0, form.getModel().getEntryRowCount("entryentity"));
        assertTrue(form.getMessages("error").contains("【A】组织的水利建设基金为零申报，不生成下方数据行"));
    }

    /**
     * A ledger of the period exists, so the preview row is marked generated as the overwrite prompt reads it; a
     * collection date on which no culture-fee period is due leaves no row.
     */
    @Test
    void previewMarksAnExistingLedgerAsGeneratedAndShowsNoPeriodThatIsNotDue() {
        // These ledgers cover January and the first quarter, the same periods the two previews
        // show.
        save("totf_water_fund", "org", org, "startdate", date("2024-01-01"), "enddate", date("2024-01-31"));
        save("totf_whsyjsf_account", "org", org, "startdate", date("2024-01-01"), "enddate", date("2024-03-31"));

        FormView water = collect(list("totf_water_fund"), "2024-02-15");
        FormView culture = collect(list("totf_whsyjsf_account"), "2024-04-10");

        assertEquals("true", water.getModel().getValue("isgenerated", 0));
        assertEquals("season", culture.getModel().getValue("payperiod", 0));
        assertEquals(date("2024-01-01"), culture.getModel().getValue("startdate", 0));
        assertEquals("true", culture.getModel().getValue("isgenerated", 0));
        // In May no quarter has just ended, so changing the date rebuilds the preview with no row.
        culture.getModel().setValue("collectiondate", date("2024-05-10"));
        assertEquals(0, culture.getModel().getEntryRowCount("entryentity"));
    }
}
