/*
 * Drives the edit form of a tax accrual draft. It fills defaults for a new bill, keeps the accrual
 * plan and the period start and end in step with the tax organization and tax type, and fills a
 * single entry row with figures computed per tax type. Most refreshes go through loadDetailData,
 * which reads org, tax type and period from the model and hands entry row 0 to one loadNN method.
 * Later edits of that row's input columns recompute the dependent amounts in the taxTypeNNChanged
 * methods. Save, recalculation and new-accrual operations first check the header fields and the
 * period against the plan's cycle.
 */
package kd.taxc.totf.formplugin.sjjt;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.taxc.bdtaxr.common.constant.AccrualConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.license.plugin.common.AbstractLicenseCheckBillPlugin;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.ValidDataResultVo;
import kd.taxc.totf.business.engine.impl.WaterFundAccrualDataService;
import kd.taxc.totf.business.engine.impl.WhsyjsfAccrualDataService;
import kd.taxc.totf.business.sjjt.DraftService;
import kd.taxc.totf.common.enums.TaxTypeEnum;

/**
 * @Description 税金计提编辑页面插件页面
 */
public class DraftEditPlugin extends AbstractLicenseCheckBillPlugin implements BeforeF7SelectListener {
    /**
     * Field keys on the form model. The header keys are read and written through getModel, and
     * ENTRYENTITY names the entry grid whose row 0 holds the computed amounts.
     */
    public static final String ACCOUNTORG = "accountorg";
    public static final String ORG = "org";
    public static final String TAXTYPE = "taxtype";
    public static final String DRAFTTYPE = "drafttype";
    public static final String SKSSQQ = "skssqq";
    public static final String SKSSQZ = "skssqz";
    public static final String ACCRUALPLAN = "accrualplan";
    public static final String ZSXM = "zsxm";
    public static final String ZSPM = "zspm";
    public static final String ENTRYENTITY = "entryentity";
    public static final String TAXSYSTEM = "taxsystem";
    public static final String TAXAREAGROUP = "taxareagroup";
    public static final String CHECKJTD = "checkjtd";
    public static final String BILLSTATUS = "billstatus";
    public static final String ACCOUNTSETTYPE = "accountsettype";
    public static final String PZHC = "pzhc";

    /**
     * 删除计提单按钮标识
     */
    public static final String DELETEJTD = "deletejtd";
    /**
     * 新建计提单按钮标识
     */
    public static final String NEWJTD = "newjtd";
    /**
     * Each enum predicate is paired with the name predicate below it, and propertyChanged
     * recalculates only when both of a pair match. A jcx edit therefore recomputes for
     * TAXTYPE_024, TAXTYPE_026 and the 023/034/036 group, while a yssdl edit recomputes only in
     * that group. The name lists are rebuilt on each test.
     */
    private Predicate<TaxTypeEnum> taxType024_enum = taxTypeEnum -> TaxTypeEnum.TAXTYPE_024 == taxTypeEnum;
    private Predicate<String> name024 = name -> (Lists.newArrayList("yjfjs", "jcx", "kcs", "zsbl", "jmfe", "yjfe").contains(name));
    private Predicate<TaxTypeEnum> taxType026_enum = taxTypeEnum -> TaxTypeEnum.TAXTYPE_026 == taxTypeEnum;
    private Predicate<String> name026 = name -> (Lists.newArrayList("yzsr", "jcx", "yjfe", "jmfe").contains(name));
    private Predicate<TaxTypeEnum> taxType023_034_036_enum = taxTypeEnum -> TaxTypeEnum.TAXTYPE_023 == taxTypeEnum || TaxTypeEnum.TAXTYPE_034 == taxTypeEnum || TaxTypeEnum.TAXTYPE_036 == taxTypeEnum;
    private Predicate<String> name023_034_036 = name -> (Lists.newArrayList("jcx", "yssdl", "jmfe").contains(name));

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both org pickers send their lookup to beforeF7Select on this plugin, which adds a
        // different filter per field.
        BasedataEdit accountorgBase = this.getView().getControl(ACCOUNTORG);
        accountorgBase.addBeforeF7SelectListener(this);
        BasedataEdit orgBase = getView().getControl(ORG);
        orgBase.addBeforeF7SelectListener(this);

        addItemClickListeners(new String[]{"tbmain"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // A context variable of "true" marks a new bill created by switching the main org. Any
        // other value, including null, takes the normal new-bill path.
        String isChangingMainOrg = (String) this.getModel().getContextVariable("isChangingMainOrg");
        if (!"true".equals(isChangingMainOrg)) {
            // 新建单据 获取组织并设置默认值
            Long orgId = RequestContext.get().getOrgId();
            // doSetTaxOrg sets ORG only when OrgCheckUtil yields a default for this org and the
            // current user.
            doSetTaxOrg(orgId);
        } else {
            // 变更主组织 校验当前组织是否该单据使用
            String newOrgValue = (String) this.getModel().getContextVariable("newOrgValue");
            if (StringUtil.isNotEmpty(newOrgValue)) {
                // The chosen org is kept only when the helper reports true for it. Otherwise ORG
                // is cleared and an error is shown, and the remaining defaults below still run.
                TaxResult<Boolean> existByOrgId = TaxcMainDataServiceHelper.isTaxcMainByOrgIdAndIsTaxpayer(Long.parseLong(newOrgValue));
                if (existByOrgId.getData()) {
                    this.getModel().setValue(ORG, Long.parseLong(newOrgValue));
                } else {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "DraftEditPlugin_21", "taxc-totf", new Object[]{}));
                    this.getModel().setValue(ORG, null);
                }
            }
        }
        // Order matters from here. The accounting org is derived from ORG, and the start date is
        // set before doSetSkssqzAndResetSkssqq needs it to find the plan and derive the end date.
        // loadDetailData runs last because it needs org, tax type and both dates.
        doSetAccountOrg();
        // New bills default to TAXTYPE_023. Its number selects the TAXTYPE item and its draft type
        // fills DRAFTTYPE.
        TaxTypeEnum typeEnum = TaxTypeEnum.TAXTYPE_023;
        String draftType = typeEnum.getDraftType();
        String number = typeEnum.getNumber();
        this.getModel().setItemValueByNumber(TAXTYPE, number);
        this.getModel().setValue(DRAFTTYPE, draftType);
        this.getModel().setValue(SKSSQQ, DateUtils.getFirstDateOfMonth(new Date()));
        this.getModel().setValue(TAXSYSTEM, AccrualConstant.TAXSYSTEM_CHINA);
        this.getModel().setValue(TAXAREAGROUP, AccrualConstant.TAXAREAGROUP_CHINA);
        this.getModel().setValue(ACCOUNTSETTYPE, "");
        this.getModel().setValue(BILLSTATUS, "A");
        this.getModel().setValue(PZHC, "0");
        doSetSkssqzAndResetSkssqq();
        loadDetailData();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The view-linked-accrual and delete buttons are enabled only when the bill's
        // generatebusinessdoc flag is true. afterDoOperation repeats this after newjtd or
        // deletejtd succeed.
        boolean generatebusinessdoc = this.getModel().getDataEntity().getBoolean("generatebusinessdoc");
        this.getView().setEnable(generatebusinessdoc, new String[]{CHECKJTD, DELETEJTD});

