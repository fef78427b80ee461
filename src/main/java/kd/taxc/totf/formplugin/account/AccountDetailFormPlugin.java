/*
 * Builds a dialog that shows, for each collection rule, the accrued amount from stored detail rows
 * beside an editable adjustment, and saves those adjustments. Custom parameters from the opener
 * choose one of three ledger families (the water fund, the stbcbcf account, or the whsyjsf
 * account) and supply the org, mapping, serial number and period. initialize fixes the table names
 * before afterCreateNewData builds one card per rule plus a trailing manual-entry card. Selecting
 * a card reloads the lower list with that rule's fetched source rows. Edits keep amount plus
 * adjustamount equal to totalamount, and saving replaces the stored adjustment rows, recalculates
 * the ledger bill and closes the view.
 */
package kd.taxc.totf.formplugin.account;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.FieldTip;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.totf.business.account.AccountDetailAdjustServiceHelper;
import kd.taxc.totf.business.account.WaterFundServiceHelper;
import kd.taxc.totf.business.account.WaterSoilCompensationServiceHelper;
import kd.taxc.totf.business.account.WhsjjsfDetailAdjustServiceHelper;
import kd.taxc.totf.business.account.WhsyjsfAccountServiceHelper;
import kd.taxc.totf.business.engine.WaterFundHelper;
import kd.taxc.totf.business.engine.WhsyjsfAccountHelper;

/**
 * The class is also the card control's row-selection listener, registered in initialize.
 * selectRowsChange therefore runs for user clicks and for the selection fired in afterBindData.
 */
public class AccountDetailFormPlugin extends AbstractFormPlugin implements SelectRowsEventListener {
    private static final String ORG = "org";
    private static final String SKSSQQ = "skssqq";
    private static final String SKSSQZ = "skssqz";
    private static final String RULEID = "ruleid";
    private static final String ENTRYENTITY_CARD = "entryentitycard";
    private static final String ENTRYENTITY_LIST = "entryentitylist";
    private static final String TOTF_WATER_FUND = "totf_water_fund";
    private static final String TOTF_WATERFUND_DETAIL = "totf_waterfund_detail";
    /**
     * Ledger entity name from the table_account parameter, defaulting to the water fund ledger. It
     * decides which query helpers, rule entity, adjustment entity and recalculation helpers are
     * used.
     */
    private String tableAccount;
    /**
     * Detail entity queried for the lower list, defaulting to the water fund detail entity; it is
     * passed to setEntryentitylist as the entity to query.
     */
    private String tableDetail;
    /**
     * Adjustment entity used on save only when tableAccount is the water fund ledger; every other
     * ledger writes to totf_whsydetail_adjust.
     */
    private static String TABLE_DETAIL_ADJUST = "totf_accountdetail_adjust";

