/*
 * Edits one card of other-income management, a CommonAccountEditPlugin that supplies its own
 * defaults and picker filter. After new data, it reads the organisation, tax office and collection
 * item and looks up the declaration card for the next or last period. From that card it fills the
 * filing period and the start and end dates. The collection item picker is limited to items on
 * this organisation's cards for the two item ids from getZspmIds. The overridden hooks give the
 * superclass the item ids, answers for two checks and the deduction filter.
 */
package kd.taxc.totf.formplugin.account;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.constant.ZspmConstant;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.totf.business.account.OtherIncomeService;

/**
 * @Description 其他收入管理-卡片控件插件
 */
public class OtherIncomeEditPlugin extends CommonAccountEditPlugin{
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit zspm = this.getControl("zspm");
        // Adds the zspm picker; the superclass registration runs first.
        zspm.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setDefaultProperty();
    }

    @Override
    protected void setDefaultProperty(){
        String entityName = this.getModel().getDataEntityType().getName();
        // 税务组织
        Long orgId = Optional.ofNullable((DynamicObject)this.getModel().getValue("org"))
                .map(s -> s.getLong("id"))
                .orElseGet(() -> 0L);
        // 主管税务机关
        Long taxofficeId = Optional.ofNullable((DynamicObject)this.getModel().getValue("taxoffice"))
                .map(s -> s.getLong("id"))
                .orElseGet(() -> 0L);
        //征收品目
        Long zspmId = Optional.ofNullable((DynamicObject)this.getModel().getValue("zspm"))
                .map(s -> s.getLong("id"))
                .orElseGet(() -> 0L);
        // All three of organisation, tax office and collection item must be chosen; a missing one
        // reads as 0 and leaves every field as it is.
        if(orgId == 0L || taxofficeId == 0L || zspmId == 0L){
            return;
        }
        // 查询是否存在最近的申报账套
        Optional<DynamicObject> existsAccountOpt = OtherIncomeService.queryExistsAccount(entityName, orgId, taxofficeId,zspmId);

        Map<String, Date> period = new HashMap<>(16);
        Optional<DynamicObject> cardRowOpt;
        // With an earlier account, the period is the one after it, stepped from its start by the
        // tax limit its own dates give. Without one, the card's taxperiod is stepped back with
        // "last" from today, and the card is looked up again for that period.
        if(existsAccountOpt.isPresent()){
            DynamicObject exists = existsAccountOpt.get();
            String taxLimit = DateUtils.getTaxLimit( exists.getDate("startdate"), exists.getDate("enddate"));
            period = OtherIncomeService.getStartOrEndByType(taxLimit, "next", exists.getDate("startdate"));
            cardRowOpt = OtherIncomeService.getCardRow(orgId, zspmId, period.get("startdate"), period.get("enddate"));
        }else {
            cardRowOpt = OtherIncomeService.getCardRow(orgId, zspmId );
            if(cardRowOpt.isPresent()){
                // If the first card lookup is empty, period stays empty and the block below is
                // skipped.
                period = OtherIncomeService.getStartOrEndByType(cardRowOpt.get().getString("taxperiod"), "last", new Date());
                cardRowOpt = OtherIncomeService.getCardRow(orgId, zspmId, period.get("startdate"), period.get("enddate"));
            }
        }
        // 当年申报期限
        if (cardRowOpt.isPresent()) {
            // The filing period is set whenever a card is found, even when the dates are cleared
            // below.
            this.getModel().setValue("payperiod", cardRowOpt.get().getString("taxperiod"));
            // 上期申报
            Date start = period.get("startdate");
            Date end = period.get("enddate");
            // 条件->上期申报包含在当年申报有效期内
            // 当年申报有效期
            Date effectivestart = cardRowOpt.get().getDate("effectivestart");
            Date effectiveend = cardRowOpt.get().getDate("effectiveend");
            // The dates are kept only when the computed period lies inside the card's effective
            // range; otherwise both are cleared so the user must enter them.
            if(OtherIncomeService.isContainAll(effectivestart, effectiveend, start, end)){
                this.getModel().setValue("startdate", start);
                this.getModel().setValue("enddate", end);
            }else{
                this.getModel().setValue("startdate", null);
                this.getModel().setValue("enddate", null);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
        String name = evt.getProperty().getName();
        if ("zspm".equals(name)) {
            // 税务组织
            Long orgId = Optional.ofNullable((DynamicObject)this.getModel().getValue("org"))
                    .map(s -> s.getLong("id"))
                    .orElseGet(() -> 0L);
            if(orgId == 0L){
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择税务组织。", "OtherIncomeEditPlugin_0", "taxc-totf"));
                // Cancelling stops the picker from opening without an organisation to scope the
                // cards.
                evt.setCancel(true);
                return;
            }
            //查询当年申报卡片
            DynamicObjectCollection cardRows = OtherIncomeService.getCardRows(orgId,getZspmIds());
            // The picker offers the collection rate ids on the cards, not the card ids.
            List<Long> itemIds = cardRows.stream().map(s -> s.getLong("collectrate.id")).collect(Collectors.toList());
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
            // The id filter is added to the picker's existing QFilters, after the superclass has
            // handled the event.
            listFilterParameter.getQFilters().add(new QFilter("id", "in", itemIds));

        }
    }

    @Override
    protected List<Long> getZspmIds(){
        // The two collection item ids this card covers, also used above to look up the cards for
        // the picker.
        return Lists.newArrayList(ZspmConstant.ID_GHJH_ZPSM, ZspmConstant.ID_GHCBJ_ZPSM);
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
        // Deduction natures are limited to tax category number 028.
        return new QFilter("taxcategory.number", "=", "028");
    }
}
