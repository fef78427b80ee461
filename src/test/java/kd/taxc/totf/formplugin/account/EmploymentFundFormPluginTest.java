/*
 * Opens a new disabled-employment-fund bill for org CB01, whose yearly card sits at office TO01.
 * The test checks the bill's defaults and its licence error. It then sets ratio, bqynse and the
 * staff and disabled counts in different orders, and reads back the deduction code chosen, the
 * deductionamount and the codes the taxdeduction picker offers.
 */
package kd.taxc.totf.formplugin.account;

import static kd.taxc.totf.TestData.assertAmount;
import static kd.taxc.totf.TestData.bill;
import static kd.taxc.totf.TestData.dec;
import static kd.taxc.totf.TestData.id;
import static kd.taxc.totf.TestData.monthEnd;
import static kd.taxc.totf.TestData.monthStart;
import static kd.taxc.totf.TestData.office;
import static kd.taxc.totf.TestData.save;
import static kd.taxc.totf.TestData.taxMain;
import static kd.taxc.totf.TestData.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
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

/** The disabled-employment-fund bill, opened new behind its licence check. */
class EmploymentFundFormPluginTest {

    /**
     * These are the ids of the two deduction codes the tests expect, named as the tests use them.
     */
    private static final long REDUCTION = 1660876890359052288L;
    private static final long EXEMPTION = 1660876893370563584L;

    private long org;
    private long office;
    /**
     * Both are rebuilt in setUp, so each test starts with a new bill.
     */
    private FormView view;
    private IDataModel model;

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        org = id(save("bos_org", "number", "CB01", "name", "残保金测试公司"));
        office = office("TO01");
        taxMain(org, office, new Object[]{ZspmConstant.ID_CJRJYBZJ_ZPSM, "year", "2020-01-01", "0"});
        RequestContext.get().setOrgId(org);
        view = bill("totf_employment_fund");
        model = view.getModel();
    }

    /**
     * Returns 0 when no code is set, so the comparison with the long ids does not meet a null.
     */
    private long deduction() {
        DynamicObject row = (DynamicObject) model.getValue("taxdeduction");
        return row == null ? 0L : row.getLong("id");
    }

    /**
     * Gives the ids of the rows the picker's F7 list offers, in its order.
     */
    private List<Long> offeredDeductions() {
        BasedataEdit picker = view.getControl("taxdeduction");
        return picker.showF7().stream().map(r -> r.getLong("id")).collect(Collectors.toList());
    }

    @Test
    void staffAndDisabledCountsPickTheDeductionCodeAndItsAmount() {
        // The new bill takes its org and office from the card and its dates from month 1, and it
        // shows the licence error without any save.
        assertEquals(org, ((DynamicObject) model.getValue("org")).getLong("id"));
        assertEquals(office, ((DynamicObject) model.getValue("taxoffice")).getLong("id"));
        assertEquals(monthStart(1), text(model.getValue("startdate")));
        assertEquals(monthEnd(1), text(model.getValue("enddate")));
        assertTrue(view.getMessages("error").stream().anyMatch(m -> m.contains("许可尚未激活")));

        // With no staff counts entered, the EXEMPTION code is chosen and the whole 6000 is
        // deducted.
        model.setValue("ratio", dec("0.015"));
        model.setValue("bqynse", dec("6000"));
        assertEquals(EXEMPTION, deduction());
        assertAmount("6000", model.getValue("deductionamount"));

        // One disabled worker among 100 is a share of 0.01, below the 0.015 ratio. That gives
        // REDUCTION with 3000, half of 6000, and the picker then offers only that code.
        model.setValue("disablednumbernew", dec("1"));
        model.setValue("staffnumbernew", dec("100"));
        assertEquals(REDUCTION, deduction());
        assertAmount("3000", model.getValue("deductionamount"));
        assertEquals(List.of(REDUCTION), offeredDeductions());
    }

    @Test
    void disabledStaffEnteredBeforeTheStaffCountOffersNoCode() {
        // Entering the disabled count before any staff count leaves the picker with nothing to
        // offer.
        model.setValue("ratio", dec("0.015"));
        model.setValue("disablednumbernew", dec("1"));

        assertEquals(List.of(), offeredDeductions());
    }

    /** 1 of 60 (0.0166) is below a ratio of 0.02 and 1 of 200 (0.005) below 1%: the share is not rounded. */
    @Test
    void theUnroundedShareChoosesTheCodeAndItsAmount() {
        // 1 of 60 is about 0.0166, still below 0.02, so REDUCTION and half of 6000 follow.
        model.setValue("ratio", dec("0.02"));
        model.setValue("bqynse", dec("6000"));
        model.setValue("disablednumbernew", dec("1"));
        model.setValue("staffnumbernew", dec("60"));
        assertEquals(REDUCTION, deduction());
        assertAmount("3000", model.getValue("deductionamount"));
        assertEquals(List.of(REDUCTION), offeredDeductions());

        // 1 of 200 is 0.005, below 1%, and 1000 gives 900, which is nine tenths of it.
        model.setValue("staffnumbernew", dec("200"));
        model.setValue("bqynse", dec("1000"));
        assertAmount("900", model.getValue("deductionamount"));
    }

    @Test
    void noDisabledStaffAmongMoreThanThirtyGivesNoDeduction() {
        // No disabled staff among 100 leaves no code, a zero amount and an empty picker.
        model.setValue("ratio", dec("0.015"));
        model.setValue("bqynse", dec("6000"));
        model.setValue("staffnumbernew", dec("100"));

        assertNull(model.getValue("taxdeduction"));
        assertAmount("0", model.getValue("deductionamount"));
        assertEquals(List.of(), offeredDeductions());
    }
}
