/*
 * Checks each disability employment fund record on save, then works out its amounts inside the
 * save transaction. The validator checks the tax org, the optional tax office and the levy item.
 * Next it looks up the org's other-tax-fee entries and checks that the period lies inside an
 * entry's validity window and fits its payment term. Last it checks for overlap with stored
 * records for the same org, office and item. It also writes payperiod onto the bill.
 * beginOperationTransaction then reads the staff counts, salary and ratio from each bill and
 * writes back the average salary, payable amount, deduction option and amount, and the balance
 * due.
 */
package kd.taxc.totf.opplugin.account;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.ZspmConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.totf.business.account.AccountServiceHelper;

public class EmploymentFundSaveOpPlugin extends AbstractOperationServicePlugIn {

    /**
     * Deduction option ids written into taxdeduction_id. JM_ID1 goes with the disabled-share bands
     * (50% or 90% off) and JM_ID2 with 30 or fewer staff (the full amount off).
     */
    private static final Long JM_ID1 = 1660876890359052288L;
    private static final Long JM_ID2 = 1660876893370563584L;



    @Override   
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Checks run in a fixed order and stop at the first failure for each record. Later checks
        // rely on org, zspmId and the dates already being accepted.
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject bill = dataEntity.getDataEntity();
                    DynamicObject org = bill.getDynamicObject("org");
                    // orgExist requires a tctb_tax_main row whose number matches the org's number.
                    // It is combined with the tax-main status and the permission result in the
                    // check below.
                    boolean orgExist = QueryServiceHelper.exists("tctb_tax_main", new QFilter[]{new QFilter("number", "=", org.get("number"))});
                    // The permission is checked for the current user against this org's id, for
                    // the totf_employment_fund entity in the totf app.
                    Boolean permission = PermissionUtils.getPermByUserIdOrg(org.getLong("id"), RequestContext.get().getCurrUserId(), "totf", "totf_employment_fund", "47150e89000000ac");
                    // 是否是税务组织 是否有权限 是否在基础资料中存在
                    if(!TaxcMainDataServiceHelper.isTaxcMainByOrgNum(org.getString("number")).isSuccess() || !permission || !orgExist){
                        addErrorMessage(dataEntity, ResManager.loadKDString("税务组织不符合要求，请检查税务组织是否存在、或是否有权限、或是否已审核、或是否已启用", "EmploymentFundSaveOpPlugin_0", "taxc-totf", new Object[0]));
                        continue;
                    }

