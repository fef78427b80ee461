/*
 * Runs the "save" operation on each ledger, mostly through OperationServiceHelper, and checks
 * which records are refused, which messages come back and what the operation plug-ins derive and
 * store. setUp stores an org, a tax office, a refuse-fee sub-item and a tax main record. That
 * record holds cards for the employment fund, other income, refuse fee and water/soil items, each
 * with a cycle and rate. ledger() builds unsaved rows for the current org and office, and saveBill
 * runs the save on one row. The water/soil tests go through its bill form instead.
 */
package kd.taxc.totf.opplugin.account;

import static kd.taxc.totf.TestData.assertAmount;
import static kd.taxc.totf.TestData.bill;
import static kd.taxc.totf.TestData.date;
import static kd.taxc.totf.TestData.dec;
import static kd.taxc.totf.TestData.id;
import static kd.taxc.totf.TestData.office;
import static kd.taxc.totf.TestData.row;
import static kd.taxc.totf.TestData.save;
import static kd.taxc.totf.TestData.set;
import static kd.taxc.totf.TestData.taxMain;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.bdtaxr.common.constant.ZspmConstant;

/**
 * The ledgers' save operations with their registered operation plug-ins. The bill forms of the other-income,
 * refuse-fee and employment-fund ledgers cancel the save behind their licence check, so those operations run as
 * the host runs them after the form; the water/soil bill's form hands its save on to its operation.
 */
class AccountSaveOpPluginTest {

    /**
     * The overlap message shared by the employment-fund and refuse-fee checks.
     */
    private static final String OVERLAP = "税（费）款所属期起止的日期不能有交集，请修改。";

