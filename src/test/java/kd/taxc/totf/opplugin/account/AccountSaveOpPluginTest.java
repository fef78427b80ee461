package kd.taxc.totf.opplugin.account;

import static kd.taxc.totf.formplugin.account.AccountTestData.date;
import static kd.taxc.totf.formplugin.account.AccountTestData.dec;
import static kd.taxc.totf.formplugin.account.AccountTestData.row;
import static kd.taxc.totf.formplugin.account.AccountTestData.save;
import static kd.taxc.totf.formplugin.account.AccountTestData.taxMain;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.totf.formplugin.account.WaterSoilAccountEditPlugin;

/**
 * The ledgers' save operations with their registered operation plug-ins. The bill forms of the other-income,
 * refuse-fee and employment-fund ledgers cancel the save behind their licence check, so those operations run as
 * the host runs them after the form; the water/soil bill's form hands its save on to its operation.
 */
class AccountSaveOpPluginTest {

    private static final String OVERLAP = "税（费）款所属期起止的日期不能有交集，请修改。";

    private long org;
    private long office;
    private long subItem;

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        org = save("bos_org", "number", "OP01", "name", "保存测试公司");
        office = save("bastax_taxorgan", "number", "TO01", "enable", "1");
        save("tpo_zspm", "id", 85L, "number", "0085", "name", "残疾人就业保障金");
        save("tpo_zspm", "id", 86L, "number", "0086", "name", "工会经费");
        save("tpo_zspm", "id", 89L, "number", "0089", "name", "地方水利建设基金");
        save("tpo_zspm", "id", 91L, "number", "0091", "name", "城镇垃圾处理费");
        save("tpo_zspm", "id", 301760101L, "number", "301760101", "name", "水土保持补偿费");
        subItem = save("tpo_tysbsf_bizdef_entry", "projectname", "生活垃圾处理费");
        taxMain(org, "OP01", office, new Object[]{85L, "year", "2020-01-01", "0"},
                new Object[]{86L, "month", "2020-01-01", "0.02"}, new Object[]{91L, "month", "2020-01-01", "0", subItem},
                new Object[]{301760101L, "season", "2020-01-01", "1.2"});
        RequestContext.get().setOrgId(org);
        OperationServiceHelper.register("totf_otherincome_account", "save", TysbAccountSaveOpPlugin.class);
        OperationServiceHelper.register("totf_jsxzsyxsf_account", "save", FssTysbAccountSaveOpPlugin.class);
        OperationServiceHelper.register("totf_employment_fund", "save", EmploymentFundSaveOpPlugin.class);
        OperationServiceHelper.register("totf_stbcbcf_account", "save", WaterSoilAccountSaveOp.class);
    }

    private DynamicObject bill(String entity, long zspm, String start, String end, Object... more) {
        DynamicObject bill = row(entity, "org", org, "taxoffice", office, "zspm", zspm,
                "startdate", date(start), "enddate", date(end));
        for (int i = 0; i < more.length; i += 2) {
            bill.set((String) more[i], more[i + 1]);
        }
        return bill;
    }

    private static OperationResult saveBill(DynamicObject bill) {
        return OperationServiceHelper.executeOperate("save", bill.getDataEntityType().getName(), new DynamicObject[]{bill});
    }

    @Test
    void otherIncomeSaveTakesAWholeMonthAndRefusesAPeriodEndingMidMonth() {
        assertTrue(saveBill(bill("totf_otherincome_account", 86L, "2024-01-01", "2024-01-31")).isSuccess());

        OperationResult refused = saveBill(bill("totf_otherincome_account", 86L, "2024-02-01", "2024-03-15"));
        assertFalse(refused.isSuccess());
        assertTrue(refused.getMessage().contains("税（费）款所属期止必须为月末最后一天。"));
        assertEquals(1, MemoryStore.rows("totf_otherincome_account").size());
    }

    @Test
    void refuseFeeSaveRefusesAPeriodOverlappingTheSameSubItem() {
        save("totf_jsxzsyxsf_account", "org", org, "taxoffice", office, "zspm", 91L, "zszm", subItem,
                "startdate", date("2024-01-01"), "enddate", date("2024-03-31"));

        OperationResult refused = saveBill(bill("totf_jsxzsyxsf_account", 91L, "2024-03-01", "2024-03-31", "zszm", subItem));
        assertFalse(refused.isSuccess());
        assertTrue(refused.getMessage().contains("“征收子目”") && refused.getMessage().contains(OVERLAP));
        assertTrue(saveBill(bill("totf_jsxzsyxsf_account", 91L, "2024-04-01", "2024-04-30", "zszm", subItem)).isSuccess());
    }

    @Test
    void employmentFundSaveDerivesItsAmountsAndRefusesAnOverlap() {
        DynamicObject fund = bill("totf_employment_fund", 85L, "2024-01-01", "2024-12-31", "salary", dec("1200000"),
                "staffnumbernew", dec("100"), "ratio", dec("0.015"), "disablednumbernew", dec("1"), "bqyjse", dec("1000"));
        assertTrue(saveBill(fund).isSuccess());

        DynamicObject stored = MemoryStore.rows("totf_employment_fund").get(0);
        assertEquals("year", stored.getString("payperiod"));
        assertEquals(0, dec("12000").compareTo(stored.getBigDecimal("averagesalary")));
        assertEquals(0, dec("6000").compareTo(stored.getBigDecimal("bqynse")));
        assertEquals(1660876890359052288L, stored.getLong("taxdeduction_id"));
        assertEquals(0, dec("3000").compareTo(stored.getBigDecimal("deductionamount")));
        assertEquals(0, dec("2000").compareTo(stored.getBigDecimal("bqybtse")));

        OperationResult refused = saveBill(bill("totf_employment_fund", 85L, "2024-06-01", "2024-06-30"));
        assertFalse(refused.isSuccess());
        assertTrue(refused.getMessage().contains(OVERLAP));
        assertEquals(1, MemoryStore.rows("totf_employment_fund").size());
    }

    private IDataModel waterSoilBill(FormView view, String yjfjs, String yjfjsjme, String quickdeduction) {
        IDataModel model = view.getModel();
        model.setValue("zspm", 301760101L);
        model.setValue("startdate", date("2024-01-01"));
        model.setValue("enddate", date("2024-03-31"));
        model.setValue("taxoffice", office);
        model.setValue("yjfjs", dec(yjfjs));
        model.setValue("yjfjsjme", dec(yjfjsjme));
        model.setValue("quickdeduction", dec(quickdeduction));
        return model;
    }

    private static FormView openWaterSoilBill() {
        return FormView.open("totf_stbcbcf_account", "totf_stbcbcf_account", new BillShowParameter(),
                WaterSoilAccountEditPlugin.class);
    }

    @Test
    void waterSoilSaveTakesThePeriodAndRateOfTheCardAndChecksTheQuickDeductionRange() {
        FormView view = openWaterSoilBill();
        IDataModel model = waterSoilBill(view, "1000", "300", "100");

        assertEquals("组织【保存测试公司】许可尚未激活，请先进行许可激活。", view.invokeOperation("save").getMessage());
        assertEquals("season", model.getValue("taxperiod"));
        assertEquals(0, new BigDecimal("1.2").compareTo((BigDecimal) model.getValue("rate")));

        model.setValue("quickdeduction", dec("800"));
        assertEquals("“扣除数”数值范围的规则为：0≤扣除数≤（应缴费基数-应缴费基数减除额）。", view.invokeOperation("save").getMessage());
        assertTrue(MemoryStore.rows("totf_stbcbcf_account").isEmpty());
    }

    @Test
    void waterSoilSaveRefusesABaseDeductionAboveTheBase() {
        FormView view = openWaterSoilBill();
        waterSoilBill(view, "1000", "1200", "0");

        OperationResult refused = view.invokeOperation("save");
        assertEquals("“应缴费基数减除额”数值范围的规则为：0≤应缴费基数减除额≤应缴费基数。", refused.getMessage());
        assertTrue(MemoryStore.rows("totf_stbcbcf_account").isEmpty());
    }
}