    @Override
    public void initialize() {
        // Read in initialize so that tableAccount and tableDetail are set before
        // afterCreateNewData and beforeDoOperation branch on them.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        tableAccount = (String) customParams.getOrDefault("table_account", TOTF_WATER_FUND);
        tableDetail = (String) customParams.getOrDefault("table_detail", TOTF_WATERFUND_DETAIL);
        CardEntry entryentitycard = this.getControl("entryentitycard");
        // 监听卡片行选择事件
        entryentitycard.addSelectRowsListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The ids and dates arrive as strings. zszm and zspm are cast to Long for every ledger,
        // although only the stbcbcf queries use them, so a parameter of another type fails here
        // with ClassCastException.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String serialno = (String) customParams.get("serialno");
        String orgId = (String) customParams.get("orgId");
        String mappingid = (String) customParams.get("mappingid");
        String startdate = (String) customParams.get("startdate");
        String enddate = (String) customParams.get("enddate");
        Long zszm = (Long) customParams.get("zszm");
        Long zspm = (Long) customParams.get("zspm");

        String ruleEntity;
        DynamicObjectCollection adjustDetails;
        DynamicObjectCollection genericObjects;
        // Any tableAccount other than the two named ledgers falls through to the whsyjsf branch,
        // which therefore also acts as the default.
        if (TOTF_WATER_FUND.equals(tableAccount)) {
            adjustDetails = AccountDetailAdjustServiceHelper.queryAdjustCollection(serialno, orgId, mappingid, startdate, enddate);
            genericObjects = WaterFundServiceHelper.queryWaterFundDetails(serialno, orgId, mappingid, startdate, enddate);
            ruleEntity = "totf_rule_waterfund";
        } else if ("totf_stbcbcf_account".equals(tableAccount)) {
            adjustDetails = WaterSoilCompensationServiceHelper.queryAdjustCollection(orgId, startdate, enddate, zspm, zszm);
            genericObjects = WaterSoilCompensationServiceHelper.queryWaterSoilCompensationDetails(orgId, startdate, enddate, zspm, zszm);
            ruleEntity = "totf_rule_stbcbcf";
        } else {
            adjustDetails =  WhsjjsfDetailAdjustServiceHelper.queryAdjustCollection(serialno, orgId, mappingid, startdate, enddate);
            genericObjects =  WhsyjsfAccountServiceHelper.queryAccountDetails(serialno, orgId, mappingid, startdate, enddate);
            ruleEntity = "totf_rule_whsyjsf";
        }
        // 防止当天分摊计提明细为空
        if (EmptyCheckUtils.isEmpty(genericObjects)) {
            // With no detail rows only the manual card is built, and genericObjects is passed as
            // null. No rule cards and no list rows are created in that case.
            appendCard(serialno, adjustDetails,null);
            return;
        }

        // Rows are sorted by id before grouping, so each rule's list keeps id order and get(0)
        // below is its lowest-id row. groupingBy gives no ordering guarantee for the rules
        // themselves.
        Map<Long, List<DynamicObject>> map = genericObjects.stream()
                .sorted(Comparator.comparing(d -> d.getLong("id")))
                .collect(Collectors.groupingBy(s -> s.getLong(RULEID)));

        // beginInit and endInit bracket the bulk setValue calls so the cards are filled without
        // running propertyChanged for each field. updateView then pushes the finished card entry
        // to the client.
        getModel().beginInit();
        // 遍历每个规则，生成卡片数据
        for (Map.Entry<Long, List<DynamicObject>> entry : map.entrySet()) {
            // Each rule gets one card. Its amount is the rule's rounded sum from getAmount: for
            // example, rows holding 10.004 and 5.001 sum to 15.005, which becomes 15.01.
            int rowIndex = getModel().createNewEntryRow(ENTRYENTITY_CARD);
            // 设置卡片标题
            DynamicObject detail = entry.getValue().get(0);
            Long ruleid = detail.getLong(RULEID);
            // The rule is loaded from the cache using the ruleEntity chosen above. Its name
            // becomes the card title and its collection item name becomes the tax item.
            DynamicObject rule = BusinessDataServiceHelper.loadSingleFromCache(ruleid, ruleEntity);
            // totalamount takes the stored adjustment row's total for this rule and serial number,
            // and falls back to the fresh amount only when none exists. A later change in source
            // amounts therefore does not alter a previously saved total.
            getModel().setValue(RULEID, ruleid, rowIndex);
            getModel().setValue("titlename", rule.getString("name"), rowIndex);
            getModel().setValue("taxitem", rule.getDynamicObject("collectionitem").getString("name"), rowIndex);
            getModel().setValue("serialno", serialno, rowIndex);
            // 设置计提金额
            getModel().setValue("amount", getAmount(ruleid, entry.getValue()), rowIndex);
            // 设置调整金额
            getModel().setValue("adjustamount", getAdjustamount(ruleid, serialno, adjustDetails), rowIndex);
            // 设置总金额
            getModel().setValue("totalamount", getTotalamount(detail, serialno, adjustDetails,entry.getValue()), rowIndex);
        }
        getModel().endInit();
        this.getView().updateView(ENTRYENTITY_CARD);

        // The manual card is appended after the rule cards, so it is always the last row;
        // selectRowsChange relies on that position to recognise it.
        appendCard(serialno, adjustDetails, genericObjects);

        // 第一张卡片的表格绑定
        Map.Entry<Long, List<DynamicObject>> first = map.entrySet().stream().findFirst().get();
        clearEntry(ENTRYENTITY_LIST);
        // The first entry of the same map that produced the cards, so the list matches the first
        // card row. The map cannot be empty here because empty details returned earlier.
        setEntryentitylist(first.getKey(), serialno, tableDetail);
    }

