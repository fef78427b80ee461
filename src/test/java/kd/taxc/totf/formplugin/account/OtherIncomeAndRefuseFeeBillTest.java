package kd.taxc.totf.formplugin.account;

import static kd.taxc.totf.formplugin.account.AccountTestData.date;
import static kd.taxc.totf.formplugin.account.AccountTestData.monthEnd;
import static kd.taxc.totf.formplugin.account.AccountTestData.monthStart;
import static kd.taxc.totf.formplugin.account.AccountTestData.save;
import static kd.taxc.totf.formplugin.account.AccountTestData.taxMain;
import static kd.taxc.totf.formplugin.account.AccountTestData.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;

/** The other-income and the refuse-fee ledger bills, opened new behind their licence check. */
class OtherIncomeAndRefuseFeeBillTest {

    private long org;
    private long office;
    private long subItem;

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        org = save("bos_org", "number", "QT01", "name", "其他收入测试公司");
        office = save("bastax_taxorgan", "number", "TO01", "enable", "1");
        save("tpo_zspm", "id", 86L, "number", "0086", "name", "工会经费");
        save("tpo_zspm", "id", 87L, "number", "0087", "name", "工会筹备金");
        save("tpo_zspm", "id", 91L, "number", "0091", "name", "城镇垃圾处理费");
        subItem = save("tpo_tysbsf_bizdef_entry", "projectname", "生活垃圾处理费");
        taxMain(org, "QT01", office, new Object[]{86L, "month", "2020-01-01", "0.02"},
                new Object[]{91L, "month", "2020-01-01", "0", subItem});
        RequestContext.get().setOrgId(org);
    }

    @Test
    void otherIncomeBillProposesThePeriodAfterTheLastLedgerAndOffersOnlyTheCardItems() {
        save("totf_otherincome_account", "billno", "QTSR-0001", "org", org, "taxoffice", office, "zspm", 86L,
                "startdate", date("2024-01-01"), "enddate", date("2024-01-31"));
        FormView view = FormView.open("totf_otherincome_account", "totf_otherincome_account", new BillShowParameter(),
                OtherIncomeEditPlugin.class);
        IDataModel model = view.getModel();

        assertEquals(office, ((DynamicObject) model.getValue("taxoffice")).getLong("id"));
        assertEquals(86L, ((DynamicObject) model.getValue("zspm")).getLong("id"));
        assertEquals("month", model.getValue("payperiod"));
        assertEquals("2024-02-01", text(model.getValue("startdate")));
        assertEquals("2024-02-29", text(model.getValue("enddate")));
        assertEquals("hand", model.getValue("sourcedata"));
        assertTrue(view.getMessages("error").stream().anyMatch(m -> m.contains("许可尚未激活")));

        BasedataEdit items = view.getControl("zspm");
        assertEquals(List.of(86L), items.showF7().stream().map(r -> r.getLong("id")).collect(Collectors.toList()));

        model.setValue("org", null);
        assertNull(items.showF7());
        assertTrue(view.getMessages("error").contains("请先选择税务组织。"));
    }

    @Test
    void refuseFeeBillTakesTheSubItemOfItsCardAndItsSaveIsRefusedForAnOverlap() {
        FormView view = FormView.open("totf_jsxzsyxsf_account", "totf_jsxzsyxsf_account", new BillShowParameter(),
                jsxzsyxsfAccountEditPlugin.class);
        IDataModel model = view.getModel();

        assertEquals(91L, ((DynamicObject) model.getValue("zspm")).getLong("id"));
        assertEquals(subItem, ((DynamicObject) model.getValue("zszm")).getLong("id"));
        assertEquals("month", model.getValue("payperiod"));
        assertEquals(monthStart(1), text(model.getValue("startdate")));
        assertEquals(monthEnd(1), text(model.getValue("enddate")));

        save("totf_jsxzsyxsf_account", "billno", "LJ-0001", "org", org, "taxoffice", office, "zspm", 91L,
                "zszm", subItem, "startdate", date(monthStart(1)), "enddate", date(monthEnd(1)));
        assertFalse(view.invokeOperation("save").isSuccess());
        assertTrue(view.getMessages("error").contains("税务组织当前税款所属期已存在期间相交的数据 “LJ-0001”，请修改。"));
        assertEquals(1, MemoryStore.rows("totf_jsxzsyxsf_account").size());
    }
}