        String taxType = Optional.ofNullable((DynamicObject) this.getModel().getValue(TAXTYPE)).map(s -> s.getString("number")).orElseGet(() -> null);
        // A no-op runnable keeps the loaded entry rows, so only column visibility, tips and
        // headers are set for the stored tax type. Nothing happens when the tax type is null.
        doSetEntityList(taxType, () -> {
        });
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set supplies the new value.
        ChangeData changeData = e.getChangeSet()[0];
        String name = e.getProperty().getName();
        Object newValue = changeData.getNewValue();
        List<String> allColumns = DraftService.getAllColumns();
        String taxType = Optional.ofNullable((DynamicObject) this.getModel().getValue(TAXTYPE)).map(s -> s.getString("number")).orElseGet(() -> null);
        // An org change re-derives the accounting org, looks up the plan and period again, and
        // reloads the row figures.
        if (ORG.equals(name)) {
            doSetAccountOrg();
            doSetSkssqzAndResetSkssqq();
            loadDetailData();
        } else if (TAXTYPE.equals(name)) {
            // The plan lookup uses the tax type id, so it is redone before branching. With the tax
            // type cleared it runs with id 0L.
            doSetSkssqzAndResetSkssqq();
            if (newValue == null) {
                this.getModel().setValue(SKSSQZ, null);
                this.getModel().setValue(DRAFTTYPE, null);
                // Clearing the tax type leaves one empty row with an empty zsxm and no zspm.
                Optional.ofNullable(this.getModel().getEntryEntity(ENTRYENTITY)).ifPresent(s -> doClearAndSet(null));
            } else {
                String number = ((DynamicObject) newValue).getString("number");
                // The entry is rebuilt to one row for the new tax type before tips and headers are
                // applied. Then DRAFTTYPE is set and loadDetailData fills that row.
                doSetEntityList(number, () -> doClearAndSet(number));
                TaxTypeEnum taxTypeEnum = TaxTypeEnum.get(number);
                this.getModel().setValue(DRAFTTYPE, taxTypeEnum.getDraftType());
                loadDetailData();
            }
        } else if (SKSSQQ.equals(name)) {
            // Clearing the start only clears the end. A new start snaps both dates to the plan's
            // cycle and reloads the row.
            if (newValue == null) {
                this.getModel().setValue(SKSSQZ, null);
            } else {
                doSetSkssqzAndResetSkssqq();
                loadDetailData();
            }
        } else if (allColumns.contains(name)) {
            // An edit to any entry amount column needs a tax type, otherwise a business exception
            // stops the change.
            if (StringUtil.isBlank(taxType)) {
                throw new KDBizException(ResManager.loadKDString("请先选择税种类型。", "DraftEditPlugin_0", "taxc-totf", new Object[]{}));
            }
            TaxTypeEnum taxTypeEnum = TaxTypeEnum.get(taxType);
            // Only the input columns of the matching tax type trigger a recalculation. TAXTYPE_025
            // and TAXTYPE_027 have no branch, so edits to their rows are not recomputed here.
            if (taxType024_enum.test(taxTypeEnum) && name024.test(name)) {
                taxType24Changed();
            } else if (taxType026_enum.test(taxTypeEnum) && name026.test(name)) {
                taxType26Changed();
            } else if (taxType023_034_036_enum.test(taxTypeEnum) && name023_034_036.test(name)) {
                taxType23_34_36Changed();
            }
        }
    }

    /**
     * ********************
     * 行编辑变更单据详细计算
     **********************
     */

    /**
     * 36-印花税、23-车船使用税、34-房产税
     * 计费依据=(应税项-减除项)*yssdl
     * 应纳费额=计费依据*费率或费额-速算扣除数
     * 计提应纳费额=应纳费额-减免费额-已缴费额
     * 变更触发条件：减除项、yssdl、减免费额
     */
    public void taxType23_34_36Changed() {
        // Reads and writes only row 0. Example: ysx 1000, jcx 200 and yssdl 0.5 give jfyj 400.00.
        // With flhdwse 0.03 and sskcs 2, ynfe = 12 - 2 = 10.00. With jmfe 1 and yjfe 3, jtynfe =
        // 6.00. Each step is rounded half-up to two places before the next step uses it.
        DynamicObject rowEntity = this.getModel().getEntryRowEntity("entryentity", 0);
        if (rowEntity != null) {
            BigDecimal ysx = rowEntity.getBigDecimal("ysx"); // 应税项
            BigDecimal jcx = rowEntity.getBigDecimal("jcx"); // 减除项
            BigDecimal flhdwse = rowEntity.getBigDecimal("flhdwse"); // 费率或固定额
            BigDecimal yssdl = rowEntity.getBigDecimal("yssdl");
            BigDecimal sskcs = rowEntity.getBigDecimal("sskcs");// 速算扣除数
            BigDecimal jmfe = rowEntity.getBigDecimal("jmfe"); //// 减免费额
            BigDecimal yjfe = rowEntity.getBigDecimal("yjfe"); //// 已缴费额
            BigDecimal jfyj = ysx.subtract(jcx).multiply(yssdl).setScale(2, BigDecimal.ROUND_HALF_UP);
            BigDecimal ynfe = jfyj.multiply(flhdwse).subtract(sskcs).setScale(2, BigDecimal.ROUND_HALF_UP);
            BigDecimal jtynfe = ynfe.subtract(jmfe).subtract(yjfe).setScale(2, BigDecimal.ROUND_HALF_UP);
            // 更新前台
            this.getModel().setValue("jfyj", jfyj, 0);
            this.getModel().setValue("ynfe", ynfe, 0);
            this.getModel().setValue("jtynfe", jtynfe, 0);
        }
    }

    /**
     * 26-文化事业建设费
     */
    public void taxType26Changed() {
        // Example: yzsr 10000 and jcx 2000 give jfxse 8000.00, and feerate 0.03 gives ynfe 240.00.
        // Then jmfe 40 and yjfe 100 leave jtynfe 100.00. No quick deduction or ratio enters this
        // formula.
        DynamicObject rowEntity = this.getModel().getEntryRowEntity("entryentity", 0);
        if (rowEntity != null) {
            BigDecimal yzsr = rowEntity.getBigDecimal("yzsr"); // 应征收入
            BigDecimal jcx = rowEntity.getBigDecimal("jcx"); // 减除项
            // 计费基数（jfxse）:= 应征收入 - 减除项
            BigDecimal feerate = rowEntity.getBigDecimal("feerate"); // 费率
            BigDecimal jmfe = rowEntity.getBigDecimal("jmfe"); //// 减免费额
            BigDecimal yjfe = rowEntity.getBigDecimal("yjfe"); //// 已缴费额
            BigDecimal jfxse = yzsr.subtract(jcx).setScale(2, BigDecimal.ROUND_HALF_UP);
            BigDecimal ynfe = jfxse.multiply(feerate).setScale(2, BigDecimal.ROUND_HALF_UP);
            BigDecimal jtynfe = ynfe.subtract(jmfe).subtract(yjfe).setScale(2, BigDecimal.ROUND_HALF_UP);
            // 更新前台
            this.getModel().setValue("jfxse", jfxse, 0);
            this.getModel().setValue("ynfe", ynfe, 0);
            this.getModel().setValue("jtynfe", jtynfe, 0);
        }
    }

    /**
     * 24-水资源费
     * 计费依据=应缴费基数（计费单位）-减除项（基础免征用量）
     * 应纳费额=(计费依据*征收标准-速算扣除数)*征收比例
     * 计提应纳费额=应纳费额-减免费额-已缴费额
     * 变更触发条件：应缴费基数、减除项、速算扣除数、征收比例、减免费额、已缴费额
     */
    public void taxType24Changed() {
        // Example: yjfjs 500 and jcx 100 give jfyj 400.00. zsbz 1.2 gives 480, minus kcs 30 is
        // 450, and times zsbl 0.8 gives ynfe 360.00. jmfe 10 and yjfe 50 then leave jtynfe 300.00.
        // The ratio is applied after the deduction, so zsbl 0 makes ynfe zero.
        DynamicObject rowEntity = this.getModel().getEntryRowEntity("entryentity", 0);
        if (rowEntity != null) {
            BigDecimal yjfjs = rowEntity.getBigDecimal("yjfjs"); // 应缴费基数（计费单位）
            BigDecimal jcx = rowEntity.getBigDecimal("jcx"); // 减除项（基础免征用量）
            BigDecimal zsbz = rowEntity.getBigDecimal("zsbz"); // 征收标准
            BigDecimal kcs = rowEntity.getBigDecimal("kcs");// 速算扣除数
            BigDecimal zsbl = rowEntity.getBigDecimal("zsbl");// 征收比例
            BigDecimal jfyj = yjfjs.subtract(jcx).setScale(2, BigDecimal.ROUND_HALF_UP);
            BigDecimal ynfe = jfyj.multiply(zsbz).subtract(kcs).multiply(zsbl).setScale(2, BigDecimal.ROUND_HALF_UP);
            BigDecimal jmfe = rowEntity.getBigDecimal("jmfe"); //// 减免费额
            BigDecimal yjfe = rowEntity.getBigDecimal("yjfe"); //// 已缴费额
            BigDecimal jtynfe = ynfe.subtract(jmfe).subtract(yjfe).setScale(2, BigDecimal.ROUND_HALF_UP);
            // 更新前台
            this.getModel().setValue("jfyj", jfyj, 0);
            this.getModel().setValue("ynfe", ynfe, 0);
            this.getModel().setValue("jtynfe", jtynfe, 0);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The operation key decides which checks run. save, recal and newjtd share the same header
        // validation.
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if ("save".equals(operateKey) || "recal".equals(operateKey) || NEWJTD.equals(operateKey)) {
            // 校验当前页面
            check(args, ORG, ResManager.loadKDString("税务组织不能为空。", "DraftEditPlugin_1", "taxc-totf", new Object[]{}));
            check(args, ACCOUNTORG, ResManager.loadKDString("核算组织不能为空。", "DraftEditPlugin_20", "taxc-totf", new Object[]{}));
            check(args, TAXTYPE, ResManager.loadKDString("税种不能为空。", "DraftEditPlugin_2", "taxc-totf", new Object[]{}));
            check(args, ACCRUALPLAN, ResManager.loadKDString("计税方案不能为空。", "DraftEditPlugin_3", "taxc-totf", new Object[]{}));
            check(args, SKSSQQ, ResManager.loadKDString("所属税期起不能为空。", "DraftEditPlugin_4", "taxc-totf", new Object[]{}));
            check(args, SKSSQZ, ResManager.loadKDString("所属税期止不能为空。", "DraftEditPlugin_5", "taxc-totf", new Object[]{}));
            // The period check only cancels and notifies, so for save the jtynsesum total below is
            // still written.
            ValidDataResultVo validDataResultVo = checkPeriodIsSame();
            if (!validDataResultVo.getSuccess()) {
                args.setCancel(true);
                this.getView().showErrorNotification(validDataResultVo.getMessage());
            }
        }
        // Submit skips the header checks but still refreshes the total. Rows are summed starting
        // from zero, so an empty entry gives 0.
        if ("save".equals(operateKey) || "submit".equals(operateKey)) {
            // 保存单据时根据分录的“计提应纳费额”累计更新“计提应纳费额合计”字段
            this.getModel().setValue("jtynsesum", this.getModel().getEntryEntity("entryentity").stream().map(s -> s.getBigDecimal(
                    "jtynfe")).reduce(BigDecimal.ZERO, BigDecimal::add));
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // After recal, the row figures are recomputed from the current header values.
        if ("recal".equals(operateKey)) {
            loadDetailData();
        } else if (CHECKJTD.equals(operateKey)) {
            // 查看关联计提单
            String orgId = Optional.ofNullable((DynamicObject) this.getModel().getValue(ORG)).map(s -> s.getString("id")).orElseGet(() -> "0");
            String taxsystemId = Optional.ofNullable((DynamicObject) this.getModel().getValue(TAXSYSTEM)).map(s -> s.getString("id")).orElseGet(() -> "0");

            // 获取当前的billno
            String number = (String) this.getModel().getValue("billno");
            openProvistonBillPage(orgId, taxsystemId, number);
        } else if ((NEWJTD.equals(operateKey)||DELETEJTD.equals(operateKey)) && args.getOperationResult().isSuccess()) {

            // The flag is read again after the operation, and the buttons follow it only when
            // newjtd or deletejtd succeeded.
            boolean generatebusinessdoc = this.getModel().getDataEntity().getBoolean("generatebusinessdoc");
            this.getView().setEnable(generatebusinessdoc, new String[]{CHECKJTD, DELETEJTD});
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The org picker is limited to permitted orgs unless the user holds permission on all
        // orgs. The OrgUtils filter is added in both cases.
        if (ORG.equals(beforeF7SelectEvent.getProperty().getName())) {
            HasPermOrgResult permOrgResult = PermissionUtils.getAllPermOrgs(this.getView());
            if (EmptyCheckUtils.isNotEmpty(permOrgResult) && !permOrgResult.hasAllOrgPerm()) {
                List<Long> orgList = permOrgResult.getHasPermOrgs();
                List<QFilter> customQFilters = beforeF7SelectEvent.getCustomQFilters();
                customQFilters.add(new QFilter("id", "in", orgList));
            }
            OrgUtils.addFilterByConditionBeforeF7Select(beforeF7SelectEvent, getView(), null, null, null);
        } else if (ACCOUNTORG.equals(beforeF7SelectEvent.getProperty().getName())) {
            DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
            // Without a tax org no filter is added, so the accounting-org picker is not narrowed.
            if (org == null) {
                return;
            }

            Long taxOrg = org.getLong("id");
            Date startDate = (Date) this.getModel().getValue(SKSSQQ);
            Date endDate = (Date) this.getModel().getValue(SKSSQZ);

            // Accounting orgs are limited to those related to the tax org for the current start
            // and end dates. Either date may be null when the period is unset.
            List<Long> orgRelations = TaxOrgTakeRelationServiceHelper.getOrgTakeRelation(
                    Collections.singletonList(taxOrg), startDate, endDate);
            List<QFilter> customQFilters = beforeF7SelectEvent.getCustomQFilters();
            customQFilters.add(new QFilter("id", "in", orgRelations));
        }
    }


    /**
     * 设置入口表
     *
     * @param taxtype
     */
    private void doSetEntityList(String taxtype, Runnable runnable) {
        // 设置入口表
        doVisible(taxtype);
        // The runnable runs after visibility is set and before tips and headers. afterBindData
        // passes a no-op, while the tax type change passes the entry rebuild.
        runnable.run();
        doTips(taxtype);
        doSetName(taxtype);
    }

    // tip提示
    private void doTips(String taxtype) {
        // Each key from DraftService.getTips is an entry column, and its tip text is set through
        // createTip.
        if (taxtype == null) {
            return;
        }

        Map<String, String> tips = DraftService.getTips(taxtype);
        tips.forEach((k, v) -> {
            createTip(k, v);
        });
    }

    // 设置列名
    private void doSetName(String taxtype) {
        if (taxtype == null) {
            return;
        }
        TaxTypeEnum taxTypeEnum = TaxTypeEnum.get(taxtype);
        EntryGrid grid = this.getControl(ENTRYENTITY);

        // TAXTYPE_026 shows jcx under a different header. Every other type resets it, so that
        // header never carries over after switching type.
        if (TaxTypeEnum.TAXTYPE_026 == taxTypeEnum) {
            // 减除项改为减除额
            grid.setColumnProperty("jcx", "header", new LocaleString(ResManager.loadKDString("减除额", "DraftEditPlugin_7", "taxc-totf", new Object[]{})));
        } else {
            grid.setColumnProperty("jcx", "header", new LocaleString(ResManager.loadKDString("减除项", "DraftEditPlugin_8", "taxc-totf", new Object[]{})));
        }

        // The 023/034/036 group uses tax-and-fee headers and all other types use the fee headers.
        // Both branches set all five columns, so a switch fully overwrites them.
        if (TaxTypeEnum.TAXTYPE_023 == taxTypeEnum || TaxTypeEnum.TAXTYPE_034 == taxTypeEnum || TaxTypeEnum.TAXTYPE_036 == taxTypeEnum) {
            // （计费依据）、（应纳费额）、（减免费额）、（已缴费额）、（计提应纳费额）列更名
            grid.setColumnProperty("jfyj", "header", ResManager.loadKDString("计税（费）依据", "DraftEditPlugin_10", "taxc-totf", new Object[]{}));
            grid.setColumnProperty("ynfe", "header", ResManager.loadKDString("应纳税（费）额", "DraftEditPlugin_11", "taxc-totf", new Object[]{}));
            grid.setColumnProperty("jmfe", "header", ResManager.loadKDString("减免税（费）额", "DraftEditPlugin_12", "taxc-totf", new Object[]{}));
            grid.setColumnProperty("yjfe", "header", ResManager.loadKDString("已缴税（费）额", "DraftEditPlugin_13", "taxc-totf", new Object[]{}));
            grid.setColumnProperty("jtynfe", "header", ResManager.loadKDString("计提应纳税（费）额", "DraftEditPlugin_14", "taxc-totf", new Object[]{}));
        } else {
            grid.setColumnProperty("jfyj", "header", ResManager.loadKDString("计费依据", "DraftEditPlugin_15", "taxc-totf", new Object[]{}));
            grid.setColumnProperty("ynfe", "header", ResManager.loadKDString("应纳费额", "DraftEditPlugin_16", "taxc-totf", new Object[]{}));
            grid.setColumnProperty("jmfe", "header", ResManager.loadKDString("减免费额", "DraftEditPlugin_17", "taxc-totf", new Object[]{}));
            grid.setColumnProperty("yjfe", "header", ResManager.loadKDString("已缴费额", "DraftEditPlugin_18", "taxc-totf", new Object[]{}));
            grid.setColumnProperty("jtynfe", "header", ResManager.loadKDString("计提应纳费额", "DraftEditPlugin_19", "taxc-totf", new Object[]{}));
        }
    }

    // 处理列的展示
    private void doVisible(String taxtype) {
        if (taxtype == null) {
            return;
        }
        // Columns listed for the tax type are shown, and every other column in the full list is
        // hidden. removeAll works on the list that getAllColumns returned.
        List<String> listColumns = DraftService.getListColumns(taxtype);
        listColumns.forEach(s -> this.getView().setVisible(Boolean.TRUE, s));
        List<String> allColumns = DraftService.getAllColumns();
        allColumns.removeAll(listColumns);
        allColumns.forEach(s -> this.getView().setVisible(Boolean.FALSE, s));
    }

    // 清除删除入口表并设置默认行
    private void doClearAndSet(String taxtype) {
        // All rows are deleted and exactly one row is created, which the row-0 recalculations and
        // loadDetailData rely on.
        this.getModel().deleteEntryData(ENTRYENTITY);
        int newEntryRow = this.getModel().createNewEntryRow(ENTRYENTITY);
        // An empty tax type gives an empty zsxm and a null zspm number.
        this.getModel().setValue(ZSXM, StringUtil.isEmpty(taxtype) ? "" : TaxTypeEnum.get(taxtype).getZsxm(), newEntryRow);
        this.getModel().setItemValueByNumber(ZSPM, taxtype, newEntryRow);
    }

    // 设置tip提示
    private void createTip(String key, String msg) {
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        // The tip map holds a text type and content keyed only by the zh_CN locale. It is set as
        // the column's tips property.
        Map tip = new HashMap(16);
        Map content = new HashMap(16);
        content.put("zh_CN", msg);
        tip.put("content", content);
        tip.put("type", "text");
        entryGrid.setColumnProperty(key, "tips", tip);
    }

    /**
     * 设置税务组织
     *
     * @param orgId
     */
    private void doSetTaxOrg(Long orgId) {
        // 新建单据 获取组织并设置默认值
        long currUserId = RequestContext.get().getCurrUserId();
        // With no default, ORG stays empty and later steps treat the org as missing.
        Long defaultOrgId = OrgCheckUtil.setDefaultOrg(orgId, currUserId, this.getView());
        if (defaultOrgId != null) {
            this.getModel().setValue(ORG, defaultOrgId);
        }
    }

    /**
     * 设置核算主体
     */
    private void doSetAccountOrg() {
        // With no ORG nothing changes. Otherwise the account org from DraftService is used. Only
        // when that is null and the tax org has fisaccounting set is the tax org itself used. When
        // neither holds, ACCOUNTORG is set to null.
        Optional.ofNullable((DynamicObject) this.getModel().getValue(ORG)).ifPresent(s -> {
            Long accountOrg = DraftService.setDefaultAccountOrg(s.getLong("id"));
            if (accountOrg == null && s.getBoolean("fisaccounting")) {
                this.getModel().setValue(ACCOUNTORG, s.getLong("id"));
            } else {
                this.getModel().setValue(ACCOUNTORG, accountOrg);
            }
        });
    }

    // 基础校验
    public void check(BeforeDoOperationEventArgs args, String field, String msg) {
        Object value = this.getModel().getValue(field);
        // Cancelling and throwing together stops the operation and shows msg to the user.
        if (value == null) {
            args.setCancel(true);
            throw new KDBizException(msg);
        }
    }

    /**
     * 校验所选计提方案周期对不对
     * 所属税期止为11月, 计提方案周期为月 所属税期起应该为11.1；
     * 所属税期止为11月, 计提方案周期为季 所属税期起应该为10.1；
     * 所属税期止为11月, 计提方案周期为年 所属税期起应该为1.1；
     *
     * @return
     */
    public ValidDataResultVo checkPeriodIsSame() {
        // A missing plan gives an empty cycle, and any cycle other than month, season or year
        // passes. Example: with a month cycle and a start on the 17th, start differs from the
        // first day of end's month. The check fails, and the message appends that first day as
        // formatted by DateUtils.
        String limit = Optional.ofNullable((DynamicObject) this.getModel().getValue(ACCRUALPLAN)).map(s -> s.getString("cycle")).orElseGet(() -> "");
        Date start = (Date) this.getModel().getValue(SKSSQQ);
        Date end = (Date) this.getModel().getValue(SKSSQZ);
        String msg = ResManager.loadKDString("所属税期起应该为：", "DraftEditPlugin_6", "taxc-totf", new Object[]{});
        if ("month".equals(limit) && start.compareTo(DateUtils.getFirstDateOfMonth(end)) != 0) {
            return ValidDataResultVo.fail(msg + DateUtils.format(DateUtils.getFirstDateOfMonth(end)));
        } else if ("season".equals(limit) && start.compareTo(DateUtils.getFirstDateOfSeason(end)) != 0) {
            return ValidDataResultVo.fail(msg + DateUtils.format(DateUtils.getFirstDateOfSeason(end)));
        } else if ("year".equals(limit) && start.compareTo(DateUtils.getFirstDateOfYear(end)) != 0) {
            return ValidDataResultVo.fail(msg + DateUtils.format(DateUtils.getFirstDateOfYear(end)));
        }
        return ValidDataResultVo.success();
    }


    /**
     * 取计税方案，并按其周期重设所属税期起止
     */
    public void doSetSkssqzAndResetSkssqq() {
        // A missing org or tax type is looked up with id 0L. The plan is searched over the start
        // date's month, from the start to that month's last day.
        Long orgId = Optional.ofNullable((DynamicObject) this.getModel().getValue(ORG)).map(s -> s.getLong("id")).orElseGet(() -> 0L);
        Long taxTypeId = Optional.ofNullable((DynamicObject) this.getModel().getValue(TAXTYPE)).map(s -> s.getLong("id")).orElseGet(() -> 0L);
        Date startdate = (Date) this.getModel().getValue(SKSSQQ);
        Long planId = DraftService.getPlanId(orgId, taxTypeId, AccrualConstant.TAXSYSTEM_CHINA, startdate, DateUtils.getLastDateOfMonth(startdate));
        // The plan is stored first so its cycle can be read from the model's referenced object.
        this.getModel().setValue(ACCRUALPLAN, planId);
        String limit = Optional.ofNullable((DynamicObject) this.getModel().getValue(ACCRUALPLAN)).map(s -> s.getString("cycle")).orElseGet(() -> "");
        // Without a plan only the end is cleared, and the start stays as it was.
        if (planId == null || planId == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前组织在所选税期无可用的计税方案。", "DraftEditPlugin_9", "taxc-totf",
                    new Object[]{}));
            // 无可用计税方案时，清空所属税期止
            this.getModel().setValue(SKSSQZ, null);
        } else {
            // Each cycle first derives the end from the start, then moves the start to the first
            // day of the end's period, so a start inside a period snaps back. With a month cycle,
            // a start on the 17th gives an end on that month's last day and then a start on the
            // 1st. Any other cycle leaves both dates untouched.
            if ("month".equals(limit)) {
                this.getModel().setValue(SKSSQZ, DateUtils.getLastDateOfMonth((Date) this.getModel().getValue(SKSSQQ)));
                this.getModel().setValue(SKSSQQ, DateUtils.getFirstDateOfMonth((Date) this.getModel().getValue(SKSSQZ)));
            }
            if ("season".equals(limit)) {
                this.getModel().setValue(SKSSQZ, DateUtils.getLastDateOfSeason((Date) this.getModel().getValue(SKSSQQ)));
                this.getModel().setValue(SKSSQQ, DateUtils.getFirstDateOfSeason((Date) this.getModel().getValue(SKSSQZ)));
            }
            if ("year".equals(limit)) {
                this.getModel().setValue(SKSSQZ, DateUtils.getLastDateOfYear((Date) this.getModel().getValue(SKSSQQ)));
                this.getModel().setValue(SKSSQQ, DateUtils.getFirstDateOfYear((Date) this.getModel().getValue(SKSSQZ)));
            }
        }
    }


    /**
     * 汇总列的值；税率和比例列取第一个大于0的值
     *
     * @param field
     * @param rows
     * @return
     */
    private BigDecimal getData(String field, DynamicObjectCollection rows) {
        // Null or empty rows give zero. Example: amount values 10 and 20 sum to 30. taxrate values
        // 0, null, 0.6 and 0.9 give 0.6, the first positive value, and give zero when none is
        // positive.
        if (CollectionUtils.isEmpty(rows)) {
            return BigDecimal.ZERO;
        }
        if ("taxrate".equals(field) || "ratio".equals(field)) {
            return rows.stream().filter(s -> s.get(field) != null && s
                            .getBigDecimal(field).compareTo(BigDecimal.ZERO) > 0).map(s -> s
                            .getBigDecimal(field))
                    .findFirst()
                    .orElseGet(() -> BigDecimal.ZERO);
        }
        return rows.stream().map(s -> s.getBigDecimal(field)).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * Returns the first positive value of field in row order, whatever the field. It returns zero
     * when rows are empty or no value is positive. load27 uses it for head counts so that rows are
     * not summed.
     */
    private BigDecimal getLatestData(String field, DynamicObjectCollection rows) {
        if (CollectionUtils.isEmpty(rows)) {
            return BigDecimal.ZERO;
        }
        return rows.stream().filter(s -> s.get(field) != null && s
                        .getBigDecimal(field).compareTo(BigDecimal.ZERO) > 0).map(s -> s
                        .getBigDecimal(field))
                .findFirst()
                .orElseGet(() -> BigDecimal.ZERO);
    }

    /**
     * Integer form of getLatestData: the first value above 0 read with getInt, else 0.
     */
    private Integer getIntData(String field, DynamicObjectCollection rows) {
        if (CollectionUtils.isEmpty(rows)) {
            return 0;
        }
        return rows.stream().filter(s -> s.get(field) != null && s
                        .getInt(field) > 0).map(s -> s
                        .getInt(field))
                .findFirst()
                .orElseGet(() -> 0);
    }

    /**
     * 请求数据
     */
    private void loadDetailData() {
        // Nothing happens without both a tax type number and an org.
        Long orgId = Optional.ofNullable((DynamicObject) this.getModel().getValue(ORG)).map(s -> s.getLong("id")).orElseGet(() -> null);
        Long taxTypeId = Optional.ofNullable((DynamicObject) this.getModel().getValue(TAXTYPE)).map(s -> s.getLong("id")).orElseGet(() -> null);
        String taxType = Optional.ofNullable((DynamicObject) this.getModel().getValue(TAXTYPE)).map(s -> s.getString("number")).orElseGet(() -> null);
        Date start = (Date) this.getModel().getValue(SKSSQQ);
        Date end = (Date) this.getModel().getValue(SKSSQZ);

        if (!StringUtil.isBlank(taxType) && orgId != null) {
            TaxTypeEnum taxTypeEnum = TaxTypeEnum.get(taxType);
            DynamicObjectCollection entryRows = this.getModel().getEntryEntity(ENTRYENTITY);
            // With no entry rows the method returns before the view is refreshed.
            if (CollectionUtils.isEmpty(entryRows)) {
                return;
            }
            DynamicObject rowEntity = entryRows.get(0);
            // zsxm and zspm_id on row 0 are refreshed even when dates are missing, but the amounts
            // are refreshed only when both dates are set.
            rowEntity.set("zsxm", taxTypeEnum.getZsxm());
            rowEntity.set("zspm_id", taxTypeId);
            if (start != null && end != null) {
                // 023-车船使用税、024-水资源费、025-残疾人保障金、026-文化事业建设费、027-就业保障金、034-房产税、036-印花税
                if (TaxTypeEnum.TAXTYPE_024 == taxTypeEnum) {
                    // Only these tax types have a loader. For any other type the row keeps its
                    // amounts.
                    load24(orgId, taxTypeId, start, end, taxTypeEnum, rowEntity);
                } else if (TaxTypeEnum.TAXTYPE_025 == taxTypeEnum) {
                    load25(orgId, taxTypeId, start, end, taxTypeEnum, rowEntity);
                } else if (TaxTypeEnum.TAXTYPE_026 == taxTypeEnum) {
                    load26(orgId, taxTypeId, start, end, taxTypeEnum, rowEntity);
                } else if (TaxTypeEnum.TAXTYPE_023 == taxTypeEnum || TaxTypeEnum.TAXTYPE_034 == taxTypeEnum || TaxTypeEnum.TAXTYPE_036 == taxTypeEnum) {
                    load23_34_36(orgId, taxTypeId, start, end, taxTypeEnum, rowEntity);
                } else if (TaxTypeEnum.TAXTYPE_027 == taxTypeEnum) {
                    load27(orgId, taxTypeId, start, end, taxTypeEnum, rowEntity);
                }
            }
            // The loaders write straight onto the row object rather than through setValue. The
            // grid is therefore refreshed explicitly and the form action is sent to the client.
            this.getView().updateView(ENTRYENTITY);
            this.getView().sendFormAction(this.getView());
        }
    }

    /**
     * 应缴费基数取水资源费计提数据
     * 计费依据=应缴费基数-减除项
     * 应纳费额=(计费依据*征收标准-速算扣除数)*征收比例
     */
    private void load24(Long orgId, Long taxTypeId, Date start, Date end, TaxTypeEnum taxTypeEnum, DynamicObject
            rowEntity) {
        // 计费单元
        long id = DBUtils.getLongId(null);
        // A fresh id from DBUtils.getLongId is passed with the org and period, and the returned
        // amount becomes yjfjs.
        BigDecimal yjfjs = WaterFundAccrualDataService.doCalcDetails(orgId, start, end, id);
        rowEntity.set("yjfjs", yjfjs);
        // jcx, kcs, zsbl, jmfe and yjfe are kept from the row as entered, while yjfjs and zsbz are
        // fetched again.
        BigDecimal jcx = rowEntity.getBigDecimal("jcx");
        BigDecimal jfyj = yjfjs.subtract(jcx).setScale(2, BigDecimal.ROUND_HALF_UP);
        rowEntity.set("jfyj", jfyj);
        BigDecimal zsbz = DraftService.getFeeRate(orgId, taxTypeEnum, start, end);
        rowEntity.set("zsbz", zsbz);
        // 应纳费额=(计费依据*征收标准-速算扣除数)*征收比例
        BigDecimal kcs = rowEntity.getBigDecimal("kcs");
        BigDecimal zsbl = rowEntity.getBigDecimal("zsbl");
        BigDecimal ynfe = jfyj.multiply(zsbz).subtract(kcs).multiply(zsbl).setScale(2, BigDecimal.ROUND_HALF_UP);
        rowEntity.set("ynfe", ynfe);
        BigDecimal jmfe = rowEntity.getBigDecimal("jmfe");
        BigDecimal yjfe = rowEntity.getBigDecimal("yjfe");
        rowEntity.set("jtynfe", ynfe.subtract(jmfe).subtract(yjfe).setScale(2, BigDecimal.ROUND_HALF_UP));
    }

    /**
     * 残保金按台账取数
     * 应纳费额=(计费依据*征收标准-速算扣除数)*征收比例
     */
    private void load25(Long orgId, Long taxTypeId, Date start, Date end, TaxTypeEnum taxTypeEnum, DynamicObject rowEntity) {
        // 计费单元
        DynamicObjectCollection account = DraftService.queryByAccount(taxTypeEnum, orgId, taxTypeId, start, end);
        // Ledger rows from queryByAccount supply every input. Most columns are summed over the
        // rows by getData, while zsbl takes the first positive taxrate.
        BigDecimal yjfjs = getData("taxableitem", account);
        rowEntity.set("yjfjs", yjfjs);
        BigDecimal jcx = getData("deductitem", account);
        rowEntity.set("jcx", jcx);
        BigDecimal jfyj = yjfjs.subtract(jcx).setScale(2, BigDecimal.ROUND_HALF_UP);
        rowEntity.set("jfyj", jfyj);
        BigDecimal zsbz = DraftService.getFeeRate(orgId, taxTypeEnum, start, end);
        rowEntity.set("zsbz", zsbz);
        // 应纳费额=(计费依据*征收标准-速算扣除数)*征收比例
        BigDecimal kcs = getData("quickdeduction", account);
        rowEntity.set("kcs", kcs);
        // An empty ledger uses a ratio of ONE instead of getData's zero, so the ratio alone does
        // not zero the fee.
        BigDecimal zsbl = CollectionUtils.isEmpty(account) ? BigDecimal.ONE: getData("taxrate", account);
        rowEntity.set("zsbl", zsbl);
        BigDecimal ynfe = jfyj.multiply(zsbz).subtract(kcs).multiply(zsbl).setScale(2, BigDecimal.ROUND_HALF_UP);
        rowEntity.set("ynfe", ynfe);
        BigDecimal jmfe = getData("deductionamount", account);
        rowEntity.set("jmfe", jmfe);
        BigDecimal yjfe = getData("bqyjse", account);
        rowEntity.set("yjfe", yjfe);
        rowEntity.set("jtynfe", ynfe.subtract(jmfe).subtract(yjfe).setScale(2, BigDecimal.ROUND_HALF_UP));
    }

    /**
     * 文化事业建设费：应纳费额=(应征收入-减除额)*费率
     */
    private void load26(Long orgId, Long taxTypeId, Date start, Date end, TaxTypeEnum taxTypeEnum, DynamicObject rowEntity) {
        // 减除项台账
        DynamicObjectCollection account = DraftService.queryTaxableDeductItemAccount(orgId, start, end);
        // 应征收入
        long id = DBUtils.getLongId(null);
        // yzsr comes from the accrual service for a fresh id, and jcx is the sum of amount in the
        // deduction ledger. jmfe and yjfe keep the row's values.
        BigDecimal yzsr = WhsyjsfAccrualDataService.doCalcDetails(orgId, start, end, id);
        rowEntity.set("yzsr", yzsr);
        BigDecimal jcx = getData("amount", account);
        rowEntity.set("jcx", jcx);
        BigDecimal jfxse = yzsr.subtract(jcx).setScale(2, BigDecimal.ROUND_HALF_UP);
        rowEntity.set("jfxse", jfxse);
        BigDecimal feerate = DraftService.getFeeRate(orgId, taxTypeEnum, start, end);
        rowEntity.set("feerate", feerate);
        BigDecimal ynfe = jfxse.multiply(feerate).setScale(2, BigDecimal.ROUND_HALF_UP);
        rowEntity.set("ynfe", ynfe);
        BigDecimal jmfe = rowEntity.getBigDecimal("jmfe");
        BigDecimal yjfe = rowEntity.getBigDecimal("yjfe");
        rowEntity.set("jtynfe", ynfe.subtract(jmfe).subtract(yjfe).setScale(2, BigDecimal.ROUND_HALF_UP));
    }
    /**
     * 按就业台账取数
     * 平均工资=工资总额÷职工人数，保留两位小数
     * 应纳费额=(职工人数×比例-已安排人数)×平均工资，四舍五入保留两位小数，小于0时取0
     */
    private void load27(Long orgId, Long taxTypeId, Date start, Date end, TaxTypeEnum taxTypeEnum, DynamicObject rowEntity) {
        // Example: salary rows summing to 600000, staffnumbernew 50, ratio 0.015 and
        // disablednumbernew 0 give an average of 12000.00 and ynfe = (0.75 - 0) × 12000 = 9000.00.
        // With 1 already arranged it would be -0.25 × 12000 = -3000, which is raised to 0.
        DynamicObjectCollection account = DraftService.queryEmploymentFund(orgId, start, end);
        // 员工薪资总额
        BigDecimal snzzzgzze = getData("salary", account);
        rowEntity.set("snzzzgzze", snzzzgzze);

        // 人数，取第一个大于0的值
        BigDecimal snzzzgrs = getLatestData("staffnumbernew", account);
        // Head counts take the first positive row value rather than a sum across rows.
        rowEntity.set("snzzzgrsnew", snzzzgrs);
        // 比例
        BigDecimal zapcjrjybl = getData("ratio", account);
        rowEntity.set("zapcjrjybl", zapcjrjybl);
        // 已安排人数，取第一个大于0的值
        BigDecimal snsjapcjrjyrs = getLatestData("disablednumbernew", account);
        rowEntity.set("snsjapcjrjyrsnew", snsjapcjrjyrs);

        // 平均工资=员工薪资总额÷人数，保留两位小数
        BigDecimal snzzzgnpjgz = BigDecimalUtil.divideObject(snzzzgzze, snzzzgrs, 2);
        // A null result from divideObject is stored and used as zero, so ynfe is zero as well.
        rowEntity.set("snzzzgnpjgz", snzzzgnpjgz == null ? BigDecimal.ZERO : snzzzgnpjgz);
        // 应纳费额=(人数×比例-已安排人数)×平均工资，按“四舍五入”保留两位小数
        BigDecimal ynfe = snzzzgrs.multiply(zapcjrjybl).subtract(snsjapcjrjyrs).multiply(
                snzzzgnpjgz == null ? BigDecimal.ZERO : snzzzgnpjgz).setScale(2, BigDecimal.ROUND_HALF_UP);
        // 应纳费额小于0时取0
        if (ynfe.compareTo(BigDecimal.ZERO) < 0) {
            ynfe = BigDecimal.ZERO;
        }
        rowEntity.set("ynfe", ynfe);
        BigDecimal jmfe = getData("deductionamount", account);
        rowEntity.set("jmfe", jmfe);
        BigDecimal yjfe = getData("bqyjse", account);
        rowEntity.set("yjfe", yjfe);

        // The floor at zero applies to ynfe only, so jtynfe can still go below zero after jmfe and
        // yjfe are subtracted.
        rowEntity.set("jtynfe", ynfe.subtract(jmfe).subtract(yjfe).setScale(2, BigDecimal.ROUND_HALF_UP));
    }

    // 023-车船使用税、034-房产税、036-印花税
    private void load23_34_36(Long orgId, Long taxTypeId, Date start, Date end, TaxTypeEnum taxTypeEnum, DynamicObject rowEntity) {
        // All inputs come from the ledger rows. An empty ledger uses yssdl ONE, so jfyj reduces to
        // ysx - jcx, which is zero because both sums are zero.
        DynamicObjectCollection account = DraftService.queryByAccount(taxTypeEnum, orgId, taxTypeId, start, end);
        // 计费依据:=(应税项-减除项)*yssdl
        BigDecimal ysx = getData("taxableitem", account);
        BigDecimal jcx = getData("deductitem", account);
        BigDecimal yssdl = CollectionUtils.isEmpty(account) ? BigDecimal.ONE: getData("taxrate", account);

        rowEntity.set("ysx", ysx);
        rowEntity.set("jcx", jcx);
        rowEntity.set("yssdl", yssdl);

        BigDecimal jfyj = ysx.subtract(jcx).multiply(yssdl).setScale(2, BigDecimal.ROUND_HALF_UP);
        rowEntity.set("jfyj", jfyj);
        // flhdwse is the fee rate for the org, tax type and period.
        BigDecimal flhdwse = DraftService.getFeeRate(orgId, taxTypeEnum, start, end);
        rowEntity.set("flhdwse", flhdwse);
        // 应纳费额=计费依据*费率或费额-速算扣除数
        BigDecimal sskcs = getData("quickdeduction", account);
        rowEntity.set("sskcs", sskcs);

        BigDecimal ynfe = jfyj.multiply(flhdwse).subtract(sskcs).setScale(2, BigDecimal.ROUND_HALF_UP);
        rowEntity.set("ynfe", ynfe);
        BigDecimal jmfe = getData("deductionamount", account);
        rowEntity.set("jmfe", jmfe);
        BigDecimal yjfe = getData("bqyjse", account);
        rowEntity.set("yjfe", yjfe);

        rowEntity.set("jtynfe", ynfe.subtract(jmfe).subtract(yjfe).setScale(2, BigDecimal.ROUND_HALF_UP));
    }

    /**
     * 查看关联计提单时，需跳转至计提单列表
     * @param orgId
     * @param taxsystem
     */
    private void openProvistonBillPage(String orgId, String taxsystem,String draftBillNo) {
        // Opens the list of the itp_proviston_taxes form in a new main tab. The custom params mark
        // the call as coming from the draft and carry the bill number, org and tax system.
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId("itp_proviston_taxes");
        listShowParameter.setFormId("bos_list");
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 传入参数
        Map<String, Object> customParams = Maps.newHashMap();
        // 来自草稿箱
        customParams.put("isFromDraft", "true");
        //草稿箱编号
        customParams.put("entitynumber",draftBillNo);
        customParams.put("orgId", orgId);
        customParams.put("taxsystem", taxsystem);
        // taxtype.number is every enum number joined with commas, not just this bill's tax type.
        customParams.put("taxtype.number", Arrays.stream(TaxTypeEnum.values()).map(s -> s.getNumber()).collect(
                Collectors.joining(",")));

        listShowParameter.setCustomParams(customParams);
        getView().showForm(listShowParameter);
    }
}
