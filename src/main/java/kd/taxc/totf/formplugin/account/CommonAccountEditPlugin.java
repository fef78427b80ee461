/*
 * Abstract base plugin for ledger edit forms that fills in, keeps consistent and validates the
 * organization, tax office, collection item and tax period fields. On a new record,
 * afterCreateNewData picks the organization and checks it against the tax main data. It then takes
 * the tax office from that data and, when the card rows of OtherIncomeService name a single item,
 * presets the collection item. propertyChanged reruns the subclass defaults when organization, tax
 * office or item change, and widens edited dates to the card row's tax period, copying that period
 * into payperiod. beforeDoOperation gates save with field, date, organization, card row, period,
 * overlap and zero-declaration checks, while beforeF7Select narrows the tax deduction picker to
 * entries valid over the chosen period. Subclasses supply the item ids, the defaults and whether
 * the period and overlap checks run.
 */
package kd.taxc.totf.formplugin.account;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.ZspmEnum;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.license.plugin.common.AbstractLicenseCheckBillPlugin;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.totf.business.account.OtherIncomeService;

/**
 * <p>说明<p>台账编辑插件
 *
 */
public abstract class CommonAccountEditPlugin extends AbstractLicenseCheckBillPlugin implements BeforeF7SelectListener {

    /**
     * 纳税组织
     */
    public static final String ORG =  "org";

    /**
     * 税务机关
     */
    public static final String TAXOFFICE =  "taxoffice";

    /**
     * 收益品目
     */
    public static final String ZSPM =  "zspm";

    /**
     * 税款所属期起
     */
    public static final String STARTDATE =  "startdate";

    /**
     * 税款所属期止
     */
    public static final String ENDDATE =  "enddate";
    /**
     * 税种
     */
    public static final String ZSXM = "zsxm";
    /**
     * 税收减免性质
     */
    public static final String TAXDEDUCTION = "taxdeduction";

