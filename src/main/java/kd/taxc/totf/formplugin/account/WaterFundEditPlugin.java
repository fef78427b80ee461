/*
 * Edits one water fund ledger record on top of CommonAccountEditPlugin, whose hooks it overrides
 * to fix the levy item list, the deduction filter and two check flags. For a new record,
 * setDefaultProperty fills in the pay period, the previous period's dates and the fee rate from
 * the org's card row for the levy item. propertyChanged chains recalculations: new dates fetch a
 * new rate, and the rate and taxable item give the amount. The amount and the deduction choice
 * give the deduction amount, and every change refreshes the amount still to pay or refund.
 * afterBindData shows or locks fields by record source and linked declaration status. The
 * lookdetail operation opens a detail form and refreshes this record when that form closes.
 */
package kd.taxc.totf.formplugin.account;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.login.utils.DateUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.taxc.bdtaxr.common.constant.ZspmConstant;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.totf.business.account.OtherIncomeService;
import kd.taxc.totf.business.sjjt.DraftService;
import kd.taxc.totf.common.enums.TaxTypeEnum;

public class WaterFundEditPlugin extends CommonAccountEditPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e){
        super.afterCreateNewData(e);
        setDefaultProperty();

        // A missing org or levy item is mapped to 0, so the test below also covers null.
        Long orgId = Optional.ofNullable((DynamicObject) getModel().getValue("org")).map(s->s.getLong("id")).orElseGet(()->0L);
        Long zspmId = Optional.ofNullable((DynamicObject) getModel().getValue("zspm")).map(s->s.getLong("id")).orElseGet(()->0L);
        if (orgId==0L||zspmId==0L){
            return;
        }
        // The declaration flag is set to "1" only when both an org and a levy item are present.
        getModel().setValue("declaration", "1");
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        OperationStatus status = getView().getFormShowParameter().getStatus();
        // A new record hides the label for the amount to pay or refund.
        if (OperationStatus.ADDNEW.equals(status)){
            //新增界面隐藏应补退税额
            getView().setVisible(false, "labelap");
        } else {
            DynamicObject dataEntity = getModel().getDataEntity();
            DynamicObject sbbid = dataEntity.getDynamicObject("sbbid");

            String sourcedata = dataEntity.getString("sourcedata");
            boolean auto = !"hand".equals(sourcedata) && !"import".equals(sourcedata);
            //自动生成台账显示应补退税额
            getView().setVisible(auto, "labelap");
            // With no linked declaration, or one in billstatus "A", the taxable item is editable
            // only for hand-entered or imported records. Any other declaration status locks both
            // the taxable item and the deduction.
            if (sbbid == null || "A".equals(sbbid.getString("billstatus"))) {
                getView().setEnable(!auto, "taxableitem");
            } else {
                //关联申报表状态不为A时不可编辑
                getView().setEnable(Boolean.FALSE,"taxableitem");
                getView().setEnable(Boolean.FALSE,"taxdeduction");
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if ("taxableitem".equals(name)||"rate".equals(name)){
            BigDecimal rate = Optional.ofNullable((BigDecimal)getModel().getValue("rate")).orElseGet(()->BigDecimal.ZERO);
            BigDecimal taxableitem = Optional.ofNullable((BigDecimal)getModel().getValue("taxableitem")).orElseGet(()->BigDecimal.ZERO);
            // Amount is rate times taxable item, rounded half up to 2 places, again whenever either
            // changes. For example, 0.015 × 12345.67 = 185.18505, which gives 185.19. A null value
            // counts as zero.
            getModel().setValue("amount", rate.multiply(taxableitem).setScale(2, BigDecimal.ROUND_HALF_UP));
        }else if ("amount".equals(name)||"taxdeduction".equals(name)){
            String deductiontype = Optional.ofNullable((DynamicObject) getModel().getValue("taxdeduction")).map(s->s.getString("deductiontype")).orElseGet(()->"");
            String number = Optional.ofNullable((DynamicObject) getModel().getValue("taxdeduction")).map(s->s.getString("number")).orElseGet(()->"");
            // Deduction type "1" deducts the whole amount. The two listed deduction numbers deduct
            // 10%, so an amount of 185.19 gives 18.519, rounded to 18.52. Any other deduction, or
            // none, deducts zero.
            if ("1".equals(deductiontype)){
                getModel().setValue("deductionamount",getModel().getValue("amount"));
            }else if (Arrays.asList("6499042402","3499032401").contains(number)){
                BigDecimal amount = Optional.ofNullable((BigDecimal) getModel().getValue("amount")).orElseGet(()->BigDecimal.ZERO);
                getModel().setValue("deductionamount", amount.multiply(new BigDecimal("0.1")).setScale(2, BigDecimal.ROUND_HALF_UP));
            }else {
                getModel().setValue("deductionamount",BigDecimal.ZERO);
            }
        } else if ("startdate".equals(name)||"enddate".equals(name)){
            Long orgId = Optional.ofNullable((DynamicObject) getModel().getValue("org")).map(s->s.getLong("id")).orElseGet(()->0L);
            Date start= (Date) getModel().getValue("startdate");
            Date end = (Date)getModel().getValue("enddate");
            // Either date change fetches the rate again, and the new rate recomputes the amount.
            // A missing org is passed as 0, and null dates are passed as they are.
            BigDecimal flhdwse = DraftService.getFeeRate(orgId, TaxTypeEnum.TAXTYPE_024, start, end);
            getModel().setValue("rate", flhdwse);
        }
        //计算本期应补退税额
        BigDecimal amount = Optional.ofNullable((BigDecimal) getModel().getValue("amount")).orElseGet(()->BigDecimal.ZERO);
        BigDecimal deductionamount = Optional.ofNullable((BigDecimal) getModel().getValue("deductionamount")).orElseGet(()->BigDecimal.ZERO);
        getModel().setValue("bqybtse", amount.subtract(deductionamount));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only the Donothing operation keyed "lookdetail" is handled; other operations pass
        // through to the parent unchanged.
        if (args.getSource() instanceof Donothing){
            String key = ((Donothing) args.getSource()).getOperateKey();
            if ("lookdetail".equals(key)){
                FormShowParameter param = new FormShowParameter();
                Map<String,Object> customParams = new HashMap<>();
                DynamicObject dataEntity = getModel().getDataEntity();
                // The same record id is sent twice, as a long under pkid and as a string under
                // serialno.
                customParams.put("pkid", dataEntity.getLong("id"));
                customParams.put("serialno", dataEntity.getString("id"));
                // The record must have an org here.
                customParams.put("orgId", dataEntity.getDynamicObject("org").getString("id"));
                customParams.put("startdate", DateUtils.formatDate(dataEntity.getDate("startdate")));
                customParams.put("enddate", DateUtils.formatDate(dataEntity.getDate("enddate")));
                customParams.put("table_account", "totf_water_fund");
                customParams.put("table_detail", "totf_waterfund_detail");
                customParams.put("ruletype", "waterfund");
                // A record with no linked declaration sends empty strings for both statuses.
                String sbbBillStatus = Optional.ofNullable(dataEntity.getDynamicObject("sbbid")).map(s -> s.getString("billstatus")).orElseGet(() -> "");
                customParams.put("sbbBillStatus", sbbBillStatus);
                String sbbDeclareStatus = Optional.ofNullable(dataEntity.getDynamicObject("sbbid")).map(s -> s.getString("declarestatus")).orElseGet(() -> "");
                customParams.put("sbbDeclareStatus", sbbDeclareStatus);
                // The current user's permission result is handed to the detail form as
                // hasModifyPerm.
                boolean perm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),"totf","totf_water_fund","4715a0df000000ac");
                customParams.put("hasModifyPerm",perm);
                param.setCustomParams(customParams);
                // A blank prepaytype opens totf_water_fund_orgs; any other value opens
                // totf_wafund_account_detai.
                param.setFormId(StringUtil.isBlank(dataEntity.getString("prepaytype"))?"totf_water_fund_orgs":"totf_wafund_account_detai");
                param.getOpenStyle().setShowType(ShowType.NonModal);
                // The "hyperlink" callback id makes closedCallBack refresh this record once the
                // detail form closes.
                param.setCloseCallBack(new CloseCallBack(this, "hyperlink"));
                getView().showForm(param);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if ("hyperlink".equals(actionId)){
            getView().invokeOperation("refresh");
        }
    }

    @Override
    protected boolean checkTaxLimit() {
        return false;
    }

    @Override
    protected boolean checkExistsAccount() {
        return true;
    }

    @Override
    protected List<Long> getZspmIds() {
        // A single levy item id is returned to the parent.
        return Lists.newArrayList(ZspmConstant.ID_DFSLJSJJ_ZPSM);
    }


    @Override
    protected QFilter getTaxDeductionFilter(){
        // Tax deduction choices are limited to tax category number "030".
        return new QFilter("taxcategory.number", "=", "030");
    }

    @Override
    protected void setDefaultProperty(){
        Long orgId = Optional.ofNullable((DynamicObject) getModel().getValue("org")).map(s->s.getLong("id")).orElseGet(()->0L);
        Long zspmId = Optional.ofNullable((DynamicObject) getModel().getValue("zspm")).map(s->s.getLong("id")).orElseGet(()->0L);
        // Without both an org and a levy item, no defaults are filled.
        if (orgId==0L||zspmId==0L){
            return;
        }
        // With no card row for this org and levy item, the pay period, dates and rate stay as they
        // are.
        Optional<DynamicObject> cardRowOpt = OtherIncomeService.getCardRow(orgId, zspmId);
        if (cardRowOpt.isPresent()){
            //按纳税期限默认取上一期的起止日期
            Map<String,Date> last = OtherIncomeService.getStartOrEndByType(cardRowOpt.get().getString("taxperiod"), "last", new Date());
            getModel().setValue("payperiod", cardRowOpt.get().getString("taxperiod"));
            Date start = last.get("startdate");
            Date end = last.get("enddate");
            Date effectivestart = cardRowOpt.get().getDate("effectivestart");
            Date effectiveend = cardRowOpt.get().getDate("effectiveend");
            // The previous period is used, and its rate fetched, only if the card's effective
            // range contains it. Otherwise both dates are cleared for the user to enter.
            if (OtherIncomeService.isContainAll(effectivestart, effectiveend, start, end)) {
                getModel().setValue("startdate", start);
                getModel().setValue("enddate", end);
                BigDecimal flhdwse = DraftService.getFeeRate(orgId, TaxTypeEnum.TAXTYPE_024, start, end);
                getModel().setValue("rate", flhdwse);
            } else {
                getModel().setValue("startdate", null);
                getModel().setValue("enddate", null);
            }
        }
    }
}