    /**
     * Sums totalamount over every card, the manual card included, to give the header
     * adjustsumamount; an empty entry yields zero.
     */
    private Object calcAdjustsumamount() {
        DynamicObjectCollection entryentitycard = getModel().getEntryEntity(ENTRYENTITY_CARD);
        return entryentitycard.stream()
                .map(s -> s.getBigDecimal("totalamount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * genericObjects is null when called from the empty-details path. It is handed to
     * WaterFundHelper.calcSumAmountByGroup for the header sumamount whatever the ledger.
     */
    private void appendCard(String serialno, DynamicObjectCollection adjustDetails, DynamicObjectCollection genericObjects) {
        // 查询手输调整金额
        Optional<DynamicObject> optional = adjustDetails.stream()
                .filter(s -> Objects.equals(s.getLong(RULEID), 0L) && s.getString("serialno").equals(serialno))
                .findFirst();
        // The manual adjustment is the stored row with ruleid 0 and the same serial number; only
        // the first match is used.
        DynamicObject manualAdjust = optional.isPresent() ? optional.get() : null;

        int rowIndex = getModel().createNewEntryRow(ENTRYENTITY_CARD);
        getModel().setValue("titlename", ResManager.loadKDString("手工录入调整金额", "AccountDetailFormPlugin_0", "taxc-totf", new Object[0]), rowIndex);
        getModel().setValue("serialno", serialno, rowIndex);
        // amount is fixed at zero, so on this card propertyChanged keeps adjustamount and
        // totalamount equal.
        getModel().setValue("amount", BigDecimal.ZERO, rowIndex);
        getModel().setValue("totalamount", manualAdjust != null ? manualAdjust.getBigDecimal("totalamount") : BigDecimal.ZERO, rowIndex);
        getModel().setValue("adjustamount", manualAdjust != null ? manualAdjust.getBigDecimal("adjustamount") : BigDecimal.ZERO, rowIndex);

        BigDecimal sumamount = WaterFundHelper.calcSumAmountByGroup(genericObjects);
        getModel().setValue("sumamount", sumamount);
        // Computed after the manual card is added, so its saved total is part of the header sum.
        getModel().setValue("adjustsumamount", calcAdjustsumamount());
    }

    /**
     * Only ruleid is read from detail; genericObjects is that rule's own group of rows.
     */
    private BigDecimal getTotalamount(DynamicObject detail, String serialno, DynamicObjectCollection adjustDetails, List<DynamicObject> genericObjects) {
        Long ruleid = detail.getLong(RULEID);
        Optional<DynamicObject> optional = adjustDetails.stream()
                .filter(s -> Objects.equals(s.getLong(RULEID), ruleid) && s.getString("serialno").equals(serialno))
                .findFirst();
        BigDecimal result;
        if (optional.isPresent()) {
            result = optional.get().getBigDecimal("totalamount");
        }else {
            result = this.getAmount(ruleid, genericObjects);
        }
        return result;
    }

    /**
     * Returns the stored adjustamount for the rule and serial number, or zero when nothing has
     * been saved. equals is called on each stored serialno, so stored rows need a non-null serial
     * number.
     */
    private BigDecimal getAdjustamount(Long ruleid, String serialno, DynamicObjectCollection adjustDetails) {
        Optional<DynamicObject> optional = adjustDetails.stream()
                .filter(s -> Objects.equals(s.getLong(RULEID), ruleid) && s.getString("serialno").equals(serialno))
                .findFirst();
        if (optional.isPresent()) {
            return optional.get().getBigDecimal("adjustamount");
        }
        return BigDecimal.ZERO;
    }

    /**
     * Filters by ruleid even though callers pass a single rule's group, then rounds the sum
     * HALF_UP to two places; an empty list gives 0.00.
     */
    private BigDecimal getAmount(Long ruleid, List<DynamicObject> genericObjects) {
        BigDecimal sum = genericObjects.stream()
                .filter(s -> Objects.equals(s.getLong(RULEID), ruleid))
                .map(s -> s.getBigDecimal("amount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        return sum.setScale(2, RoundingMode.HALF_UP);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is read, so the row index and new value both come
        // from it.
        String name = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        // A change to otheradjustamount only refreshes the header sum.
        if ("adjustamount".equals(name) || "totalamount".equals(name) || "otheradjustamount".equals(name)) {
            // 修改调整金额
            if ("adjustamount".equals(name)) {
                // Example: with amount 100.00, a new adjustamount of -20 gives totalamount 80.00;
                // entering totalamount 130 instead sets adjustamount to 30.00.
                BigDecimal adjustamount = (BigDecimal) changeData.getNewValue();
                BigDecimal amount = (BigDecimal) getModel().getValue("amount", rowIndex);
                getModel().setValue("totalamount", adjustamount.add(amount), rowIndex);
            }
            // 修改总金额
            if ("totalamount".equals(name)) {
                BigDecimal totalamount = (BigDecimal) changeData.getNewValue();
                BigDecimal amount = (BigDecimal) getModel().getValue("amount", rowIndex);
                getModel().setValue("adjustamount", totalamount.subtract(amount), rowIndex);
            }
            // Recomputes adjustsumamount from all card totals after either edit. Setting that
            // field is itself a property change, so the integer check below runs again.
            refreshAdjustSumAmount();
        } else if ("adjustsumamount".equals(name)) {
            // The check runs only when the opener passes mustPositiveInt as true. The message
            // comes from notPositiveIntMsg, and the tip is attached to the adjustamount field.
            Boolean mustPositiveInteger = (Boolean) getView().getFormShowParameter().getCustomParam("mustPositiveInt");
            if (mustPositiveInteger != null && mustPositiveInteger) {
                String notPositiveIntMsg = (String) getView().getFormShowParameter().getCustomParam("notPositiveIntMsg");
                // 判断调整金额是否为正整数
                BigDecimal newValue = (BigDecimal) changeData.getNewValue();
                // A non-zero remainder by one marks a fraction: 12.50 leaves 0.50 and is flagged,
                // while 12.00 leaves 0 and goes on to the sign check. Zero passes both checks.
                if (newValue.remainder(BigDecimal.ONE).compareTo(BigDecimal.ZERO) != 0) {
                    FieldTip tip = new FieldTip(FieldTip.FieldTipsLevel.Info, FieldTip.FieldTipsTypes.others, "adjustamount", notPositiveIntMsg);
                    getView().showFieldTip(tip);
                    getView().showTipNotification(notPositiveIntMsg);
                } else if (newValue.compareTo(BigDecimal.ZERO) < 0) {
                    FieldTip tip = new FieldTip(FieldTip.FieldTipsLevel.Info, FieldTip.FieldTipsTypes.others, "adjustamount", notPositiveIntMsg);
                    getView().showFieldTip(tip);
                    getView().showTipNotification(notPositiveIntMsg);
                } else {
                    // A valid value shows an empty tip marked as success on the same field.
                    FieldTip tip = new FieldTip(FieldTip.FieldTipsLevel.Info, FieldTip.FieldTipsTypes.others, "adjustamount", "");
                    tip.setSuccess(true);
                    getView().showFieldTip(tip);
                }
            }
        }
    }

    /**
     * Same sum as calcAdjustsumamount, but written into the model instead of returned.
     */
    private void refreshAdjustSumAmount() {
        DynamicObjectCollection entryentitycard = getModel().getEntryEntity(ENTRYENTITY_CARD);
        BigDecimal adjustsumamount = entryentitycard.stream()
                .map(s -> s.getBigDecimal("totalamount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        getModel().setValue("adjustsumamount", adjustsumamount);
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only the form's donothing operation with key save triggers persistence; other operations
        // pass through untouched.
        if (args.getSource() instanceof Donothing) {
            if ("save".equals(((Donothing) args.getSource()).getOperateKey())) {
                Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                String orgid = (String) customParams.get("orgId");
                String mappingid = (String) customParams.get("mappingid");
                        // The period bounds become Date objects so that the delete filter and the
                        // new adjustment rows use the same values.
                        Object skssqq = DateUtils.stringToDate((String) customParams.get("startdate"));
                Object skssqz = DateUtils.stringToDate((String) customParams.get("enddate"));

                DynamicObjectCollection entryentitycard = getModel().getEntryEntity(ENTRYENTITY_CARD);
                List<DynamicObject> datas = new ArrayList<>();
                // 根据不同的表，使用不同的调整单

                String entityname;
                // Both the stbcbcf and the whsyjsf ledgers write to totf_whsydetail_adjust; only
                // the water fund ledger uses TABLE_DETAIL_ADJUST.
                if(tableAccount.equals(TOTF_WATER_FUND)){
                    entityname = TABLE_DETAIL_ADJUST;
                }else {
                    entityname = "totf_whsydetail_adjust";
                }

                if (!CollectionUtils.isEmpty(entryentitycard)) {
                    // The serial number comes from the first card; afterCreateNewData gave every
                    // card the same serialno.
                    String serialno = entryentitycard.get(0).getString("serialno");
                    BigDecimal adjustsumamount = (BigDecimal)getModel().getValue("adjustsumamount");
                    // A negative header sum shows an error and leaves the dialog open. Nothing has
                    // been deleted or saved at this point.
                    if(BigDecimal.ZERO.compareTo(adjustsumamount)>0){
                        this.getView().showErrorNotification(ResManager.loadKDString("计税金额或件数不可为负数，请修改。", "AccountDetailFormPlugin_1", "taxc-totf", new Object[0]));
                        return;
                    }
                    // Existing adjustments for this period, org, mapping and serial number are
                    // deleted before the new rows are saved, so saving twice replaces rows instead
                    // of duplicating them. New rows are then built from every card, the manual
                    // card included.
                    deleteDetailAdjust(serialno, orgid, mappingid, skssqq, skssqz,entityname);
                    for (DynamicObject card : entryentitycard) {
                        DynamicObject adjust = new DynamicObject(EntityMetadataCache.getDataEntityType(entityname));
                        adjust.set(RULEID, card.getLong(RULEID));
                        adjust.set("serialno", card.getString("serialno"));
                        adjust.set("titlename", card.getString("titlename"));
                        adjust.set("taxitem", card.getString("taxitem"));
                        adjust.set("amount", card.getBigDecimal("amount"));
                        adjust.set("adjustamount", card.getBigDecimal("adjustamount"));
                        adjust.set("totalamount", card.getBigDecimal("totalamount"));
                        adjust.set(ORG, orgid);
                        adjust.set("mappingid", mappingid);
                        adjust.set(SKSSQQ, skssqq);
                        adjust.set(SKSSQZ, skssqz);
                        datas.add(adjust);
                    }
                    // Runs before the new adjustment rows are saved below, with the header sum
                    // passed in directly instead of being read back. pkid names the ledger bill.
                    updateSummary(serialno, orgid, mappingid, adjustsumamount, customParams.get("pkid"));

                }
                // With no cards, datas is empty and an empty array is passed.
                SaveServiceHelper.save(datas.toArray(new DynamicObject[0]));

                // The dialog closes whether or not any card existed.
                this.getView().close();
            }
        }
    }

    /**
     * Does nothing when billid loads no bill from tableAccount.
     */
    private void updateSummary(String serialno, String orgid, String mappingid, BigDecimal adjustsumamount, Object billid) {
        // 重新计算并保存台账主单金额
        DynamicObject account = BusinessDataServiceHelper.loadSingle(billid, tableAccount);
        if (account != null) {
            // For the water fund ledger, the taxable amount is adjustsumamount plus the two helper
            // totals for this serial number and mapping, rounded HALF_UP to two places. For
            // example, 120.00 + 30.505 + 0 gives 150.51, which calculateAmounts applies to the
            // bill before it is saved.
            if(tableAccount.equals(TOTF_WATER_FUND)){
                BigDecimal amountWithoutOrg = WaterFundServiceHelper.calcWaterFundDetailAmountsWithoutOrg(serialno, orgid, mappingid);
                BigDecimal adjustAmountWithoutOrg = AccountDetailAdjustServiceHelper.calcAdjustAmountWithoutOrg(serialno, orgid, mappingid);
                BigDecimal taxableitem = BigDecimalUtil.addObjects(adjustsumamount, amountWithoutOrg, adjustAmountWithoutOrg).setScale(2, RoundingMode.HALF_UP);
                WaterFundHelper.calculateAmounts(account, taxableitem);
                SaveServiceHelper.save(new DynamicObject[]{account});
            }else {
                // Every other ledger follows the same sum with the whsyjsf helpers.
                BigDecimal amountWithoutOrg = WhsyjsfAccountServiceHelper.calcAccountDetailAmountsWithoutOrg(serialno, orgid, mappingid);
                BigDecimal adjustAmountWithoutOrg = WhsjjsfDetailAdjustServiceHelper.calcAdjustAmountWithoutOrg(serialno, orgid, mappingid);
                BigDecimal taxableitem = BigDecimalUtil.addObjects(adjustsumamount, amountWithoutOrg, adjustAmountWithoutOrg).setScale(2, RoundingMode.HALF_UP);
                WhsyjsfAccountHelper.calculateAmounts(account, taxableitem);
                SaveServiceHelper.save(new DynamicObject[]{account});
            }
        }
    }

    /**
     * orgId and mappingid must be numeric strings. Otherwise Long.valueOf throws
     * NumberFormatException before anything is deleted, and all five conditions must match for a
     * row to be removed.
     */
    private void deleteDetailAdjust(String serialno, String orgId, String mappingid, Object skssqq, Object skssqz, String entityname) {
        // 根据过滤条件生成QFilter
        QFilter qFilter = new QFilter(SKSSQQ, "=", skssqq)
                .and(new QFilter(SKSSQZ, "=", skssqz))
                .and(new QFilter(ORG, "=", Long.valueOf(orgId)))
                .and(new QFilter("mappingid", "=", Long.valueOf(mappingid)))
                .and(new QFilter("serialno", "=", serialno));
        DeleteServiceHelper.delete(entityname, new QFilter[]{qFilter});
    }

    @Override
    public void selectRowsChange(SelectRowsEvent evt) {
        CardEntry cardEntry = (CardEntry) evt.getSource();
        // getNewRows lists the newly selected rows, and only the first one is checked.
        List<Integer> rows = evt.getNewRows();
        DynamicObjectCollection entryentitycard = getModel().getEntryEntity(ENTRYENTITY_CARD);
        if (rows.isEmpty()) {
            return;
        }
        // 选中手工录入调整
        if (entryentitycard.size() - 1 == rows.get(0)) {
            // The last card is the manual-entry card. Returning before the clear keeps the
            // previously shown rule's rows in the list.
            return;
        }
        // 先清空表格数据
        clearEntry(ENTRYENTITY_LIST);
        // 获取所选卡片的ruleid和serialno
        Long ruleid = (Long) cardEntry.getModel().getValue(RULEID);
        String serialno = (String) cardEntry.getModel().getValue("serialno");
        // 绑定表格数据
        if (ruleid != 0 && StringUtil.isNotEmpty(serialno)) {
            // A ruleid of zero or an empty serial number leaves the list empty after the clear
            // above. ruleid is unboxed in that test, so it must not be null.
            setEntryentitylist(ruleid, serialno,tableDetail);
        }
    }

    /**
     * Removes all rows of each named entry; callers pass only the list entry.
     */
    private void clearEntry(String... entryNames){
        for (String entry : entryNames) {
            getModel().deleteEntryData(entry);
        }
    }

    /**
     * 按规则、组织和属期查询取数明细并填充表格
     */
    private void setEntryentitylist(Long ruleid, String serialno, String entryname) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        QFilter ruleFilter = new QFilter(RULEID, "=", ruleid);
        Object orgid = customParams.get("orgId");
        // orgId, startdate, enddate and mappingid come from the custom parameters, not from the
        // card, and orgId must parse as a long. The detail entity's org field is taxorg, unlike
        // org in the adjustment entities.
        QFilter orgFilter = new QFilter("taxorg", "=", Long.parseLong((String) orgid));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("startdate"));
        QFilter startFilter = new QFilter(SKSSQQ, "=", skssqq);
        Date skssqz = DateUtils.stringToDate((String) customParams.get("enddate"));
        QFilter endFilter = new QFilter(SKSSQZ, "=", skssqz);
        QFilter[] filters;
        // totf_stbcbcf_detail 不按mappingid和流水号过滤
        if(!"totf_stbcbcf_detail".equals(entryname)){
            // For every detail entity except the stbcbcf one, rows are also limited to the mapping
            // and to a taxaccountserialno equal to the card's serial number.
            String mappingid = (String) customParams.get("mappingid");
            QFilter mappingFilter = new QFilter("mappingid", "=", Long.parseLong(mappingid));
            QFilter serialnoFilter = new QFilter("taxaccountserialno", "=", serialno);
            filters = new QFilter[]{orgFilter, startFilter, endFilter,mappingFilter,
                    ruleFilter, serialnoFilter};
        }else {
            filters = new QFilter[]{orgFilter, startFilter, endFilter,
                    ruleFilter};
        }

        // Only these fields are selected; the list's fetchamount is filled from the query's amount
        // column.
        String selectProperties ="skssqq,skssqz,absolute,bizname,table,datatype,amountfield,datadirection,fetchamount,amount,filtercondition,ruleid,taxaccountserialno";
        DynamicObjectCollection collection = QueryServiceHelper.query(entryname, selectProperties, filters);

        getModel().beginInit();
        for (DynamicObject detail : collection) {
            int rowIndex = getModel().createNewEntryRow(ENTRYENTITY_LIST);
            getModel().setValue("taxperiod", formatPeriod(detail.getDate(SKSSQQ), detail.getDate(SKSSQZ)), rowIndex);
            getModel().setValue("bizname", detail.get("bizname"), rowIndex);
            getModel().setValue("table", detail.get("table"), rowIndex);
            getModel().setValue("amountfield", detail.get("amountfield"), rowIndex);
            getModel().setValue("datatype", detail.getString("datatype"), rowIndex);
            getModel().setValue("absolute", detail.get("absolute"), rowIndex);
            getModel().setValue("datadirection", detail.get("datadirection"), rowIndex);
            getModel().setValue("fetchamount", detail.get("amount"), rowIndex);
            getModel().setValue("filtercondition", detail.get("filtercondition"), rowIndex);
            // The same filter condition is written to both filtercondition and
            // filtercondition_tag.
            getModel().setValue("filtercondition_tag", detail.get("filtercondition"), rowIndex);
        }
        getModel().endInit();
        this.getView().updateView(ENTRYENTITY_LIST);
    }

    @Override
    public void afterBindData(EventObject e) {
        // 默认选中第一个卡片
        CardEntry entryentitycard = this.getControl("entryentitycard");
        // Selecting card 0 and firing selectRowsChanged routes through selectRowsChange. When only
        // the manual card exists, row 0 is that card and the list stays empty.
        entryentitycard.selectCard(0);
        entryentitycard.selectRowsChanged(Collections.singletonList(0),null);

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String sbbBillStatus = (String) customParams.get("sbbBillStatus");
        // hasModifyPerm defaults to true when absent. Statuses B and C, or a missing permission,
        // disable the content panel and both buttons, but only a missing permission adds a
        // notification.
        boolean hasModifyPerm = (boolean)customParams.getOrDefault("hasModifyPerm",true);
        // 申报单状态为B/C或无修改权限时，内容和按钮不可用
        if ("B".equals(sbbBillStatus) || "C".equals(sbbBillStatus) || !hasModifyPerm) {
            this.getView().setEnable(false, "contentpanel");
            this.getView().setEnable(false, "btncancel");
            this.getView().setEnable(false, "btnok");
        }
        if(!hasModifyPerm){
            this.getView().showTipNotification(ResManager.loadKDString("没有当前台账的修改权限，不能修改数据。", "AccountDetailFormPlugin_3", "taxc-totf", new Object[0]));
        }
    }


    /**
     * Only the months are compared and the year comes from start, so the end date's year is never
     * shown. Equal months format start as a year and month; months 1 and 3 fill the localized
     * range pattern with the year, 1 and 3.
     */
    private String formatPeriod(Date start, Date end) {
        int year = DateUtils.getYearOfDate(start);
        int startMonth = DateUtils.getMonthOfDate(start);
        int endMonth = DateUtils.getMonthOfDate(end);
        if (startMonth == endMonth) {
            // XXXX年X月
            return DateUtils.format(start, DateUtils.YYYYMM_CHINESE);
        } else {
            // XXXX年X-Y月
            return String.format(ResManager.loadKDString("%1$s年%2$s-%3$s月", "AccountDetailFormPlugin_2", "taxc-totf", new Object[0]), year, startMonth, endMonth);
        }
    }

}
