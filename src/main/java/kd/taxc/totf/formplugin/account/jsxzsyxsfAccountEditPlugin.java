/*
 * Fills in default values on a new other-income tax account form. Once organisation, tax office
 * and levy item are all chosen, it looks for an existing account for that combination. If one
 * exists, it moves to the following period. If none exists, it uses the previous period before
 * today, with the period length taken from a matching card row. The card row for that period
 * supplies the pay period and levy item. The start and end dates are kept only when the card's
 * effective range covers them.
 */
package kd.taxc.totf.formplugin.account;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.constant.ZspmConstant;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.totf.business.account.OtherIncomeService;

public class jsxzsyxsfAccountEditPlugin extends CommonAccountEditPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Runs after the superclass so the defaults are applied on top of the base initialisation
        // of the new record.
        setDefaultProperty();
    }

    @Override
    protected void setDefaultProperty() {
        String entityName = this.getModel().getDataEntityType().getName();
        Long orgId = Optional.ofNullable((DynamicObject)this.getModel().getValue("org"))
                .map(o -> o.getLong("id"))
                .orElseGet(() -> 0L);
        Long taxofficeId = Optional.ofNullable((DynamicObject)this.getModel().getValue("taxoffice"))
                .map(o -> o.getLong("id"))
                .orElseGet(() -> 0L);
        Long zspmId = Optional.ofNullable((DynamicObject)this.getModel().getValue("zspm"))
                .map(o -> o.getLong("id"))
                .orElseGet(() -> 0L);
        // An unset org, tax office or item maps to 0, so nothing is looked up until all three are
        // chosen.
        if(orgId == 0 || taxofficeId == 0 || zspmId == 0){
            return;
        }
        Optional<DynamicObject> existsAccountOpt = OtherIncomeService.queryExistsAccount(entityName, orgId, taxofficeId, zspmId);
        Map<String, Date> period = new HashMap<>(16);
        Optional<DynamicObject> cardRowOpt;
        if(existsAccountOpt.isPresent()){
            // continue with the period following the existing account
            DynamicObject exists = existsAccountOpt.get();
            // The existing account's start and end dates give the period length; the next period
            // is then counted from its start date.
            String limit = DateUtils.getTaxLimit(exists.getDate("startdate"), exists.getDate("enddate"));
            period = OtherIncomeService.getStartOrEndByType(limit, "next", exists.getDate("startdate"));
            cardRowOpt = OtherIncomeService.getCardRow(orgId, zspmId, period.get("startdate"), period.get("enddate"));
        } else {
            // no account yet: use the previous period relative to today
            cardRowOpt = OtherIncomeService.getCardRow(orgId, zspmId);
            if(cardRowOpt.isPresent()){
                // The card's own taxperiod sets the period length, and the row is fetched again
                // for that exact period; if that second lookup finds nothing, no field is set.
                period = OtherIncomeService.getStartOrEndByType(cardRowOpt.get().getString("taxperiod"), "last", new Date());
                cardRowOpt = OtherIncomeService.getCardRow(orgId, zspmId, period.get("startdate"), period.get("enddate"));
            }
        }
        // Without a card row the form keeps whatever values it already had.
        if(cardRowOpt.isPresent()){
            this.getModel().setValue("payperiod", cardRowOpt.get().getString("taxperiod"));
            this.getModel().setValue("zszm", cardRowOpt.get().getLong("collectitem_id"));
            Date init_start = period.get("startdate");
            Date init_end = period.get("enddate");
            Date effectivestart = cardRowOpt.get().getDate("effectivestart");
            Date effectiveend = cardRowOpt.get().getDate("effectiveend");
            // The dates are cleared unless the card's effective range covers the whole period, so
            // the user must enter them.
            if(OtherIncomeService.isContainAll(effectivestart, effectiveend, init_start, init_end)){
                this.getModel().setValue("startdate", init_start);
                this.getModel().setValue("enddate", init_end);
            } else {
                this.getModel().setValue("startdate", null);
                this.getModel().setValue("enddate", null);
            }
        }
    }

    @Override
    protected List<Long> getZspmIds() {
        return Lists.newArrayList(ZspmConstant.ID_CZLJCLF_ZPSM);
    }

    @Override
    protected boolean checkTaxLimit() {
        return true;
    }

    @Override
    protected boolean checkExistsAccount() {
        return true;
    }

    @Override
    protected QFilter getTaxDeductionFilter() {
        // Tax deductions are restricted to tax category number "031".
        return new QFilter("taxcategory.number", "=", "031");
    }

}
