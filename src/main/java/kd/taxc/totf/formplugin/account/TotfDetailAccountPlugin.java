/*
 * Backs a dialog for adjusting tax amounts taken from detail ledger rows. The ledger rows for the
 * org, period and tax account serial number in the form's custom parameters are grouped by tax org
 * and rule into cards. Each card shows the ledger amount, the stored adjustment, the adjusted
 * total and the explanation, and one manual-adjustment card is always appended last. Clicking a
 * card refills the lower list with that group's ledger rows. Editing an adjustment or total keeps
 * the pair consistent and refreshes the adjusted sum. The save operation validates the sum, logs
 * changed adjustments, replaces the stored adjustment rows with the cards, returns the sum to the
 * parent view and closes.
 */
package kd.taxc.totf.formplugin.account;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.FieldTip;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.helper.TzDialogValidHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * Listens for row clicks on the card entry and hyperlink clicks on the list grid; the custom
 * params orgid (a numeric String), skssqq, skssqz, itemnumber, entryname and adjustentryname are
 * read by most methods and must be present.
 */
public class TotfDetailAccountPlugin  extends AbstractFormPlugin implements RowClickEventListener, HyperLinkClickListener {
    private static Log logger = LogFactory.getLog(TotfDetailAccountPlugin.class);
    private static final String ORGID = "orgid";
    private static final String SKSSQQ = "skssqq";
    private static final String SKSSQZ = "skssqz";
    private static final String RULEID = "ruleid";
    private static final String ITEMNUMBER="itemnumber";
    private static final String ENTRYENTITY_CARD="entryentitycard";
    private static final String ENTRYENTITY_LIST="entryentitylist";
    /**
     * Enable flag applied to adjustamount and totalamount on every grouped card row built in
     * afterCreateNewData.
     */
    private static boolean ENABLE=true;
    /**
     * Entity holding change-log records: written on save by addAdjustRecordAndWriteInfoDraft and
     * read back by doSetAdjustList into the history entry.
     */
    private static final String TOTF_DETAIL_EDIT="totf_detail_edit";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //分录添加行点击事件
        CardEntry entryentitycard = this.getControl(ENTRYENTITY_CARD);
        // Without this subscription entryRowClick never runs, and the lower list would stay on the
        // first group.
        entryentitycard.addRowClickListener(this);
        EntryGrid entryGrid = this.getControl(ENTRYENTITY_LIST);
        entryGrid.addHyperClickListener(this);
    }

    /**
     * Builds the cards when the form is created. It loads the stored adjustments once and reuses
     * them for every card's adjustment, total and explanation and for the manual card. It also
     * fills the history entry and finally loads the lower list for the first group.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String itemnumber = (String)customParams.get(ITEMNUMBER);
        String entryname = (String) customParams.get("entryname");
        String adjustentryname = (String) customParams.get("adjustentryname");
        String selectPrope = "taxorg,ruleid,entrytype,adjustamount,totalamount,titlename,adjustexplain";
        DynamicObject[] adjustDetails = this.getAdjustData(customParams, adjustentryname, selectPrope);
        //设置底部调整记录
        doSetAdjustList(customParams);
        //底部分录明细
        DynamicObject[] genericObjects = this.loadDetailData(customParams, entryname);
        // With no ledger rows, only the manual card is created, with a sum amount of zero, and the
        // lower list is left empty.
        if(genericObjects.length == 0){
            this.appendCard(itemnumber, adjustDetails, null);
            return;
        }
        // 根据税务组织ID和规则ID分组
        Map<String, List<DynamicObject>> map = Arrays.stream(genericObjects)
                .sorted(Comparator.comparing(d->d.getLong("taxorg_id")))
                .collect(Collectors.groupingBy(s -> s.getString("taxorg_id") + "_" + s.getString("ruleid_id")));
        // The card rows are built between beginInit and endInit, and updateView afterwards pushes
        // them to the client.
        this.getModel().beginInit();
        for(Map.Entry<String, List<DynamicObject>> entry : map.entrySet()){
            // 收入类型明细
            int rowIndex = this.getModel().createNewEntryRow("entryentitycard");
            // All rows in a group share the rule, so the first row's reference stands for the
            // group.
            DynamicObject rule = entry.getValue().get(0).getDynamicObject(RULEID);
            if (null != rule) {
                // Reloads the full rule so that name and collectionitem are available; the ledger
                // row only holds the reference.
                rule = BusinessDataServiceHelper.loadSingleFromCache(rule.getLong("id"), rule.getDataEntityType().getName());
                this.getModel().setValue(RULEID, rule.getLong("id"), rowIndex);
                DynamicObject taxorg = entry.getValue().get(0).getDynamicObject("taxorg");
                this.getModel().setValue("taxorg", taxorg, rowIndex);
                this.getModel().setValue("titlename", rule.getString("name"), rowIndex);
                this.getModel().setValue("zspm", rule.getDynamicObject("collectionitem").getString("name"), rowIndex);
                this.getModel().setValue("itemnumber", itemnumber, rowIndex);
                // Sums only the group's rows that match this rule and tax org, rounded to 2
                // places.
                this.getModel().setValue("amount", this.getAmount(taxorg,rule, entry.getValue()), rowIndex);
                this.getModel().setValue("adjustamount", this.getAdjustamount(taxorg,rule.getLong("id"),adjustDetails), rowIndex);
                // Total is ledger amount plus stored adjustment; for example 100.00 plus 15.00
                // gives 115.00.
                this.getModel().setValue("totalamount", this.getTotalamount(taxorg,rule, adjustDetails,entry.getValue()), rowIndex);
                this.getModel().setValue("cardadjustexplain", getAdjustExplain(taxorg, rule.getLong("id"),adjustDetails), rowIndex);
            }
            this.getView().setEnable(ENABLE,rowIndex,"adjustamount");
            this.getView().setEnable(ENABLE,rowIndex,"totalamount");
        }
        this.getModel().endInit();
        this.getView().updateView(ENTRYENTITY_CARD);
        // Appended after the grouped cards, the manual card is always the last row, which
        // entryRowClick relies on to skip it.
        this.appendCard(itemnumber, adjustDetails, genericObjects);
        this.clearEntry(ENTRYENTITY_LIST);
        // The map cannot be empty here because the empty case returned earlier, so get() finds a
        // group.
        Map.Entry<String, List<DynamicObject>> first = map.entrySet().stream().findFirst().get();
        // The rule id is the part after the underscore in the group key; the tax org id is read
        // from the group's first row instead.
        String ruleid = first.getKey().split("_")[1];
        // 加载第一组的明细
        this.setEntryentitylist(Long.valueOf(ruleid), first.getValue().get(0).getLong("taxorg_id"), entryname);
    }
    /**
     * Selects the first card and fires its row click so the lower list matches the selection. With
     * only the manual card present, row 0 is also the last row, so nothing is loaded.
     */
    @Override
    public void afterBindData(EventObject e) {
        CardEntry entryentitycard = this.getControl(ENTRYENTITY_CARD);
        int rowCount = this.getModel().getEntryRowCount(ENTRYENTITY_CARD);
        if (rowCount > 0) {
            entryentitycard.selectCard(0);
            entryentitycard.entryRowClick(0);
        }

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String sbbBillStatus = (String) customParams.get("sbbBillStatus");
        //如果申报单已申报或申报完成，设置明细表单不可编辑
        if ("B".equals(sbbBillStatus) || "C".equals(sbbBillStatus)) {
            this.getView().setEnable(Boolean.FALSE, new String[] { "contentpanel" });
            this.getView().setEnable(Boolean.FALSE, new String[] { "btncancel" });
            this.getView().setEnable(Boolean.FALSE, new String[] { "btnok" });
        }
    }

    /**
     * Refills the lower list for the clicked card, using that card's rule and tax org as query
     * filters.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        CardEntry cardEntry = (CardEntry) evt.getSource();
        int row = evt.getRow();
        DynamicObjectCollection entryentitycard = this.getModel().getEntryEntity(ENTRYENTITY_CARD);// 最后一行为手工录入调整行，无明细
        // For example, with three cards, clicking row 2 returns at once and the list keeps the
        // previous group's rows.
        if(entryentitycard.size() - 1 == row){
            return;
        }
        // Clearing first stops rows from the previous group from mixing with the new ones.
        this.clearEntry(ENTRYENTITY_LIST);
        Long ruleid = (Long)cardEntry.getModel().getValue(RULEID);
        DynamicObject taxorg = (DynamicObject) cardEntry.getModel().getValue("taxorg");
        if (ruleid != null) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            String entryname = (String) customParams.get("entryname");
            // A card with no tax org queries with id 0, the same fallback that the amount and
            // adjustment lookups use.
            this.setEntryentitylist(ruleid, taxorg != null ? taxorg.getLong("id") : 0L, entryname);
        }
    }

    /**
     * Keeps adjustamount and totalamount consistent on a card row and re-sums the adjusted total.
     * When the sum changes, it optionally checks that the sum is a non-negative integer.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first change in the set is read, so the handler assumes single-cell edits.
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        // Both directions use the card's ledger amount. With amount 100, entering adjustment 15
        // sets total 115, and entering total 90 sets adjustment -10. otheradjustamount only
        // triggers the re-sum.
        if ("adjustamount".equals(name) || "totalamount".equals(name)  || "otheradjustamount".equals(name)) {
            if("adjustamount".equals(name)){
                BigDecimal adjustamount = (BigDecimal) changeData.getNewValue();
                BigDecimal amount = (BigDecimal) this.getModel().getValue("amount", rowIndex);
                this.getModel().setValue("totalamount", adjustamount.add(amount), rowIndex);
            }
            if("totalamount".equals(name)){
                BigDecimal totalamount = (BigDecimal) changeData.getNewValue();
                BigDecimal amount = (BigDecimal) this.getModel().getValue("amount", rowIndex);
                this.getModel().setValue("adjustamount", totalamount.subtract(amount), rowIndex);
            }
            // Writing adjustsumamount here fires this handler again and lands in the integer check
            // below.
            this.refreshAdjustSumAmount();
        } else if ("adjustsumamount".equals(name)){
            //调整后合计金额 必须为正整数时校验
            Boolean mustPositiveInteger = (Boolean) this.getView().getFormShowParameter().getCustomParam("mustPositiveInt");
            // The check runs only when the caller passed mustPositiveInt as true; otherwise any
            // sum is accepted at this stage.
            if(mustPositiveInteger != null && mustPositiveInteger){
                String notPositiveIntMsg = (String) this.getView().getFormShowParameter().getCustomParam("notPositiveIntMsg");
                BigDecimal newValue = (BigDecimal)changeData.getNewValue();
                // A fractional value, for example 12.50 with remainder 0.50, shows the caller's
                // message as a tip on adjustamount.
                if(newValue.remainder(BigDecimal.ONE).compareTo(BigDecimal.ZERO)!=0){
                    FieldTip tip = new FieldTip(FieldTip.FieldTipsLevel.Info, FieldTip.FieldTipsTypes.others,"adjustamount",notPositiveIntMsg);
                    this.getView().showFieldTip(tip);
                    this.getView().showTipNotification(notPositiveIntMsg);
                }else if(newValue.compareTo(BigDecimal.ZERO) < 0){
                    FieldTip tip = new FieldTip(FieldTip.FieldTipsLevel.Info, FieldTip.FieldTipsTypes.others,"adjustamount",notPositiveIntMsg);
                    this.getView().showFieldTip(tip);
                    this.getView().showTipNotification(notPositiveIntMsg);
                }else{
                    // A success tip with an empty message replaces any earlier warning tip.
                    FieldTip tip = new FieldTip(FieldTip.FieldTipsLevel.Info, FieldTip.FieldTipsTypes.others,"adjustamount","");
                    tip.setSuccess(true);
                    this.getView().showFieldTip(tip);
                }
            } 
        }
    }

    /**
     * Runs only for a Donothing operation whose key is save. It validates, logs and replaces the
     * stored adjustments, then hands the sum back to the parent view and closes the form. Any
     * failed check returns early, before anything is written.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if (args.getSource() instanceof Donothing && "save".equals(((Donothing)args.getSource()).getOperateKey())) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            Object orgid = customParams.get(ORGID);
            Object taxorg = customParams.get("taxorg");
            Object skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
            Object skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
            String adjustentryname = (String) customParams.get("adjustentryname");
            DynamicObjectCollection entryentitycard = this.getModel().getEntryEntity(ENTRYENTITY_CARD);
            List<DynamicObject> datas = new ArrayList<>();
            BigDecimal adjustsumamount =(BigDecimal) this.getModel().getValue("adjustsumamount");
            if (!CollectionUtils.isEmpty(entryentitycard)) {
                // Counts the integer digits by dropping the sign and the fraction. For example,
                // -12345678901234.50 becomes 12345678901234, which has 14 digits and is rejected.
                if (String.valueOf(adjustsumamount).replace("-", "").split("\\.")[0].length() > 13) {

                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("结果值为：%s ,整数位不允许超过13位请重新调整。", "TotfDetailAccountPlugin_3", "taxc-totf", new Object[0]), adjustsumamount));
                    return;
                }
                // A negative adjusted sum blocks the save even when the positive-integer check is
                // off.
                if (BigDecimal.ZERO.compareTo(adjustsumamount) > 0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("调整后合计金额不可为负数。", "TotfDetailAccountPlugin_4", "taxc-totf", new Object[0]));
                    return;
                }
                //校验 调整说明必录
                if(!TzDialogValidHelper.validTzsmMustInput(this,ENTRYENTITY_CARD,"cardadjustexplain","totalamount","amount")){
                    return;
                }

                // 添加操作记录
                this.addAdjustRecordAndWriteInfoDraft(entryentitycard);
                // 保存之前删除
                this.deleteDetail(customParams, adjustentryname);
                // Every card becomes a stored row, the manual card included; its itemnumber ends
                // in an underscore, which the delete and load filters also match.
                for (DynamicObject card : entryentitycard) {
                    DynamicObject adjust = new DynamicObject(EntityMetadataCache.getDataEntityType(adjustentryname));
                    adjust.set(RULEID, card.getLong(RULEID));
                    adjust.set("entrytype", card.getString("entrytype"));
                    adjust.set("titlename", card.getString("titlename"));
                    adjust.set("itemname", card.getString("zspm"));
                    adjust.set(ITEMNUMBER, card.getString(ITEMNUMBER));
                    adjust.set("amount", card.getBigDecimal("amount"));
                    adjust.set("adjustamount", card.getBigDecimal("adjustamount"));
                    adjust.set("totalamount", card.getBigDecimal("totalamount"));
                    adjust.set("adjustexplain", card.getString("cardadjustexplain"));
                    adjust.set("org", orgid);
                    adjust.set("taxorg", card.getLong("taxorg_id"));
                    adjust.set("skssqq", skssqq);
                    adjust.set("skssqz", skssqz);
                    datas.add(adjust);
                }
            }
            // Saves and closes even when the card entry is empty, in which case nothing is
            // written.
            SaveServiceHelper.save(datas.toArray(new DynamicObject[0]));
            this.getView().returnDataToParent(adjustsumamount);
            this.getView().close();
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {

    }

    /**
     * 调整后合计金额
     * @param taxorg
     * @param rule
     * @param adjustDetails
     * @param genericObjects
     * @return
     */
    private BigDecimal getTotalamount(DynamicObject taxorg,DynamicObject rule, DynamicObject[] adjustDetails ,List<DynamicObject> genericObjects) {
        // Both amounts are looked up again here rather than reused from the caller, so they match
        // the values set on the same card.
        BigDecimal adjustamount = this.getAdjustamount(taxorg,rule.getLong("id"),adjustDetails);
        BigDecimal amount = this.getAmount(taxorg,rule, genericObjects);
        return amount.add(adjustamount);
    }

    /**
     * 刷新合计调整后金额
     */
    private void refreshAdjustSumAmount() {
        // Sums totalamount over every card, the manual one included. For example, cards with
        // totals 115 and 5 give 120.
        DynamicObjectCollection entryentitycard = this.getModel().getEntryEntity(ENTRYENTITY_CARD);
        BigDecimal adjustsumamount = entryentitycard.stream().map(s -> s.getBigDecimal("totalamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        this.getModel().setValue("adjustsumamount", adjustsumamount);
    }

    /**
     * 获取调整说明
     * @param taxorg
     * @param ruleid
     * @param adjustDetails
     * @return
     */
    private String getAdjustExplain(DynamicObject taxorg,Long ruleid, DynamicObject[] adjustDetails) {
        // Uses the first stored adjustment matching both tax org and rule; a null tax org matches
        // stored id 0. Returns null when nothing matches.
        Optional<DynamicObject> optional = Arrays.stream(adjustDetails)
                .filter(s -> s.getLong("taxorg") == (taxorg != null ? taxorg.getLong("id") : 0L) && s.getLong(RULEID) == ruleid)
                .findFirst();
        return optional.map(adjust -> adjust.getString("adjustexplain")).orElse(null);
    }

    /**
     * 计算分录金额
     * @param genericObjects 底层分录金额集合
     * @param rule
     * @return
     */
    private BigDecimal getAmount(DynamicObject taxorg,DynamicObject rule, List<DynamicObject> genericObjects) {
        // Rows are filtered by rule id and tax org before summing. Rounding is half-up to 2
        // places, so 10.005 becomes 10.01.
        BigDecimal sum = genericObjects.stream().filter(s -> s.getDynamicObject(RULEID).getLong("id") == rule.getLong("id") && s.getLong("taxorg_id") == (taxorg != null ? taxorg.getLong("id") : 0L))
                .map(s -> s.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        return sum.setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * 调整分录金额获取
     * @param ruleid
     * @param adjustDetails
     * @return
     */
    private BigDecimal getAdjustamount(DynamicObject taxorg,Long ruleid, DynamicObject[] adjustDetails) {
        // Only the first matching stored adjustment counts; when none matches, the card's
        // adjustment is zero.
        Optional<DynamicObject> optional = Arrays.stream(adjustDetails).filter(s -> s.getLong("taxorg") == (taxorg != null ? taxorg.getLong("id") : 0L) && s.getLong(RULEID) == ruleid)
                .findFirst();
        if(optional.isPresent()){
            return optional.get().getBigDecimal("adjustamount");
        }
        return BigDecimal.ZERO;
    }

    /**
     * 底部分录明细数据
     * @param ruleid 收入类型
     * @param taxorgid 税务组织
     * @param entryname 底层单据标识
     */
    private void setEntryentitylist(Long ruleid, Long taxorgid, String entryname) {
        //拉取底下的明细账分录
        QFilter ruleFilter = new QFilter(RULEID, "=", ruleid);
        // Ledger rows are matched on org, exact period start and end, rule and tax org; all five
        // filters must hold.
        QFilter taxorgFilter = new QFilter("taxorg", "=", taxorgid);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object orgid = customParams.get(ORGID);
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong((String)orgid));
        Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        QFilter startFilter = new QFilter(SKSSQQ, "=", skssqq);
        Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
        QFilter endFilter = new QFilter(SKSSQZ, "=", skssqz);
        String selectProperties = "taxaccountserialno,skssqq,skssqz,absolute,bizname,table,amountfield,datatype,datadirection,fetchamount,amount,filtercondition,ruleid";
        QFilter[] filters = {orgFilter, startFilter, endFilter, ruleFilter, taxorgFilter};
        // QueryServiceHelper returns flat rows, which is enough for display; loadDetailData uses a
        // full load because it needs reference objects.
        DynamicObjectCollection collection = QueryServiceHelper.query(entryname, selectProperties, filters);
        
        this.getModel().beginInit();
        for(DynamicObject detail : collection){
            int rowIndex = this.getModel().createNewEntryRow(ENTRYENTITY_LIST);
            // The period text comes from formatPeriod, for example a single month or a month range
            // within one year.
            this.getModel().setValue("taxperiod", formatPeriod(detail.getDate(SKSSQQ),detail.getDate(SKSSQZ)), rowIndex);
            this.getModel().setValue("bizname", detail.getString("bizname"), rowIndex);
            this.getModel().setValue("table", detail.get("table"), rowIndex);
            this.getModel().setValue("amountfield", detail.get("amountfield"), rowIndex);
            this.getModel().setValue("absolute", detail.get("absolute"), rowIndex);
            this.getModel().setValue("datadirection", detail.get("datadirection"), rowIndex);
            this.getModel().setValue("fetchamount", detail.get("amount"), rowIndex);
            this.getModel().setValue("datatype", detail.get("datatype"), rowIndex);
            this.getModel().setValue("filtercondition", detail.get("filtercondition"), rowIndex);

            this.getModel().setValue("filtercondition_tag", detail.get("filtercondition"), rowIndex);
            // The large text control's tag field is looked up on every row, and the full condition
            // text is written into it.
            LargeTextEdit largeTextEdit = this.getView().getControl("filtercondition");
            String tagPropName = largeTextEdit.getTagFieldKey();
            String largeText = (String) detail.get("filtercondition");
            // An empty condition shows a localized placeholder instead of a blank tag.
            if(StringUtil.isEmpty(largeText)){
               largeText = ResManager.loadKDString("过滤条件为空。", "TotfDetailAccountPlugin_2", "taxc-totf", new Object[0]);
            }
            this.getModel().setValue(tagPropName,largeText, rowIndex);
        }
        this.getModel().endInit();
        this.getView().updateView("entryentitylist");
    }

    /**
     * 清空分录
     * @param entryNames
     */
    private void clearEntry(String... entryNames) {
        // Deletes all rows of each named entry; passing no names does nothing.
        for(String entry : entryNames){
            this.getModel().deleteEntryData(entry);
        }
    }
    /**
     * 根据组织、税款所属期，项目编码/项目编码_  删除数据
     * @param customParams
     * @param entityName
     */
    private void deleteDetail(Map<String, Object> customParams, String entityName) {
        // Removes the stored adjustments for the org and period whose itemnumber is either the
        // item number or the item number with an underscore suffix, covering both rule cards and
        // the manual card.
        Object orgid = customParams.get(ORGID);
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong((String)orgid));
        Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        QFilter startFilter = new QFilter(SKSSQQ, "=", skssqq);
        String itemnumber = (String) customParams.get(ITEMNUMBER);
        QFilter itemnumberFilter =  new QFilter(ITEMNUMBER, "=", itemnumber).or(new QFilter(ITEMNUMBER, "=", itemnumber + "_"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
        QFilter endFilter = new QFilter(SKSSQZ, "=", skssqz);
        
        // All four filters apply together, and the two item number forms are combined with or.
        QFilter[] filters = {orgFilter, startFilter, endFilter, itemnumberFilter};
        DeleteServiceHelper.delete(entityName,filters);
    }


    /**
     * 保存周期类型申报表调整明细账保存时 记录修改记录
     * @param entryentitycard
     */
    private void addAdjustRecordAndWriteInfoDraft(DynamicObjectCollection entryentitycard) {
        // Cards with this title are logged with adjusttype 2; all other cards are logged with
        // adjusttype 1.
        String manualAdjust = ResManager.loadKDString("手工录入调整金额", "TotfDetailAccountPlugin_5", "taxc-totf", new Object[0]);
        List<DynamicObject> saveList = new ArrayList<>();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object orgid = customParams.get(ORGID);
        Object taxorg = customParams.get("taxorg");
        Object skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        Object skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
        String adjustentryname = (String) customParams.get("adjustentryname");
        String selectPrope = "taxorg,ruleid,entrytype,adjustamount,titlename";
        // Reloads the stored adjustments so the comparison uses the persisted values, not the ones
        // held in the form.
        DynamicObject[] adjustDetails = this.getAdjustData(customParams, adjustentryname, selectPrope);
        //按 规则ID+标题+税务组织 汇总已有调整金额
        Map<String, BigDecimal> adjustDetailMap = Arrays.asList(adjustDetails).stream().collect(
                Collectors.toMap(a->getRuleCardKey(a).concat(a.getString("taxorg")), a->a.getBigDecimal("adjustamount"), (k, v) -> k));
        for (DynamicObject d : entryentitycard) {
            String key = this.getRuleCardKey(d);
            // Cards without a tax org use "0" as the key suffix.
            if(d.getDynamicObject("taxorg")!= null) {
                key = key.concat(d.getDynamicObject("taxorg").getString("id"));
            }else{
                key = key.concat("0");
            }
            BigDecimal preAdjustAmount = adjustDetailMap.get(key);
            preAdjustAmount = preAdjustAmount == null ? BigDecimal.ZERO : preAdjustAmount;
            BigDecimal currentAdjustAmount = d.getBigDecimal("adjustamount");
            // For example, a stored 15.00 against a current 15.00 writes no record, while 15.00
            // against 20.00 logs pre 15.00 and post 20.00. A card with no stored row compares
            // against zero.
            if (preAdjustAmount.compareTo(currentAdjustAmount) == 0) {
                continue;
            }
            // 只有当调整前和调整后不一致时才记录
            DynamicObject adjustObj = BusinessDataServiceHelper.newDynamicObject(TOTF_DETAIL_EDIT);
            adjustObj.set("adjusttype", manualAdjust.equals(d.getString("titlename")) ? 2 : 1);
            adjustObj.set(RULEID, d.getLong(RULEID));
            adjustObj.set("titlename", d.getString("titlename"));
            adjustObj.set("itemname", d.getString("titlename"));
            adjustObj.set(ITEMNUMBER, d.getString(ITEMNUMBER));
            adjustObj.set("preadjust", preAdjustAmount);
            adjustObj.set("postadjust", currentAdjustAmount);
            adjustObj.set("adjustexplain", d.get("cardadjustexplain"));
            adjustObj.set("org", orgid);
            // Without a card tax org, the record's taxorg falls back to the org id.
            adjustObj.set("taxorg", d.getDynamicObject("taxorg") != null ? d.getLong("taxorg_id") : orgid);
            adjustObj.set("skssqq", skssqq);
            adjustObj.set("skssqz", skssqz);
            adjustObj.set("creator", RequestContext.get().getUserId());
            adjustObj.set("createtime", new Date());
            saveList.add(adjustObj);
        }
        // Saves the change records in one call; with no changes, the array is empty.
        SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
    }

    private String getRuleCardKey(DynamicObject d) {
        // For a card with rule 7 and title Sales, the key is "7Sales".
        return String.join("", d.getString(RULEID), d.getString("titlename"));
    }

    /**
     * Uses a full load so that the ruleid and taxorg references can be read as objects in
     * afterCreateNewData.
     */
    private DynamicObject[] loadDetailData(Map<String, Object> customParams, String entryname) {
        //按 组织+征收品目+征收子目 组成的流水号加载明细账数据
        String selectProperties = "org,taxorg,taxaccountserialno,skssqq,table,amountfield,datadirection,amount,fetchamount,filtercondition,ruleid,entrytype";
        Object orgid = customParams.get(ORGID);
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong((String)orgid));
        Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        QFilter startFilter = new QFilter(SKSSQQ, "=", skssqq);
        Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
        QFilter endFilter = new QFilter(SKSSQZ, "=", skssqz);
        Long zspm = (Long) customParams.get("zspm");
        Long zszm = (Long) customParams.get("zszm");
        // The serial number is orgid followed by zspm, then zszm when present; for example orgid
        // "100", zspm 20 and zszm 3 give "100203", and without zszm the result is "10020".
        String taxaccountserialno = orgid + String.valueOf(zspm);
        if(zszm != null){
            taxaccountserialno += zszm;
        }
        QFilter taxaccountserialnoFilter = new QFilter("taxaccountserialno", "=", taxaccountserialno);
        // The period must match both skssqq and skssqz exactly, alongside the org and serial
        // number.
        QFilter[] filters = {orgFilter, startFilter, endFilter, taxaccountserialnoFilter};
        return BusinessDataServiceHelper.load(entryname, selectProperties, filters);
    }

    /**
     * 追加手工录入调整行
     * @param itemnumber 项目编码key
     * @param adjustDetails
     * @param genericObjects
     */
    private void appendCard(String itemnumber, DynamicObject[] adjustDetails, DynamicObject[] genericObjects) {
        // Restores any stored manual adjustment by matching this localized title, so the stored
        // title must equal the current localized text.
        String titleName = ResManager.loadKDString("手工录入调整金额", "TotfDetailAccountPlugin_1", "taxc-totf", new Object[0]);
        Optional<DynamicObject> optional = Arrays.stream(adjustDetails)
                .filter(s -> s.getString("titlename").equals(titleName))
                .findFirst();
        DynamicObject manualAdjust = optional.orElse(null);
        int rowIndex = this.getModel().createNewEntryRow("entryentitycard");
        this.getModel().setValue("titlename", titleName, rowIndex);
        // 手工录入调整设置为项目编码_
        this.getModel().setValue(ITEMNUMBER, itemnumber + "_", rowIndex);
        this.getModel().setValue("amount", 0, rowIndex);
        this.getModel().setValue("cardadjustexplain", manualAdjust != null ? manualAdjust.getString("adjustexplain") : "", rowIndex);
        this.getModel().setValue("totalamount", manualAdjust != null ? manualAdjust.getBigDecimal("totalamount") : BigDecimal.ZERO, rowIndex);
        this.getModel().setValue("adjustamount", manualAdjust != null ? manualAdjust.getBigDecimal("adjustamount") : BigDecimal.ZERO, rowIndex);
        // sumamount covers every ledger row of the query, not just the grouped cards, and is zero
        // when no rows were given.
        this.getModel().setValue("sumamount", this.calcSumAmount(genericObjects));
        // Runs after the manual card exists, so its adjustment is included in the adjusted sum.
        this.getModel().setValue("adjustsumamount", this.calcAdjustsumamount());
    }

    /**
     * 调整后合计总金额
     * @return
     */
    private Object calcAdjustsumamount() {
        DynamicObjectCollection entryentitycard = this.getModel().getEntryEntity(ENTRYENTITY_CARD);
        // Sums amount plus adjustamount per card. For example, a card (100, 15) and the manual
        // card (0, 5) give 120. This equals the sum of totalamount whenever each total is amount
        // plus adjustment.
        return entryentitycard.stream().map(s-> s.getBigDecimal("amount").add(s.getBigDecimal("adjustamount"))).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * 计算合计金额
     * @param genericObjects
     * @return
     */
    private BigDecimal calcSumAmount(DynamicObject[] genericObjects) {
        // Null is passed from afterCreateNewData when there are no ledger rows.
        if(genericObjects == null || genericObjects.length == 0){
            return BigDecimal.ZERO;
        }
        // Rounding is half-up to 2 places, matching getAmount.
        BigDecimal sum = Arrays.stream(genericObjects).map(s -> s.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        return sum.setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * 获取调整暂存数据
     * @param customParams
     * @param adjustentryname
     */
    private DynamicObject[] getAdjustData(Map<String, Object> customParams, String adjustentryname, String selectPrope) {
        // Serves both the adjustment entity and the change-log entity. Only the select list
        // differs; the same org, period and item number filters apply to both.
        QFilter[] filters;
        Object orgid = customParams.get(ORGID);
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong((String)orgid));
        Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        QFilter startFilter = new QFilter(SKSSQQ, "=", skssqq);
        Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
        QFilter endFilter = new QFilter(SKSSQZ, "=", skssqz);
        String itemnumber = (String) customParams.get(ITEMNUMBER);
        // Matches both the rule-card item number and the manual card's form with an underscore
        // suffix.
        QFilter itemnumberFilter =  new QFilter(ITEMNUMBER, "=", itemnumber).or(new QFilter(ITEMNUMBER, "=", itemnumber + "_"));
        filters = new QFilter[]{orgFilter, startFilter, endFilter, itemnumberFilter};

        return BusinessDataServiceHelper.load(adjustentryname, selectPrope, filters);
    }

    /**
     * 设置调整记录
     * @param customParams
     */
    private void doSetAdjustList(Map<String, Object> customParams) {
        // 重新加载底部调整记录
        String selectPrope = "adjusttype,itemname,taxorg,preadjust,postadjust,adjustexplain,creator,createtime";
        // Loads the log records with the same org, period and item number filters as the
        // adjustments.
        DynamicObject[] adjustDetails = this.getAdjustData(customParams, TOTF_DETAIL_EDIT , selectPrope);
        // With no records, the history entry is left empty.
        if(adjustDetails == null || adjustDetails.length == 0){
            return;
        }
        for (DynamicObject a : adjustDetails) {
            int rowIndex = this.getModel().createNewEntryRow("entryentity");
            this.getModel().setValue("adjusttype", a.get("adjusttype"), rowIndex);
            this.getModel().setValue("title", a.get("itemname"), rowIndex);
            this.getModel().setValue("orgname", a.get("taxorg"), rowIndex);
            this.getModel().setValue("preadjust", a.get("preadjust"), rowIndex);
            this.getModel().setValue("postadjust", a.get("postadjust"), rowIndex);
            this.getModel().setValue("adjustexplain", a.get("adjustexplain"), rowIndex);
            // Reads creator_id, the raw user id, rather than the creator object.
            this.getModel().setValue("creator", a.get("creator_id"), rowIndex);
            this.getModel().setValue("createtime", a.get("createtime"), rowIndex);
        }
    }

    /**
     * 格式化周期
     * @param start
     * @param end
     * @return
     */
    private String formatPeriod(Date start, Date end) {
        // The year comes from the start date only, and months are compared without the year.
        int year = DateUtils.getYearOfDate(start);
        int startMonth = DateUtils.getMonthOfDate(start);
        int endMonth = DateUtils.getMonthOfDate(end);
        // Start and end in the same month show that month in the Chinese year-month format.
        if (startMonth == endMonth) {
            return DateUtils.format(start, DateUtils.YYYYMM_CHINESE);
        }
        // Otherwise it shows one year and a month range; for example, start month 1 and end month
        // 3 fill the pattern with the year, 1 and 3.
        return String.format(ResManager.loadKDString("%1$s年%2$s-%3$s月", "AccountDetailFormPlugin_2", "taxc-totf", new Object[0]), year, startMonth, endMonth);
    }

}
