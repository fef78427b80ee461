package kd.taxc.totf.formplugin.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The water-fund ledger bill opened new, behind its licence check, as the host opens it from the menu. */
class WaterFundEditPluginTest {

    private long orgId;
    private long officeId;

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        orgId = save(row("bos_org", "number", "WF01", "name", "水利测试公司"));
        officeId = save(row("bastax_taxorgan", "number", "TO01", "name", "第一税务所", "enable", "1"));
        save(row("tpo_zspm", "id", 89L, "number", "0089", "name", "地方水利建设基金"));
        taxMain(orgId, "WF01", officeId, "season", "0.015");
        RequestContext.get().setOrgId(orgId);
    }

    private void taxMain(long org, String number, long office, String taxperiod, String rate) {
        DynamicObject main = row("tctb_tax_main", "taxorg", org, "number", number, "taxoffice", office);
        DynamicObject category = main.getDynamicObjectCollection("categoryentryentity").addNew();
        category.set("taxtype", "qtsf");
        category.set("enable", "1");
        DynamicObject card = main.getDynamicObjectCollection("qtsfentity").addNew();
        card.set("collectrate", 89L);
        card.set("taxperiod", taxperiod);
        card.set("amountrate", new BigDecimal(rate));
        card.set("effectivestart", date(LocalDate.of(2020, 1, 1)));
        save(main);
    }

    private static FormView open() {
        return FormView.open("totf_water_fund", "totf_water_fund", new BillShowParameter(), WaterFundEditPlugin.class);
    }

    @Test
    void newBillTakesTheCardDefaultsButItsSaveIsRefusedWithoutALicence() {
        FormView view = open();
        IDataModel model = view.getModel();

        LocalDate today = LocalDate.now();
        LocalDate quarter = LocalDate.of(today.getYear(), (today.getMonthValue() - 1) / 3 * 3 + 1, 1).minusMonths(3);
        assertEquals(orgId, ((DynamicObject) model.getValue("org")).getLong("id"));
        assertEquals(officeId, ((DynamicObject) model.getValue("taxoffice")).getLong("id"));
        assertEquals(89L, ((DynamicObject) model.getValue("zspm")).getLong("id"));
        assertEquals("season", model.getValue("payperiod"));
        assertEquals(quarter, day((Date) model.getValue("startdate")));
        assertEquals(quarter.plusMonths(3).minusDays(1), day((Date) model.getValue("enddate")));
        assertEquals(0, new BigDecimal("0.015").compareTo((BigDecimal) model.getValue("rate")));
        assertEquals("hand", model.getValue("sourcedata"));
        assertEquals("1", model.getValue("declaration"));
        assertFalse(view.isVisible("labelap"));
        assertTrue(view.getMessages("error").stream().anyMatch(m -> m.contains("许可尚未激活")));

        model.setValue("taxableitem", new BigDecimal("12345.67"));
        assertEquals(new BigDecimal("185.19"), model.getValue("amount"));
        assertEquals(0, new BigDecimal("185.19").compareTo((BigDecimal) model.getValue("bqybtse")));

        assertFalse(view.invokeOperation("save").isSuccess());
        assertTrue(MemoryStore.rows("totf_water_fund").isEmpty());
    }

    @Test
    void changingOrgTaxOfficeOrItemTakesTheDefaultsAgain() {
        long otherOrg = save(row("bos_org", "number", "WF02", "name", "水利二公司"));
        long otherOffice = save(row("bastax_taxorgan", "number", "TO02", "name", "第二税务所", "enable", "1"));
        taxMain(otherOrg, "WF02", otherOffice, "month", "0.02");
        IDataModel model = open().getModel();
        LocalDate lastMonth = LocalDate.now().withDayOfMonth(1).minusMonths(1);

        model.setValue("org", otherOrg);
        assertEquals("month", model.getValue("payperiod"));
        assertEquals(lastMonth, day((Date) model.getValue("startdate")));
        assertEquals(lastMonth.plusMonths(1).minusDays(1), day((Date) model.getValue("enddate")));
        assertEquals(0, new BigDecimal("0.02").compareTo((BigDecimal) model.getValue("rate")));

        model.setValue("startdate", date(LocalDate.of(2024, 2, 10)));
        assertEquals(LocalDate.of(2024, 2, 1), day((Date) model.getValue("startdate")));
        model.setValue("taxoffice", otherOffice);
        assertEquals(lastMonth, day((Date) model.getValue("startdate")));

        model.setValue("startdate", date(LocalDate.of(2024, 2, 10)));
        model.setValue("zspm", null);
        model.setValue("zspm", 89L);
        assertEquals(lastMonth, day((Date) model.getValue("startdate")));
    }

    @Test
    void anEditedDateSnapsToThePaymentTermOfTheCard() {
        FormView view = open();
        IDataModel model = view.getModel();

        model.setValue("startdate", date(LocalDate.of(2024, 5, 15)));
        assertEquals(LocalDate.of(2024, 4, 1), day((Date) model.getValue("startdate")));
        assertEquals(LocalDate.of(2024, 6, 30), day((Date) model.getValue("enddate")));
        model.setValue("enddate", date(LocalDate.of(2024, 8, 20)));
        assertEquals(LocalDate.of(2024, 7, 1), day((Date) model.getValue("startdate")));
        assertEquals(LocalDate.of(2024, 9, 30), day((Date) model.getValue("enddate")));
        assertEquals("season", model.getValue("payperiod"));

        model.setValue("startdate", date(LocalDate.of(2019, 5, 15)));
        assertEquals(null, model.getValue("payperiod"));
        assertTrue(view.getMessages("error").contains("当前税期不存在有效的“地方水利建设基金”征收品目，请前往“基础设置”进行维护。"));
    }

    @Test
    void saveIsRefusedForALedgerOverlappingAStoredOne() {
        LocalDate quarter = LocalDate.now().withDayOfMonth(1).minusMonths(3);
        quarter = quarter.withMonth((quarter.getMonthValue() - 1) / 3 * 3 + 1);
        save(row("totf_water_fund", "billno", "SLJJ-0001", "org", orgId, "taxoffice", officeId, "zspm", 89L,
                "startdate", date(quarter), "enddate", date(quarter.plusMonths(3).minusDays(1))));
        FormView view = open();

        assertFalse(view.invokeOperation("save").isSuccess());
        assertTrue(view.getMessages("error").contains("税务组织当前税款所属期已存在期间相交的数据 “SLJJ-0001”，请修改。"));
        assertEquals(1, MemoryStore.rows("totf_water_fund").size());
    }

    private static DynamicObject row(String entity, Object... fields) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fields.length; i += 2) {
            row.set((String) fields[i], fields[i + 1]);
        }
        return row;
    }

    private static long save(DynamicObject row) {
        SaveServiceHelper.save(new DynamicObject[]{row});
        return (Long) row.getPkValue();
    }

    private static Date date(LocalDate day) {
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private static LocalDate day(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
