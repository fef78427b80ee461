/*
 * Opens the water-fund ledger bill as a new bill for an org whose tax main holds a quarterly
 * water-fund card at rate 0.015. The tests check how the bill fills and keeps its defaults: org,
 * office, item, payment term, period, rate and the derived amount and payable. Changing the org,
 * tax office or item reloads the card defaults, and an edited date snaps to the card's payment
 * term. A period under another card recomputes rate and amount. Saves are refused, without a
 * licence or for an overlap with a stored ledger, and the store keeps its rows.
 */
package kd.taxc.totf.formplugin.account;

import static kd.taxc.totf.TestData.assertAmount;
import static kd.taxc.totf.TestData.bill;
import static kd.taxc.totf.TestData.date;
import static kd.taxc.totf.TestData.dec;
import static kd.taxc.totf.TestData.id;
import static kd.taxc.totf.TestData.office;
import static kd.taxc.totf.TestData.save;
import static kd.taxc.totf.TestData.taxMain;
import static kd.taxc.totf.TestData.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.taxc.bdtaxr.common.constant.ZspmConstant;

/** The water-fund ledger bill opened new, behind its licence check, as the host opens it from the menu. */
class WaterFundEditPluginTest {

    private long orgId;
    private long officeId;

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        orgId = id(save("bos_org", "number", "WF01", "name", "水利测试公司"));
        officeId = office("TO01");
        taxMain(orgId, officeId, new Object[]{ZspmConstant.ID_DFSLJSJJ_ZPSM, "season", "2020-01-01", "0.015"});
        RequestContext.get().setOrgId(orgId);
    }

    private static FormView open() {
        return bill("totf_water_fund");
    }

    @Test
    void newBillTakesTheCardDefaultsButItsSaveIsRefusedWithoutALicence() {
        FormView view = open();
        IDataModel model = view.getModel();

        LocalDate today = LocalDate.now();
        // The default is the previous quarter: in May, (5 − 1) / 3 * 3 + 1 = 4 gives April 1,
        // three months earlier January 1, ending March 31.
        LocalDate quarter = LocalDate.of(today.getYear(), (today.getMonthValue() - 1) / 3 * 3 + 1, 1).minusMonths(3);
        assertEquals(orgId, ((DynamicObject) model.getValue("org")).getLong("id"));
        assertEquals(officeId, ((DynamicObject) model.getValue("taxoffice")).getLong("id"));
        assertEquals(ZspmConstant.ID_DFSLJSJJ_ZPSM, ((DynamicObject) model.getValue("zspm")).getLong("id"));
        assertEquals("season", model.getValue("payperiod"));
        assertEquals(quarter.toString(), text(model.getValue("startdate")));
        assertEquals(quarter.plusMonths(3).minusDays(1).toString(), text(model.getValue("enddate")));
        assertAmount("0.015", model.getValue("rate"));
        assertEquals("hand", model.getValue("sourcedata"));
        assertEquals("1", model.getValue("declaration"));
        assertFalse(view.isVisible("labelap"));
        assertTrue(view.getMessages("error").stream().anyMatch(m -> m.contains("许可尚未激活")));

        // 12345.67 × 0.015 = 185.18505, kept at two decimals as 185.19; the payable takes the same
        // value.
        model.setValue("taxableitem", dec("12345.67"));
        assertEquals(dec("185.19"), model.getValue("amount"));
        assertAmount("185.19", model.getValue("bqybtse"));
        BasedataEdit codes = view.getControl("taxdeduction");
        // The deduction picker offers just these two codes, in this order.
        assertEquals(List.of("0061042802", "6499042402"), codes.showF7().stream().map(r -> r.getString("number")).toList());

        // Save fails and nothing is stored.
        assertFalse(view.invokeOperation("save").isSuccess());
        assertTrue(MemoryStore.rows("totf_water_fund").isEmpty());
    }

    @Test
    void changingOrgTaxOfficeOrItemTakesTheDefaultsAgain() {
        long otherOrg = id(save("bos_org", "number", "WF02", "name", "水利二公司"));
        long otherOffice = office("TO02");
        // A second org with a monthly card at 0.02.
        taxMain(otherOrg, otherOffice, new Object[]{ZspmConstant.ID_DFSLJSJJ_ZPSM, "month", "2020-01-01", "0.02"});
        IDataModel model = open().getModel();
        // Monthly default: the first of the previous month to its last day.
        LocalDate lastMonth = LocalDate.now().withDayOfMonth(1).minusMonths(1);

        model.setValue("org", otherOrg);
        assertEquals("month", model.getValue("payperiod"));
        assertEquals(lastMonth.toString(), text(model.getValue("startdate")));
        assertEquals(lastMonth.plusMonths(1).minusDays(1).toString(), text(model.getValue("enddate")));
        assertAmount("0.02", model.getValue("rate"));

        // A mid-month start snaps to the first of its month, 10 February to 1 February; changing
        // the tax office then reloads the default period.
        model.setValue("startdate", date("2024-02-10"));
        assertEquals("2024-02-01", text(model.getValue("startdate")));
        model.setValue("taxoffice", otherOffice);
        assertEquals(lastMonth.toString(), text(model.getValue("startdate")));

        model.setValue("startdate", date("2024-02-10"));
        // Clearing and re-picking the item also reloads the default period over the edited date.
        model.setValue("zspm", null);
        model.setValue("zspm", ZspmConstant.ID_DFSLJSJJ_ZPSM);
        assertEquals(lastMonth.toString(), text(model.getValue("startdate")));
    }

    @Test
    void anEditedDateSnapsToThePaymentTermOfTheCard() {
        FormView view = open();
        IDataModel model = view.getModel();

        // On a quarterly card a date snaps to its quarter: 15 May gives April to June, and an end
        // date of 20 August moves both ends to July to September.
        model.setValue("startdate", date("2024-05-15"));
        assertEquals("2024-04-01", text(model.getValue("startdate")));
        assertEquals("2024-06-30", text(model.getValue("enddate")));
        model.setValue("enddate", date("2024-08-20"));
        assertEquals("2024-07-01", text(model.getValue("startdate")));
        assertEquals("2024-09-30", text(model.getValue("enddate")));
        assertEquals("season", model.getValue("payperiod"));

        // A 2019 date falls before the card's 2020 start, so no card applies: payperiod clears and
        // an error asks to maintain the item in basic settings.
        model.setValue("startdate", date("2019-05-15"));
        assertEquals(null, model.getValue("payperiod"));
        assertTrue(view.getMessages("error").contains("当前税期不存在有效的“地方水利建设基金”征收品目，请前往“基础设置”进行维护。"));
    }

    @Test
    void aPeriodUnderAnotherRateRecomputesTheAmountAndThePayable() {
        long otherOrg = id(save("bos_org", "number", "WF03", "name", "水利三公司"));
        // Two water-fund cards: 0.015 until the end of 2023 and 0.02 from 2024.
        taxMain(otherOrg, officeId, new Object[]{ZspmConstant.ID_DFSLJSJJ_ZPSM, "season", "2020-01-01", "0.015", "effectiveend", date("2023-12-31")},
                new Object[]{ZspmConstant.ID_DFSLJSJJ_ZPSM, "season", "2024-01-01", "0.02"});
        RequestContext.get().setOrgId(otherOrg);
        IDataModel model = open().getModel();
        model.setValue("startdate", date("2023-10-01"));
        model.setValue("taxableitem", dec("10000"));
        // The start date is set before the amount, so the 2023 quarter uses 0.015: 10000 × 0.015 =
        // 150.
        assertAmount("150", model.getValue("amount"));

        // Moving into 2024 picks the second card: 10000 × 0.02 = 200 for amount and payable.
        model.setValue("startdate", date("2024-01-01"));

        assertAmount("0.02", model.getValue("rate"));
        assertAmount("200", model.getValue("amount"));
        assertAmount("200", model.getValue("bqybtse"));
    }

    @Test
    void saveIsRefusedForALedgerOverlappingAStoredOne() {
        // Gives the same previous quarter as the new bill's default: the first of the month three
        // months back, moved to its quarter's first month, e.g. from May to February 1 and then
        // January 1; subtracting first keeps the year right in January, which goes back to October
        // of the year before.
        LocalDate quarter = LocalDate.now().withDayOfMonth(1).minusMonths(3);
        quarter = quarter.withMonth((quarter.getMonthValue() - 1) / 3 * 3 + 1);
        // A stored ledger over that quarter overlaps the new bill's default period, so save fails
        // naming SLJJ-0001 and the store keeps one row.
        save("totf_water_fund", "billno", "SLJJ-0001", "org", orgId, "taxoffice", officeId, "zspm", ZspmConstant.ID_DFSLJSJJ_ZPSM,
                "startdate", date(quarter.toString()), "enddate", date(quarter.plusMonths(3).minusDays(1).toString()));
        FormView view = open();

        assertFalse(view.invokeOperation("save").isSuccess());
        assertTrue(view.getMessages("error").contains("税务组织当前税款所属期已存在期间相交的数据 “SLJJ-0001”，请修改。"));
        assertEquals(1, MemoryStore.rows("totf_water_fund").size());
    }
}
