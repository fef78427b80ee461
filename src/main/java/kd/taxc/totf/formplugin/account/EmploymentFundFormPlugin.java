/*
 * Runs the disability employment security fund form. On new data it clears the organisation if it
 * is not a tax main body and stops there, leaving the dates unset; otherwise it fills the tax
 * office and sets the period dates. When the three headcount fields (staffnumbernew,
 * disablednumbernew, ratio) change, it picks the deduction nature automatically. Opening the
 * deduction picker filters it by the same headcount tests. When the deduction nature or bqynse
 * changes, it derives deductionamount from bqynse, so the fields must be set before the amount is
 * right.
 */
package kd.taxc.totf.formplugin.account;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.license.plugin.common.AbstractLicenseCheckFormPlugin;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.totf.common.utils.WhsyjsfUtils;

/**
 * @Description
 * 残障人就业保障金 表单处理类
 */
public class EmploymentFundFormPlugin extends AbstractLicenseCheckFormPlugin implements BeforeF7SelectListener {

    /**
     * Deduction nature id assigned when the staff count is over 30 and the reduction test passes.
     */
    private static final Long JM_ID1 = 1660876890359052288L;

    /**
     * Deduction nature id assigned when the staff count is 30 or less.
     */
    private static final Long JM_ID2 = 1660876893370563584L;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //监听免税减税性质代码的触发事件
        BasedataEdit taxdeduction = this.getControl("taxdeduction");
        // The plugin is its own picker listener, so beforeF7Select below runs each time the
        // taxdeduction list opens.
        taxdeduction.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        // A failed tax-main check clears org and returns at once, so startdate and enddate keep
        // whatever the model already held.
        if (org != null && !TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong("id")).isSuccess()) {
            getModel().setValue("org", null);
            return;
        } else if (org != null) {
            // Only the first office id returned is used; an unsuccessful or empty result leaves
            // taxoffice as it was.
            TaxResult<List<Long>> result = TaxcMainDataServiceHelper.queryTaxOfficeIdByOrgId(Collections.singletonList(org.getLong("id")));
            if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
                getModel().setValue("taxoffice", result.getData().get(0));
            }
        }
        //默认日期为上个月的开始时间到结束时间
        //默认当前日期
        Date declaredate = new Date();
        //获取当月第一天
        Date date = DateUtils.getFirstDateOfMonth(declaredate);
        // The range comes from WhsyjsfUtils.getStartAndEndDate, given the first day of the current
        // month and the "month" period type.
        Map<String, Date> map = WhsyjsfUtils.getStartAndEndDate(date, "month");
        getModel().setValue("startdate", map.get("startdate"));
        getModel().setValue("enddate", map.get("enddate"));

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Other picker fields pass through without a filter.
        String name = evt.getProperty().getName();
        if ("taxdeduction".equals(name)) {
            BigDecimal staffnumber = (BigDecimal) getModel().getValue("staffnumbernew");
            BigDecimal disablednumber = (BigDecimal) getModel().getValue("disablednumbernew");
            BigDecimal ratio = (BigDecimal) getModel().getValue("ratio");
            //免征：在职职工人数不超过30人且大于0
            if (staffnumber.compareTo(BigDecimal.valueOf(30)) <= 0 && staffnumber.compareTo(BigDecimal.ZERO) > 0) {
                //按减免性质代码过滤
                ListShowParameter formShowParameter = ((ListShowParameter) evt.getFormShowParameter());
                // For 1 to 30 staff, only the exemption code 35049901 is offered, matching the
                // full-amount case in propertyChanged.
                formShowParameter.getListFilterParameter().setFilter(new QFilter("number","=" , "35049901"));
            }
            //减税：（在职职工人数大于30人）且（在职残障人士人数/在职职工人数≥1%）且（在职残障人士人数/在职职工人数＜安排残障就业比例）
            //  或 （在职残障人士人数/在职职工人数＜1%）
            else {
                // 在职残障人士人数>0
                if (disablednumber.compareTo(BigDecimal.ZERO) > 0) {
                    // More than 30 staff is required before either share test, so a staff count of
                    // zero divides nothing. Each share is cut, not rounded, to 10 decimals, as the
                    // save operation does. For example, 2/120 = 0.0166 stays below a ratio of 0.02,
                    // and 1/150 = 0.0066 stays below 1%.
                    if ((staffnumber.compareTo(new BigDecimal("30")) > 0)
                            && ((disablednumber.divide(staffnumber, 10, RoundingMode.DOWN).compareTo(new BigDecimal("0.01")) >= 0)
                            && (disablednumber.divide(staffnumber, 10, RoundingMode.DOWN).compareTo(ratio) < 0)
                            || (disablednumber.divide(staffnumber, 10, RoundingMode.DOWN).compareTo(new BigDecimal("0.01")) < 0))) {
                        ListShowParameter formShowParameter = ((ListShowParameter) evt.getFormShowParameter());
                        // The reduction code 35013601 is the one propertyChanged turns into a 50%
                        // or 90% amount.
                        formShowParameter.getListFilterParameter().setFilter(new QFilter("number","=" , "35013601"));
                    }
                    // 无减免
                    else {
                        ListShowParameter formShowParameter = ((ListShowParameter) evt.getFormShowParameter());
                        formShowParameter.getListFilterParameter().setFilter(new QFilter("number","=" , ""));
                    }
                }
                // 在职残障人士人数≤0，无可选减免
                else {
                    ListShowParameter formShowParameter = ((ListShowParameter) evt.getFormShowParameter());
                    formShowParameter.getListFilterParameter().setFilter(new QFilter("number","=" , ""));
                }
            }
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // All four values are read on every property change, before the field name is checked.
        String name = e.getProperty().getName();
        BigDecimal staffnumber = (BigDecimal) getModel().getValue("staffnumbernew");
        BigDecimal disablednumber = (BigDecimal) getModel().getValue("disablednumbernew");
        BigDecimal ratio = (BigDecimal) getModel().getValue("ratio");
        BigDecimal bqynse = (BigDecimal) getModel().getValue("bqynse");
        if ("staffnumbernew".equals(name) || "disablednumbernew".equals(name) || "ratio".equals(name)) {
            //判断在职职工人数与残障人士人数
            //在职职工人数不超过30人，免征
            if (staffnumber.compareTo(new BigDecimal(30)) <= 0) {
                // Any staff count of 30 or less, zero included, gets JM_ID2 whatever the disabled
                // count or ratio is.
                getModel().setValue("taxdeduction", JM_ID2);
            }
            //在职职工人数超过30人
            else {
                //在职残障人士人数>0
                if (disablednumber.compareTo(BigDecimal.ZERO) > 0) {
                    // This uses the same test as the picker and the amount step below, each share
                    // cut to 10 decimals. For example, 2/120 gives 0.0166 against ratio and
                    // against 1%.
                    if ((staffnumber.compareTo(new BigDecimal("30")) > 0)
                            && (disablednumber.divide(staffnumber, 10, RoundingMode.DOWN).compareTo(new BigDecimal("0.01")) >= 0)
                            && (disablednumber.divide(staffnumber, 10, RoundingMode.DOWN).compareTo(ratio) < 0)
                            || (disablednumber.divide(staffnumber, 10, RoundingMode.DOWN).compareTo(new BigDecimal("0.01")) < 0)) {
                        //减征
                        getModel().setValue("taxdeduction", JM_ID1);
                    }
                    // 无减免
                    else {
                        // A share at or above both 1% and ratio means no reduction, so the nature
                        // is cleared.
                        getModel().setValue("taxdeduction", null);
                    }
                }
                // 在职残障人士人数≤0，无减免
                else {
                    getModel().setValue("taxdeduction", null);
                }
            }
        }
        // This second block is independent of the first and runs only when the deduction nature
        // itself or the payable amount bqynse changes.
        if ("taxdeduction".equals(name) || "bqynse".equals(name)) {
            DynamicObject taxdeduction = (DynamicObject) getModel().getValue("taxdeduction");
            //免税减税性质代码为空时 分配金额置为0
            if (taxdeduction != null) {
                // For code 35013601 the rate depends on the share band: with bqynse 10000, 2/120 =
                // 0.0166 against ratio 0.02 gives 5000, and 1/150 = 0.0066 gives 9000. A share at
                // or above both thresholds leaves deductionamount unchanged.
                if (taxdeduction.getString("number").equals("35013601")) {
                    if ((disablednumber.divide(staffnumber, 10, RoundingMode.DOWN).compareTo(new BigDecimal("0.01")) >= 0)
                            && (disablednumber.divide(staffnumber, 10, RoundingMode.DOWN).compareTo(ratio) < 0)) {
                        getModel().setValue("deductionamount", bqynse.multiply(new BigDecimal("0.5")));
                    } else if (disablednumber.divide(staffnumber, 10, RoundingMode.DOWN).compareTo(new BigDecimal("0.01")) < 0) {
                        getModel().setValue("deductionamount", bqynse.multiply(new BigDecimal("0.9")));
                    }
                }
                //免征
                else if (staffnumber.compareTo(new BigDecimal(30)) <= 0 && taxdeduction.getString("number").equals("35049901")) {
                    getModel().setValue("deductionamount", bqynse);
                }
            } else {
                // With no deduction nature chosen, the deduction amount is reset to zero.
                getModel().setValue("deductionamount", BigDecimal.ZERO);
            }
        }
    }
}
