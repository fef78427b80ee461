/*
 * Opens the other-income and the refuse-fee ledger bills as new bills. The store holds one org,
 * one tax office and a tax main record with two monthly item cards. The tests check the defaults
 * each bill takes from those cards and the rules its save applies: the payment-term rule and the
 * overlap with a stored ledger. Each new bill reports an unactivated licence, yet the tests go on
 * to read its defaults and run its save checks.
 */
package kd.taxc.totf.formplugin.account;

import static kd.taxc.totf.TestData.bill;
import static kd.taxc.totf.TestData.card;
import static kd.taxc.totf.TestData.date;
import static kd.taxc.totf.TestData.id;
import static kd.taxc.totf.TestData.monthEnd;
import static kd.taxc.totf.TestData.monthStart;
import static kd.taxc.totf.TestData.office;
import static kd.taxc.totf.TestData.save;
import static kd.taxc.totf.TestData.taxMain;
import static kd.taxc.totf.TestData.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.taxc.bdtaxr.common.constant.ZspmConstant;

/** The other-income and the refuse-fee ledger bills, opened new behind their licence check. */
class OtherIncomeAndRefuseFeeBillTest {

    private long org;
    private long office;
    /**
     * The refuse-fee sub-item that the refuse-fee card names and the new refuse-fee bill copies
     * into zszm.
     */
    private long subItem;

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        org = id(save("bos_org", "number", "QT01", "name", "其他收入测试公司"));
        office = office("TO01");
        subItem = id(save("tpo_tysbsf_bizdef_entry", "projectname", "生活垃圾处理费"));
        // Each card array reads item, payment term, start date and rate, then extra field pairs;
        // the refuse-fee card carries its sub-item as collectitem.
        taxMain(org, office, new Object[]{ZspmConstant.ID_GHJH_ZPSM, "month", "2020-01-01", "0.02"},
                new Object[]{ZspmConstant.ID_CZLJCLF_ZPSM, "month", "2020-01-01", "0", "collectitem", subItem});
        RequestContext.get().setOrgId(org);
    }

    @Test
    void otherIncomeBillProposesThePeriodAfterTheLastLedgerAndOffersOnlyTheCardItems() {
        // A stored January 2024 ledger for the same org and item, so the new bill proposes the
        // month after it: February, ending on the 29th since 2024 is a leap year.
        save("totf_otherincome_account", "billno", "QTSR-0001", "org", org, "taxoffice", office, "zspm", ZspmConstant.ID_GHJH_ZPSM,
                "startdate", date("2024-01-01"), "enddate", date("2024-01-31"));
        FormView view = bill("totf_otherincome_account");
        IDataModel model = view.getModel();

        assertEquals(office, ((DynamicObject) model.getValue("taxoffice")).getLong("id"));
        assertEquals(ZspmConstant.ID_GHJH_ZPSM, ((DynamicObject) model.getValue("zspm")).getLong("id"));
        assertEquals("month", model.getValue("payperiod"));
        assertEquals("2024-02-01", text(model.getValue("startdate")));
        assertEquals("2024-02-29", text(model.getValue("enddate")));
        assertEquals("hand", model.getValue("sourcedata"));
        // The licence message is an error, yet the defaults above are still filled.
        assertTrue(view.getMessages("error").stream().anyMatch(m -> m.contains("许可尚未激活")));

        BasedataEdit items = view.getControl("zspm");
        // Of the two card items the picker offers only this one, not the refuse-fee item.
        assertEquals(List.of(ZspmConstant.ID_GHJH_ZPSM), items.showF7().stream().map(r -> r.getLong("id")).collect(Collectors.toList()));

        // Without an org the picker opens nothing and asks for a tax org first.
        model.setValue("org", null);
        assertNull(items.showF7());
        assertTrue(view.getMessages("error").contains("请先选择税务组织。"));
    }

    @Test
    void otherIncomeBillOfTwoMonthsOnAQuarterlyItemIsRefused() {
        // Adds a quarterly card to the stored tax main and saves it.
        DynamicObject main = MemoryStore.rows("tctb_tax_main").get(0);
        card(main, ZspmConstant.ID_GHCBJ_ZPSM, "season", "2020-01-01", "0.02");
        save(main);
        FormView view = bill("totf_otherincome_account");
        view.getModel().setValue("zspm", ZspmConstant.ID_GHCBJ_ZPSM);
        // January to February is two months, neither a month nor a quarter, so save is refused
        // with the payment-term message naming the item.
        view.getModel().setValue("startdate", date("2024-01-01"));
        view.getModel().setValue("enddate", date("2024-02-29"));

        assertFalse(view.invokeOperation("save").isSuccess());
        assertTrue(view.getMessages("error").contains("征收品目“工会筹备金”的纳税期限为“季”，台账周期应为月度或者季度。"));
    }

    @Test
    void refuseFeeBillTakesTheSubItemOfItsCardAndItsSaveIsRefusedForAnOverlap() {
        FormView view = bill("totf_jsxzsyxsf_account");
        IDataModel model = view.getModel();

        // The refuse-fee bill takes item and sub-item from the card and a one-month period from
        // the monthStart(1) and monthEnd(1) helpers.
        assertEquals(ZspmConstant.ID_CZLJCLF_ZPSM, ((DynamicObject) model.getValue("zspm")).getLong("id"));
        assertEquals(subItem, ((DynamicObject) model.getValue("zszm")).getLong("id"));
        assertEquals("month", model.getValue("payperiod"));
        assertEquals(monthStart(1), text(model.getValue("startdate")));
        assertEquals(monthEnd(1), text(model.getValue("enddate")));

        // A stored ledger over the same period, item and sub-item makes the save fail with an
        // overlap error naming LJ-0001; the store keeps only that row.
        save("totf_jsxzsyxsf_account", "billno", "LJ-0001", "org", org, "taxoffice", office, "zspm", ZspmConstant.ID_CZLJCLF_ZPSM,
                "zszm", subItem, "startdate", date(monthStart(1)), "enddate", date(monthEnd(1)));
        assertFalse(view.invokeOperation("save").isSuccess());
        assertTrue(view.getMessages("error").contains("税务组织当前税款所属期已存在期间相交的数据 “LJ-0001”，请修改。"));
        assertEquals(1, MemoryStore.rows("totf_jsxzsyxsf_account").size());
    }
}