                    // 是否录入了不是税务基础服务-税务机关资料里的税务机关
                    DynamicObject taxoffice = bill.getDynamicObject("taxoffice");
                    // A tax office is optional. It is checked against bastax_taxorgan only when
                    // one is entered.
                    if(taxoffice!=null){
                        boolean taxofficeExist = QueryServiceHelper.exists("bastax_taxorgan", new QFilter[]{new QFilter("number", "=", taxoffice.get("number"))});
                        if(!taxofficeExist) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("税务机关不存在于税务基础服务-税务机关资料里，请检查录入的税务机关编码。", "EmploymentFundSaveOpPlugin_1", "taxc-totf", new Object[0]));
                            continue;
                        }
                    }

                    // 校验所属期起止
                    Date startdate = (Date) bill.get("startdate");
                    Date enddate = (Date) bill.get("enddate");

                    // 是否是残疾人就业保障金
                    DynamicObject zspm = bill.getDynamicObject("zspm");
                    // The id is compared as a string, because the other-tax-fee rows below are
                    // matched through collectrate.id read as a string.
                    String zspmId = zspm != null ? zspm.getString("id") : "0";
                    if (!String.valueOf(ZspmConstant.ID_CJRJYBZJ_ZPSM).equals(zspmId)) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("征收品目不是残疾人就业保障金的征收品目", "EmploymentFundSaveOpPlugin_2", "taxc-totf", new Object[0]));
                        continue;
                    }

                    // Only the first tax-main row returned is used. If the query fails or returns
                    // no rows, every check below is skipped for this record and it passes.
                    TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainQtsfByOrgId(Collections.singletonList(org.getLong("id")));
                    if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
                        DynamicObject taxMain = result.getData().get(0);
                        DynamicObjectCollection qtsfentity = taxMain.getDynamicObjectCollection("qtsfentity");
                        // 其他税费是否有残疾人就业
                        List<DynamicObject> zspmCollect = qtsfentity.stream().filter(s -> zspmId.equals(s.getString("collectrate.id"))).collect(Collectors.toList());
                        if (CollectionUtils.isEmpty(zspmCollect)) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("“残疾人就业保障金”不存在于“其他税费”卡片，请进入该税务组织的“其他税费”卡片进行维护。", "EmploymentFundSaveOpPlugin_3", "taxc-totf", new Object[0]));
                            continue;
                        }

                        // 【税（费）款所属期起】、【税（费）款所属期止】必须被包含在其他税费卡片该征收品目的【有效期起】、【有效期止】范围内

                        // 其他税费中对应的征收品目的有效期起、有效期止
                        List<DynamicObject> dateCollect = new ArrayList<>();
                        // 起止日期为空时跳过期间校验
                        if(startdate != null && enddate != null ){
                            // An entry fits when effectivestart is on or before startdate, and
                            // either it has no effectiveend or enddate is on or before it. An
                            // entry with no end date therefore covers every later period.
                            dateCollect = qtsfentity.stream().filter(s -> zspmId.equals(s.getString("collectrate.id")))
                                    .filter(s -> startdate.compareTo(s.getDate("effectivestart"))>=0)
                                    .filter(s -> s.getDate("effectiveend") == null || enddate.compareTo(s.getDate("effectiveend"))<=0).collect(Collectors.toList());
                            if (CollectionUtils.isEmpty(dateCollect)) {
                                addErrorMessage(dataEntity, ResManager.loadKDString("【税（费）款所属期起】【税（费）款所属期止】的范围不符合要求，此范围必须被包含与其他税费卡片该征收品目的有效期起止范围内", "EmploymentFundSaveOpPlugin_4", "taxc-totf", new Object[0]));
                                continue;
                            }

                            // 残疾人就业保障金的缴纳期限
                            String taxperiod = dateCollect.get(0).getString("taxperiod");

                            // 所属期间必须满足缴纳期限；非按次缴纳时也允许按月
                            boolean check = "count".equals(taxperiod)
                                    ? DateUtils.validDateRange(taxperiod, startdate, enddate)
                                    : DateUtils.validDateRange(taxperiod, startdate, enddate) || DateUtils.validDateRange("month", startdate, enddate);
                            // The payment term comes from the first entry that fits, and the same
                            // entry supplies payperiod below. Any other fitting entries are
                            // ignored.
                            if(!check){
                                addErrorMessage(dataEntity, ResManager.loadKDString("税（费）款所属期起止范围不符合缴纳期限，请检查其他税费卡片该组织残疾人就业保障金的缴纳期限", "EmploymentFundSaveOpPlugin_5", "taxc-totf", new Object[0]));
                                continue;
                            }
                            // 自动赋上值
                            bill.set("payperiod", dateCollect.get(0).getString("taxperiod"));


                            Long orgId = org.getLong("id");
                            // When no tax office is entered, 0L is passed as the office id, the
                            // same value for every record without an office.
                            Long taxofficeId = taxoffice!=null?taxoffice.getLong("id"):0L;
                            // Long.parseLong cannot fail here, because zspmId has just matched the
                            // constant's text.
                            DynamicObjectCollection collection = AccountServiceHelper.queryEmploymentFund(orgId, taxofficeId, Long.parseLong(zspmId));
                            if(!CollectionUtils.isEmpty(collection)){
                                // A stored record clashes only if both its dates are set and it is
                                // not this bill's own stored copy. It must also be a record for
                                // which DateUtils.checkTimeRepeat returns false against the bill's
                                // period.
                                List<DynamicObject>  existCollection = collection.stream()
                                        .filter(a -> a.getDate("startdate")!= null && a.getDate("enddate")!= null)
                                        .filter(a -> filterDate(a,bill,startdate,enddate))
                                        .filter(a -> !DateUtils.checkTimeRepeat(a.getDate("startdate"),a.getDate("enddate"),startdate,enddate))
                                        .collect(Collectors.toList());
                                if(existCollection.size()>0){
                                    addErrorMessage(dataEntity, ResManager.loadKDString("“税务组织” “征收品目” “税务机关” 的组合值相同时，税（费）款所属期起止的日期不能有交集，请修改。", "EmploymentFundSaveOpPlugin_6", "taxc-totf", new Object[0]));
                                    continue;
                                }
                            }

                        }
                    }


                }
            }


            // For a new record (id 0) every stored record takes part in the overlap check. On
            // edit, the record's own stored copy (same id) is left out, so it does not clash with
            // itself.
            private boolean filterDate(DynamicObject existObject, DynamicObject bill, Date startdate, Date enddate) {
                if(bill == null || bill.getLong("id") == 0){
                    // 新增时不过滤
                    return true;
                }
                // 修改时排除库里的本条记录
                return existObject.getLong("id") != bill.getLong("id");
            }

        });
    }


    // 保存前计算员工平均工资、本期应缴税额（费）、对应优惠减免的抵减额和本期应补（退）税额（费）
    // 本期应缴税额（费）小于0的时候，按0处理
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject bill : dataEntities) {
            // These counts, salary and ratio are used without null checks.
            BigDecimal staffnumber = bill.getBigDecimal("staffnumbernew");
            BigDecimal disablednumber = bill.getBigDecimal("disablednumbernew");
            BigDecimal salary = (BigDecimal) bill.get("salary");
            BigDecimal ratio = (BigDecimal) bill.get("ratio");
            BigDecimal averagesalary = (BigDecimal) bill.get("averagesalary");


            // With zero staff, the average salary already on the bill is kept. Example: salary
            // 100000 and 40 staff give 2500.00, with two places rounded half up.
            if (staffnumber.compareTo(BigDecimal.ZERO) > 0) {
                averagesalary = salary.divide(staffnumber, 2, BigDecimal.ROUND_HALF_UP);
                bill.set("averagesalary",averagesalary);
            }

            // Payable = (staff × ratio − disabled) × average salary. Example: 40 staff, ratio
            // 0.015, 0 disabled and average 2500 give 0.6 × 2500 = 1500. With 1 disabled it gives
            // (0.6 − 1) × 2500 = −1000, which is then clamped to 0.
            BigDecimal bqynse = (staffnumber.multiply(ratio).subtract(disablednumber)).multiply(averagesalary);
            if (bqynse.compareTo(BigDecimal.ZERO) < 0) {
                bqynse = BigDecimal.ZERO;
            }
            bill.set("bqynse", bqynse);


            // 当员工人数<=30时，使用减免选项2
            if (staffnumber.compareTo(new BigDecimal(30)) <= 0) {
                bill.set("taxdeduction_id", JM_ID2);
            } else if (disablednumber.compareTo(BigDecimal.ZERO)>0) {
                // && binds tighter than ||, so this reads (staff > 30 and 0.01 ≤ share < ratio) or
                // share < 0.01. The share is cut, not rounded, to ten places, so the bands compare
                // the true share: 1/100 = 0.01 lands in the 50% band, while 1/200 = 0.005 lands in
                // the 90% band. With no disabled staff and more than 30 staff, no deduction is chosen.
                if (staffnumber.compareTo(new BigDecimal("30")) > 0 && disablednumber.divide(staffnumber, 10, BigDecimal.ROUND_DOWN).compareTo(new BigDecimal("0.01")) >= 0 && disablednumber.divide(staffnumber, 10, BigDecimal.ROUND_DOWN).compareTo(ratio) < 0 ||
                        disablednumber.divide(staffnumber, 10, BigDecimal.ROUND_DOWN).compareTo(new BigDecimal("0.01")) < 0) {
                    // 选项1
                    bill.set("taxdeduction_id", JM_ID1);
                } else {
                    // Reached when there are more than 30 staff and the disabled share is at least
                    // 0.01 and at least ratio. No deduction applies.
                    bill.set("taxdeduction_id",0L);
                }
            }else {
                bill.set("taxdeduction_id",0L);
            }

            // deductionamount starts at 0 and is only written for JM_ID1 and JM_ID2, so with 0L no
            // earlier deduction is kept.
            bill.set("deductionamount", BigDecimal.ZERO);
            // The option is read back from the bill, so the amount below follows what the three
            // branches above chose.
            Long taxdeduction = (Long) bill.get("taxdeduction_id");
            if (taxdeduction != null) {
                if(taxdeduction.equals(JM_ID1)){
                    // Division is safe here, because JM_ID1 is only set when there are more than
                    // 30 staff. Example: 100 staff, 1 disabled and ratio 0.015 give a share of
                    // 0.01, so 50% is taken off.
                    if (disablednumber.divide(staffnumber, 10, BigDecimal.ROUND_DOWN).compareTo(new BigDecimal("0.01")) >= 0 && disablednumber.divide(staffnumber, 10, BigDecimal.ROUND_DOWN).compareTo(ratio) < 0) {
                        // 抵减额 50%
                        bill.set("deductionamount", bqynse.multiply(new BigDecimal("0.5")));
                    } else if (disablednumber.divide(staffnumber, 10, BigDecimal.ROUND_DOWN).compareTo(new BigDecimal("0.01")) < 0) {
                        // 抵减额 90%
                        bill.set("deductionamount", bqynse.multiply(new BigDecimal("0.9")));
                    }
                }else {
                    // JM_ID2 is only set for 30 or fewer staff, so the whole payable amount is
                    // taken off and the balance is just minus bqyjse.
                    if (staffnumber.compareTo(new BigDecimal(30)) <= 0 && taxdeduction.equals(JM_ID2)) {
                        bill.set("deductionamount", bqynse);
                    }
                }
            }

            // Balance = payable − deduction − bqyjse. Unlike payable, it is not clamped, so it can
            // be negative. Example: payable 1250 at 50% gives deduction 625, so the balance is 625
            // − bqyjse.
            bill.set("bqybtse",bqynse.subtract(bill.getBigDecimal("deductionamount")).subtract(bill.getBigDecimal("bqyjse")));
        }
    }

}