    private long org;
    private long office;
    /**
     * The collect item on the refuse-fee card, also used as zszm on refuse-fee ledgers.
     */
    private long subItem;

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        org = id(save("bos_org", "number", "OP01", "name", "保存测试公司"));
        office = office("TO01");
        subItem = id(save("tpo_tysbsf_bizdef_entry", "projectname", "生活垃圾处理费"));
        // The second slot is the card's cycle; the water/soil save copies its "season" into
        // taxperiod.
        taxMain(org, office, new Object[]{ZspmConstant.ID_CJRJYBZJ_ZPSM, "year", "2020-01-01", "0"},
                new Object[]{ZspmConstant.ID_GHJH_ZPSM, "month", "2020-01-01", "0.02"},
                new Object[]{ZspmConstant.ID_CZLJCLF_ZPSM, "month", "2020-01-01", "0", "collectitem", subItem},
                new Object[]{ZspmConstant.ID_STBCBCF_ZPSM, "season", "2020-01-01", "1.2"});
        RequestContext.get().setOrgId(org);
    }

    private DynamicObject ledger(String entity, long zspm, String start, String end, Object... more) {
        // The row is not stored. The extra pairs override or add fields, so "startdate", null
        // blanks the start date.
        return set(row(entity, "org", org, "taxoffice", office, "zspm", zspm, "startdate", date(start), "enddate", date(end)),
                more);
    }

    private static OperationResult saveBill(DynamicObject bill) {
        // Takes the entity name from the row itself, so one helper saves any ledger.
        return OperationServiceHelper.executeOperate("save", bill.getDataEntityType().getName(), new DynamicObject[]{bill});
    }

    @Test
    void otherIncomeSaveTakesAWholeMonthAndRefusesAPeriodEndingMidMonth() {
        assertTrue(saveBill(ledger("totf_otherincome_account", ZspmConstant.ID_GHJH_ZPSM, "2024-01-01", "2024-01-31")).isSuccess());

        // The period ends on 15 March, not at month end, so the save is refused and only the
        // January record is stored.
        OperationResult refused = saveBill(ledger("totf_otherincome_account", ZspmConstant.ID_GHJH_ZPSM, "2024-02-01", "2024-03-15"));
        assertFalse(refused.isSuccess());
        assertTrue(refused.getMessage().contains("税（费）款所属期止必须为月末最后一天。"));
        assertEquals(1, MemoryStore.rows("totf_otherincome_account").size());
    }

    @Test
    void refuseFeeSaveRefusesAPeriodOverlappingTheSameSubItem() {
        save("totf_jsxzsyxsf_account", "org", org, "taxoffice", office, "zspm", ZspmConstant.ID_CZLJCLF_ZPSM, "zszm", subItem,
                "startdate", date("2024-01-01"), "enddate", date("2024-03-31"));

        OperationResult refused = saveBill(ledger("totf_jsxzsyxsf_account", ZspmConstant.ID_CZLJCLF_ZPSM,
                "2024-03-01", "2024-03-31", "zszm", subItem));
        assertFalse(refused.isSuccess());
        // March overlaps the stored January–March record of the same sub-item, and the message
        // names the sub-item field. April lies outside that range and saves.
        assertTrue(refused.getMessage().contains("“征收子目”") && refused.getMessage().contains(OVERLAP));
        assertTrue(saveBill(ledger("totf_jsxzsyxsf_account", ZspmConstant.ID_CZLJCLF_ZPSM, "2024-04-01", "2024-04-30", "zszm", subItem)).isSuccess());
    }

    @Test
    void employmentFundSaveDerivesItsAmountsAndRefusesAnOverlap() {
        // Worked values: 1200000 / 100 = 12000 average. (100 × 0.015 − 1) × 12000 = 6000 due.
        DynamicObject fund = ledger("totf_employment_fund", ZspmConstant.ID_CJRJYBZJ_ZPSM, "2024-01-01", "2024-12-31", "salary", dec("1200000"),
                "staffnumbernew", dec("100"), "ratio", dec("0.015"), "disablednumbernew", dec("1"), "bqyjse", dec("1000"));
        assertTrue(saveBill(fund).isSuccess());

        DynamicObject stored = MemoryStore.rows("totf_employment_fund").get(0);
        assertEquals("year", stored.getString("payperiod"));
        assertAmount("12000", stored.getBigDecimal("averagesalary"));
        assertAmount("6000", stored.getBigDecimal("bqynse"));
        // The deduction band id is compared as it stands.
        assertEquals(1660876890359052288L, stored.getLong("taxdeduction_id"));
        assertAmount("3000", stored.getBigDecimal("deductionamount"));
        // 6000 due − 3000 deduction − 1000 bqyjse = 2000.
        assertAmount("2000", stored.getBigDecimal("bqybtse"));

        // June lies inside the stored year of 2024, so the save is refused and the count stays 1.
        OperationResult refused = saveBill(ledger("totf_employment_fund", ZspmConstant.ID_CJRJYBZJ_ZPSM, "2024-06-01", "2024-06-30"));
        assertFalse(refused.isSuccess());
        assertTrue(refused.getMessage().contains(OVERLAP));
        assertEquals(1, MemoryStore.rows("totf_employment_fund").size());
    }

    /** A save started elsewhere than the water/soil bill, which asks for both dates, may leave a date empty. */
    @Test
    void aSaveWithAnEmptyStartDateGetsTheLedgersMessagesAndNoCrash() {
        OperationResult otherIncome = saveBill(ledger("totf_otherincome_account", ZspmConstant.ID_GHJH_ZPSM, "2024-01-01", "2024-01-31", "startdate", null));
        // With no start date, other income returns its period message instead of failing.
        assertEquals("此税（费）款所属期不符合要求。", otherIncome.getMessage());

        DynamicObject waterSoil = ledger("totf_stbcbcf_account", ZspmConstant.ID_STBCBCF_ZPSM, "2024-01-01", "2024-03-31", "startdate", null);
        assertEquals("组织【保存测试公司】许可尚未激活，请先进行许可激活。", saveBill(waterSoil).getMessage());
        // Water/soil stops at the licence check and leaves taxperiod empty.
        assertNull(waterSoil.get("taxperiod"));
    }

    @Test
    void aBatchSaveRefusesEveryRecordThatOverlapsAStoredOne() {
        save(ledger("totf_employment_fund", ZspmConstant.ID_CJRJYBZJ_ZPSM, "2024-01-01", "2024-12-31"));
        save(ledger("totf_jsxzsyxsf_account", ZspmConstant.ID_CZLJCLF_ZPSM, "2024-01-01", "2024-03-31", "zszm", subItem));

        // March and April both fall inside the stored year, so the batch is refused and nothing
        // new is stored.
        assertFalse(OperationServiceHelper.executeOperate("save", "totf_employment_fund", new DynamicObject[]{
                fund("2024-03-01", "2024-03-31", "100", "1"), fund("2024-04-01", "2024-04-30", "100", "1")}).isSuccess());
        // February and March both fall inside the stored January–March record.
        assertFalse(OperationServiceHelper.executeOperate("save", "totf_jsxzsyxsf_account", new DynamicObject[]{
                ledger("totf_jsxzsyxsf_account", ZspmConstant.ID_CZLJCLF_ZPSM, "2024-03-01", "2024-03-31", "zszm", subItem),
                ledger("totf_jsxzsyxsf_account", ZspmConstant.ID_CZLJCLF_ZPSM, "2024-02-01", "2024-02-29", "zszm", subItem)}).isSuccess());
        assertEquals(1, MemoryStore.rows("totf_employment_fund").size());
        assertEquals(1, MemoryStore.rows("totf_jsxzsyxsf_account").size());
    }

    @Test
    void refuseFeeEditIsCheckedAgainstTheOtherRecordsAndNotItsOwnCopy() {
        save(ledger("totf_jsxzsyxsf_account", ZspmConstant.ID_CZLJCLF_ZPSM, "2024-01-01", "2024-03-31", "zszm", subItem));
        DynamicObject second = save(ledger("totf_jsxzsyxsf_account", ZspmConstant.ID_CZLJCLF_ZPSM, "2024-04-01", "2024-06-30", "zszm", subItem));

        // May–July overlaps only the record's own stored April–June copy, and the save passes.
        assertTrue(saveBill(set(second, "startdate", date("2024-05-01"), "enddate", date("2024-07-31"))).isSuccess());
        // Moving the start to January overlaps the first record, so the save is refused.
        OperationResult refused = saveBill(set(second, "startdate", date("2024-01-01")));
        assertFalse(refused.isSuccess());
        assertTrue(refused.getMessage().contains(OVERLAP));
    }

    /** A new employment-fund record of the period with these staff and disabled counts, ratio 0.015 and average salary 12000. */
    private DynamicObject fund(String start, String end, String staff, String disabled) {
        // salary is staff × 12000, so the average salary is always 12000.
        return ledger("totf_employment_fund", ZspmConstant.ID_CJRJYBZJ_ZPSM, start, end, "staffnumbernew", dec(staff),
                "salary", dec(staff).multiply(dec("12000")), "ratio", dec("0.015"), "disablednumbernew", dec(disabled));
    }

    @Test
    void employmentFundSaveBandsTheUnroundedShareAndClearsADeductionThatNoLongerApplies() {
        DynamicObject fund = fund("2024-01-01", "2024-12-31", "200", "1");
        assertTrue(saveBill(fund).isSuccess());
        // (200 × 0.015 − 1) × 12000 = 2 × 12000 = 24000.
        assertAmount("24000", fund.getBigDecimal("bqynse"));
        // The band chosen for this share gives a stored deduction of 21600.
        assertAmount("21600", MemoryStore.rows("totf_employment_fund").get(0).getBigDecimal("deductionamount"));

        // 3 of 200 is the ratio itself: no deduction band any more.
        assertTrue(saveBill(set(fund, "disablednumbernew", dec("3"))).isSuccess());
        DynamicObject stored = MemoryStore.rows("totf_employment_fund").get(0);
        assertEquals(0L, stored.getLong("taxdeduction_id"));
        assertAmount("0", stored.getBigDecimal("deductionamount"));
        assertAmount("0", stored.getBigDecimal("bqybtse"));
    }

    /** A new water/soil bill of the card's item and first quarter with these base, base deduction and quick deduction. */
    private FormView waterSoilBill(String yjfjs, String yjfjsjme, String quickdeduction) {
        FormView view = bill("totf_stbcbcf_account");
        IDataModel model = view.getModel();
        model.setValue("zspm", ZspmConstant.ID_STBCBCF_ZPSM);
        model.setValue("startdate", date("2024-01-01"));
        model.setValue("enddate", date("2024-03-31"));
        model.setValue("taxoffice", office);
        model.setValue("yjfjs", dec(yjfjs));
        model.setValue("yjfjsjme", dec(yjfjsjme));
        model.setValue("quickdeduction", dec(quickdeduction));
        return view;
    }

    @Test
    void waterSoilSaveTakesThePeriodAndRateOfTheCardAndChecksTheQuickDeductionRange() {
        FormView view = waterSoilBill("1000", "300", "100");
        IDataModel model = view.getModel();

        // Card values are filled in before the licence refusal: "season" and rate 1.2 come from
        // the water/soil card.
        assertEquals("组织【保存测试公司】许可尚未激活，请先进行许可激活。", view.invokeOperation("save").getMessage());
        assertEquals("season", model.getValue("taxperiod"));
        assertAmount("1.2", model.getValue("rate"));

        model.setValue("quickdeduction", dec("800"));
        // 800 exceeds base 1000 − base deduction 300 = 700, so the range message is returned and
        // nothing is stored.
        assertEquals("“扣除数”数值范围的规则为：0≤扣除数≤（应缴费基数-应缴费基数减除额）。", view.invokeOperation("save").getMessage());
        assertTrue(MemoryStore.rows("totf_stbcbcf_account").isEmpty());
    }

    @Test
    void waterSoilSaveRefusesABaseDeductionAboveTheBase() {
        // A base deduction of 1200 exceeds the base of 1000, so the save returns its range
        // message.
        OperationResult refused = waterSoilBill("1000", "1200", "0").invokeOperation("save");
        assertEquals("“应缴费基数减除额”数值范围的规则为：0≤应缴费基数减除额≤应缴费基数。", refused.getMessage());
        assertTrue(MemoryStore.rows("totf_stbcbcf_account").isEmpty());
    }
}