    /**
     * 注册纳税组织和税收减免性质的F7选择监听
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        // The base registration runs first; the org and taxdeduction controls are used without a
        // null check, so every subclass form is expected to have both.
        super.registerListener(e);
        BasedataEdit org = this.getControl(ORG);
        org.addBeforeF7SelectListener(this);
        BasedataEdit taxdeduction = this.getControl(TAXDEDUCTION);
        taxdeduction.addBeforeF7SelectListener(this);
    }

    /**
     * 新增后事件
     *
     * @param e
     */
    public void afterCreateNewData(EventObject e) {
        // The flag is compared as the string "true", so an absent context variable takes the
        // normal new-record path.
        String isChangingMainOrg = (String) getModel().getContextVariable("isChangingMainOrg");
        // 0 remains the id when neither branch yields one and is then passed to the main-data
        // check as is.
        Long orgId = 0L;
        if (!Boolean.TRUE.toString().equals(isChangingMainOrg)) {
            //税务组织
            Object selectOrgId = getView().getFormShowParameter().getCustomParams().get("SELECT_ORG_ID");
            // An org id passed in by the opening form wins; otherwise a default is derived from
            // the request's org and the current user.
            doSetTaxOrg(selectOrgId, RequestContext.get().getOrgId());
            // Reads back what doSetTaxOrg stored, so an org that could not be set yields 0.
            orgId = Optional.ofNullable((DynamicObject) (this.getModel().getValue(ORG))).map(s -> s.getLong("id")).orElseGet(() -> 0L);
        } else {
            // While the main org is being changed, the new id arrives as a string context
            // variable; an empty value leaves orgId at 0.
            String newOrgValue = (String) getModel().getContextVariable("newOrgValue");
            if (StringUtil.isNotEmpty(newOrgValue)) {
                orgId = Long.parseLong(newOrgValue);
            }
        }
        //校验是否审核&&是否可用
        TaxResult<Boolean> existByOrgId = TaxcMainDataServiceHelper.isTaxcMainByOrgIdAndIsTaxpayer(orgId);
        // Only an org with an audited, usable taxpayer main record is kept; otherwise the org is
        // cleared and an error is shown.
        if (existByOrgId.getData()) {
            //设置纳税组织
            this.getModel().setValue(ORG, orgId);
            //设置税务机关
            Optional<DynamicObject> optional = Optional.ofNullable((DynamicObject) (this.getModel().getValue(ORG)));
            // Empty when the id could not be resolved to an org record, in which case the tax
            // office is cleared instead.
            if (optional.isPresent()) {
                // The tax office comes from the org's main record; a missing record or office
                // leaves the field null.
                Optional<Long> taxofficeIdOpt = Optional.ofNullable(TaxcMainDataServiceHelper.queryTaxcMainByOrgId(optional.get().getLong("id")).getData())
                        .map(s -> s.getDynamicObject("taxoffice")).map(s -> s.getLong("id"));
                this.getModel().setValue(TAXOFFICE, taxofficeIdOpt.orElseGet(() -> null));
                //校验是否有适用的收益品目
                boolean enableCard = OtherIncomeService.isEnableCard(optional.get().getLong("id"));
                // Returns before the item lookup and before sourcedata is set, leaving the tax
                // office already filled.
                if (!enableCard) {
                    getView().showErrorNotification(String.format(ResManager.loadKDString("当前税务组织“%s”未设置相关征收品目，请前往“基础设置“进行维护。", "CommonAccountEditPlugin_13", "taxc-totf", new Object[0]), optional.get().getString("name")));
                    return;
                }
                //适用收益品目
                DynamicObjectCollection rows = OtherIncomeService.getCardRows(optional.get().getLong("id"), getZspmIds());
                if (CollectionUtils.isEmpty(rows)) {
                    this.getModel().setValue(ZSPM, null);
                    getView().showErrorNotification(String.format(ResManager.loadKDString("当前税务组织“%s”未设置相关征收品目，请前往“基础设置“进行维护。", "CommonAccountEditPlugin_13", "taxc-totf", new Object[0]), optional.get().getString("name")));
                    return;
                }
                if (!CollectionUtils.isEmpty(rows)) {
                    // Rows can repeat a collectrate, so ids are de-duplicated and the item is
                    // preset only when exactly one remains: rows with ids 7 and 7 give [7] and
                    // select 7, while 7 and 9 leave the choice to the user.
                    List<Long> ids = rows.stream().map(s -> s.getLong("collectrate.id")).distinct().collect(Collectors.toList());
                    if (ids.size() == 1)
                        this.getModel().setValue(ZSPM, ids.get(0));
                }
                //校验是否开启零申报
                boolean allMatch = getZspmIds().stream().allMatch(zspmId -> SystemParamUtil.getZeroDeclareParameter("totf", ZspmEnum.valueOfZspmId(zspmId).getParamKey(), optional.get().getLong("id")));
                if(allMatch){

                    // The message names all those items, joined by a full-width comma.
                    String msg = getZspmIds().stream().map(s->ZspmEnum.valueOfZspmId(s)).map(s->s.getName()).collect(Collectors.joining("，"));

                    getView().showErrorNotification(String.format(ResManager.loadKDString("“%1$s”：“%2$s.核定零申报”参数已开启，不能生成台账。","CommonAccountEditPlugin_11",
                            "taxc-totf", new Object[0]),optional.get().getString("name"),msg)); return;
                }

            } else {
                this.getModel().setValue(TAXOFFICE, null);
            }
            //来源数据
            this.getModel().setValue("sourcedata", "hand");
        } else {
            //纳税组织
            this.getModel().setValue(ORG, null);
            // Shown after the org has been cleared, so the form opens without an org.
            getView().showErrorNotification(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "CommonAccountEditPlugin_14", "taxc-totf", new Object[0]));
        }
    }

    /**
     * 设置默认值
     */
    protected abstract void setDefaultProperty();

    /**
     * Item ids this ledger covers; used to filter card rows and for the zero-declaration check on
     * new records.
     */
    protected abstract List<Long> getZspmIds();
    /**
     * 属性值改变时
     *
     * @param e
     */
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first change in the set is read; its new value drives the date widening below.
        ChangeData changeData = e.getChangeSet()[0];
        String name = e.getProperty().getName();
        //设置默认值
        if (Lists.newArrayList(ORG, TAXOFFICE, ZSPM).contains(name)) {
            // Any change of org, tax office or item lets the subclass recompute its defaults.
            setDefaultProperty();
        }
        else if (STARTDATE.equals(name) || ENDDATE.equals(name)) {
            //在选择税款所属期时根据纳税组织带出的征期代码带出征期起和征期止
            String entityName = e.getChangeSet()[0].getDataEntity().getDataEntityType().getName();
            //税款所属期
            Object newValue = changeData.getNewValue();
            // Clearing a date skips both the widening and the payperiod update.
            if (newValue != null) {
                // An unset org or item is passed to the card-row lookup as 0.
                Long orgId = Optional.ofNullable((DynamicObject) (this.getModel().getValue(ORG))).map(s -> s.getLong("id")).orElseGet(() -> 0L);
                Long zspmId = Optional.ofNullable((DynamicObject) (this.getModel().getValue(ZSPM))).map(s -> s.getLong("id")).orElseGet(() -> 0L);
                //征期代码
                Optional<DynamicObject> cardRowOpt = OtherIncomeService.getCardRow(orgId,zspmId, (Date) this.getModel().getValue(STARTDATE), (Date) this.getModel().getValue(ENDDATE));
                if (cardRowOpt.isPresent()) {
                    String payperiod = cardRowOpt.get().getString("taxperiod");
                    // Per occurrence: both ends become the chosen date, e.g. picking 15 March sets
                    // start and end to 15 March.
                    if ("count".equals(payperiod)) {   //按次
                        this.getModel().setValue(STARTDATE, newValue);
                        this.getModel().setValue(ENDDATE, newValue);
                    } else if ("month".equals(payperiod)) {    //月度
                        // Monthly: whichever end was edited, the period becomes the whole month,
                        // e.g. 15 March gives 1 March to the last day of March.
                        this.getModel().setValue(STARTDATE, DateUtils.getFirstDateOfMonth((Date) newValue));
                        this.getModel().setValue(ENDDATE, DateUtils.getLastDateOfMonth1((Date) newValue));
                    } else if ("totf_water_fund".equals(entityName)) {//污水处理费：季度、半年、年度
                        if ("season".equals(payperiod)) {   //季度
                            this.getModel().setValue(STARTDATE, DateUtils.getFirstDateOfSeason((Date) newValue));
                            this.getModel().setValue(ENDDATE, DateUtils.getLastDateOfSeason((Date) newValue));
                        } else if ("halfyear".equals(payperiod)) {  //半年
                            this.getModel().setValue(STARTDATE, DateUtils.getFirstDateOfHalfYear((Date) newValue));
                            this.getModel().setValue(ENDDATE, DateUtils.getLastDateOfHalfYear((Date) newValue));
                        } else if ("year".equals(payperiod)) {  //年度
                            this.getModel().setValue(STARTDATE, DateUtils.getFirstDateOfYear((Date) newValue));
                            this.getModel().setValue(ENDDATE, DateUtils.getLastDateOfYear((Date) newValue));
                        }
                    } else {
                        // In the final branch only the edited end moves: a start goes to the first
                        // day of its month, an end to the last day of its month.
                        if (STARTDATE.equals(name)) {
                            this.getModel().setValue(STARTDATE, DateUtils.getFirstDateOfMonth((Date) newValue));
                        } else this.getModel().setValue(ENDDATE, DateUtils.getLastDateOfMonth1((Date) newValue));
                    }
                }
                //征期代码
                Date start = (Date) this.getModel().getValue(STARTDATE);
                Date end = (Date) this.getModel().getValue(ENDDATE);
                Optional<DynamicObject> periodCardRowOpt = OtherIncomeService.getCardRow(orgId,zspmId, start, end);
                if (!periodCardRowOpt.isPresent()) {
                    // Without a row covering the span, payperiod and, on totf_jsxzsyxsf_account,
                    // zszm are cleared before the error.
                    this.getModel().setValue("payperiod", null);
                    if ("totf_jsxzsyxsf_account".equals(entityName)) {
                        this.getModel().setValue("zszm", null);
                    }
                    String zspmName = Optional.ofNullable((DynamicObject) (this.getModel().getValue(ZSPM))).map(s -> s.getString("name")).orElseGet(() -> "");
                    getView().showErrorNotification(String.format(ResManager.loadKDString("当前税期不存在有效的“%s”征收品目，请前往“基础设置”进行维护。", "CommonAccountEditPlugin_0", "taxc-totf", new Object[0]), zspmName));
                    return;
                }
                // payperiod mirrors the row's taxperiod and is later checked against the date span
                // on save.
                this.getModel().setValue("payperiod", periodCardRowOpt.get().getString("taxperiod"));
                if ("totf_jsxzsyxsf_account".equals(entityName)) {
                    // The totf_jsxzsyxsf_account ledger also takes its collection item from the
                    // row.
                    this.getModel().setValue("zszm", periodCardRowOpt.get().getLong("collectitem_id"));
                }
            }
        }
    }

    /**
     * 复制后
     *
     * @param e
     */
    @Override
    public void afterCopyData(EventObject e) {
        // Copies are marked as hand-entered, the same as new records.
        super.afterCopyData(e);
        //来源数据
        this.getModel().setValue("sourcedata", "hand");
    }

    /**
     * 操作执行前事件
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // All checks below run only for the save operation, in order, and the first failure stops
        // the save.
        if ("save".equals(operateKey)) {
            //表名
            String entityName = getModel().getDataEntityType().getName();
            //纳税组织
            check(args, ORG, ResManager.loadKDString("税务组织不能为空。", "CommonAccountEditPlugin_1", "taxc-totf", new Object[0]));
            //税务机关
            check(args, TAXOFFICE, ResManager.loadKDString("税务机关不能为空。", "CommonAccountEditPlugin_2", "taxc-totf", new Object[0]));
            //税种
            check(args, ZSXM, ResManager.loadKDString("税种不能为空。", "CommonAccountEditPlugin_3", "taxc-totf", new Object[0]));
            //征收品目
            check(args, ZSPM, ResManager.loadKDString("征收项目不能为空。", "CommonAccountEditPlugin_4", "taxc-totf", new Object[0]));
            //税款所属期起
            check(args, STARTDATE, ResManager.loadKDString("税（费）款所属期起不能为空。", "CommonAccountEditPlugin_5", "taxc-totf", new Object[0]));
            //税款所属期止
            check(args, ENDDATE, ResManager.loadKDString("税（费）款所属期止不能为空。", "CommonAccountEditPlugin_6", "taxc-totf", new Object[0]));

            //检查税款所属期（起）应该早于（止）
            checkDate(args,  ResManager.loadKDString("“税（费）款所属期起”应早于“税（费）款所属期止”。", "CommonAccountEditPlugin_12", "taxc-totf", new Object[0]));

            //校验是否审核&&是否可用
            Long orgId = Optional.ofNullable((DynamicObject) (this.getModel().getValue(ORG))).map(s -> s.getLong("id")).orElseGet(() -> 0L);
            // Values are read after the required-field checks, so the fallbacks 0 and "" only
            // apply to fields the entity lacks, which check skips.
            String orgName = Optional.ofNullable((DynamicObject) (this.getModel().getValue(ORG))).map(s -> s.getString("name")).orElseGet(() -> "");
            Long taxofficeId = Optional.ofNullable((DynamicObject) (this.getModel().getValue(TAXOFFICE))).map(s -> s.getLong("id")).orElseGet(() -> 0L);
            Long zspmId = Optional.ofNullable((DynamicObject) (this.getModel().getValue(ZSPM))).map(s -> s.getLong("id")).orElseGet(() -> 0L);
            String zspmName = Optional.ofNullable((DynamicObject) (this.getModel().getValue(ZSPM))).map(s -> s.getString("name")).orElseGet(() -> "");
            Date start = (Date) this.getModel().getValue(STARTDATE);
            Date end = (Date) this.getModel().getValue(ENDDATE);
            // Holds the taxperiod that propertyChanged copied from the card row.
            String payperiod = (String) this.getModel().getValue("payperiod");

            ComboEdit comboEdit = this.getControl("payperiod");
            ComboProp property = (ComboProp) comboEdit.getProperty();
            // Maps each payperiod combo value to its display name for the error text; a duplicate
            // combo value would make toMap throw.
            Map<String, LocaleString> payperiodNames = property.getComboItems().stream().collect(Collectors.toMap(s -> s.getValue(), s -> s.getName()));
            // Save checks isTaxcMainByOrgId, not the taxpayer variant used when a record is
            // created.
            if (!TaxcMainDataServiceHelper.isTaxcMainByOrgId(orgId).getData()) {
                getView().showErrorNotification(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "CommonAccountEditPlugin_7", "taxc-totf", new Object[0]));
                args.setCancel(true);
                return;
            }
            //征期代码
            Optional<DynamicObject> cardRowOpt = OtherIncomeService.getCardRow(orgId,zspmId, start, end);
            if (!cardRowOpt.isPresent()) {
                getView().showErrorNotification(String.format(ResManager.loadKDString("当前税务组织“%s”未设置相关征收品目，请前往“基础设置“进行维护。", "CommonAccountEditPlugin_13", "taxc-totf", new Object[0]), orgName));
                args.setCancel(true);
                return;
            }

            // Only subclasses that opt in compare the date span with payperiod.
            if (checkTaxLimit()) {
                //征收品目纳税期限
                String taxLimit = DateUtils.getTaxLimit(start, end);
                // A monthly payperiod needs a span that DateUtils classes as month as well.
                if ("month".equals(payperiod)) {
                    if (!payperiod.equals(taxLimit)) {
                        getView().showErrorNotification(String.format(ResManager.loadKDString("征收品目“%1$s”的纳税期限为“%2$s”，台账周期应为月度或者%3$s度。", "CommonAccountEditPlugin_9", "taxc-totf", new Object[0]), zspmName, payperiodNames.get(payperiod), payperiodNames.get(payperiod)));
                        args.setCancel(true);
                        return;
                    }
                } else if (Lists.newArrayList("season", "halfyear", "year").contains(payperiod)) {
                    if (payperiod.equals(taxLimit) || taxLimit.equals("month")) {
                    } else {
                        getView().showErrorNotification(String.format(ResManager.loadKDString("征收品目“%1$s”的纳税期限为“%2$s”，台账周期应为月度或者%3$s度。", "CommonAccountEditPlugin_9", "taxc-totf", new Object[0]), zspmName, payperiodNames.get(payperiod), payperiodNames.get(payperiod)));
                        args.setCancel(true);
                        return;
                    }
                }
            }
            // The overlap check runs only when the subclass enables it and only for new records,
            // so edits of saved ledgers are not compared.
            if (checkExistsAccount()) {
                //新增状态
                OperationStatus status = getView().getFormShowParameter().getStatus();
                if (OperationStatus.ADDNEW.equals(status)) {
                    // Looks for a ledger of the same entity, org, tax office and item within start
                    // to end; its billno is shown in the error.
                    Optional<DynamicObject> existsAccountOpt = OtherIncomeService.queryExistsAccount(entityName, orgId, taxofficeId, zspmId,start,end);
                    if (existsAccountOpt.isPresent()) {
                        getView().showErrorNotification(String.format(ResManager.loadKDString("税务组织当前税款所属期已存在期间相交的数据 “%s”，请修改。", "CommonAccountEditPlugin_10", "taxc-totf", new Object[0]), existsAccountOpt.get().getString("billno")));
                        args.setCancel(true);
                        return;
                    }
                }
            }
            //校验是否开启零申报
            ZspmEnum zspmEnum = ZspmEnum.valueOfZspmId(zspmId);
            boolean zerodeclare = SystemParamUtil.getZeroDeclareParameter("totf", zspmEnum.getParamKey(), orgId);
            if(zerodeclare){

                getView().showErrorNotification(String.format(ResManager.loadKDString("“%1$s”：“%2$s.核定零申报”参数已开启，不能生成台账。","CommonAccountEditPlugin_11", "taxc-totf", new Object[0]),orgName,zspmEnum.getName())); args.setCancel(true); return;

            }

        }
    }

    /**
     * 是否校验纳税期限
     *
     * @return
     */
    protected abstract boolean checkTaxLimit();

    /**
     * 检查存在台账
     *
     * @return
     */
    protected abstract boolean checkExistsAccount();


    /**
     * Only the tax deduction picker is filtered; org picks pass through unchanged.
     */
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        //过滤税收减免性质
        if (TAXDEDUCTION.equals(evt.getProperty().getName())) {
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
            //税款所属期起
            Date startdate = (Date) getModel().getValue(STARTDATE);
            //税款所属期止
            Date enddate = (Date) getModel().getValue(ENDDATE);
            // 子类额外条件
            QFilter taxDeductionFilter = getTaxDeductionFilter();
            // A subclass condition, when given, is added to the list filters before the date
            // condition.
            if (taxDeductionFilter != null) {
                listFilterParameter.getQFilters().add(taxDeductionFilter);
            }
            //（到期日期为空 并且 生成日期<=税款所属期起） 或者（到期日期不为空  并且 到期日期>=税款所属期止 并且 生成日期<=税款所属期起）
            listFilterParameter.getQFilters().add(new QFilter("startdate", "<=", startdate).and(new QFilter("enddate", ">=", enddate).or(new QFilter("enddate", "is null", null))));
        }
    }

    /**
     * 子类额外的 减免性质过滤条件
     * @return
     */
    protected QFilter getTaxDeductionFilter(){return null;}


    /**
     * 校验
     *
     * @param args
     * @param field
     * @param msg
     */
    public void check(BeforeDoOperationEventArgs args, String field, String msg) {
        DataEntityPropertyCollection properties = getModel().getDataEntityType().getProperties();
        // Fields the entity type lacks are skipped, so a form without, for example, zsxm passes
        // that check.
        if (properties.containsKey(field)) {
            Object value = getModel().getValue(field);
            if (value == null) {
                // Cancels and throws, so the first empty field aborts the save and no later check
                // runs.
                args.setCancel(true);
                throw new KDBizException(msg);
            }
        }
    }

    /**
     * 设置税务组织
     *
     * @param selectOrgId
     * @param orgId
     */
    public void doSetTaxOrg(Object selectOrgId, Long orgId) {
        if (selectOrgId != null) {
            this.getModel().setValue(ORG, selectOrgId);
        } else {
            //纳税组织
            Long currUserId = RequestContext.get().getCurrUserId();
            // The default is derived from the request's org and the current user; a null result
            // leaves the org empty.
            Long defaultOrgId = OrgCheckUtil.setDefaultOrg(orgId, currUserId, this.getView());
            if (defaultOrgId != null) {
                this.getModel().setValue(ORG, defaultOrgId);
            }
        }
    }

    private void checkDate(BeforeDoOperationEventArgs args,String msg){
        Date start = (Date) this.getModel().getValue(STARTDATE);
        Date end = (Date) this.getModel().getValue(ENDDATE);
        // A missing date passes here because check already required both dates.
        if(start==null || end==null){
            return;
        }
        // Equal dates pass; only a start later than the end cancels the save.
        if(start.after(end)){
            args.setCancel(true);
            throw new KDBizException(msg);
        }
    }


}
