/*
 * Checks water and soil conservation fee records before they are saved, and fills in their tax
 * period and rate. A single anonymous validator walks each record through a fixed chain: amount
 * ranges, the collection item, a license lookup for the organization, then a search of the
 * organization's tax-subject entries for one that matches the item, sub-item and declared period.
 * Most failed checks add a fatal error and skip the rest of that record's checks. getName and the
 * TAXLIMIT constants support the period checks, turning month counts and period codes into codes
 * and localized labels.
 */
package kd.taxc.totf.opplugin.account;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.CollectionUtils;
import kd.taxc.bdtaxr.common.constant.ZspmConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class WaterSoilAccountSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Runs once per validation over every record being saved; this.dataEntities holds them,
        // and errors attach to the individual record.
        e.getValidators().add(new AbstractValidator(){

            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : this.dataEntities) {
                    // 判断应缴费基数减除额的合法性
                    BigDecimal yjfjsjme = dataEntity.getValue("yjfjsjme") == null ? BigDecimal.ZERO : (BigDecimal) dataEntity.getValue("yjfjsjme");
                    // 应缴费基数
                    BigDecimal yjfjs = dataEntity.getValue("yjfjs") == null ? BigDecimal.ZERO : (BigDecimal) dataEntity.getValue("yjfjs");
                    // Missing amounts count as zero, so a record with neither value passes (0 ≤ 0
                    // ≤ 0); with yjfjs 100, a yjfjsjme of 120 or -1 fails.
                    if(yjfjsjme.compareTo(BigDecimal.ZERO) < 0 || yjfjsjme.compareTo(yjfjs) > 0){
                        addFatalErrorMessage(dataEntity, ResManager.loadKDString("“应缴费基数减除额”数值范围的规则为：0≤应缴费基数减除额≤应缴费基数。", "WaterSoilAccountSaveOp_14", "taxc-totf", new Object[0]));
                        continue;
                    }
                    // 判断扣除数的合法性
                    BigDecimal quickdeduction  = dataEntity.getValue("quickdeduction") == null ? BigDecimal.ZERO : (BigDecimal) dataEntity.getValue("quickdeduction");
                    // The upper bound is the base left after the deduction: with yjfjs 100 and
                    // yjfjsjme 30, quickdeduction may range from 0 to 70, so 80 fails. compareTo
                    // ignores scale, so 70.0 and 70.00 compare equal.
                    if (quickdeduction.compareTo(BigDecimal.ZERO) < 0
                            || quickdeduction.compareTo(yjfjs.subtract(yjfjsjme)) > 0) {
                        addFatalErrorMessage(dataEntity, ResManager.loadKDString("“扣除数”数值范围的规则为：0≤扣除数≤（应缴费基数-应缴费基数减除额）。", "WaterSoilAccountSaveOp_15", "taxc-totf", new Object[0]));
                        continue;
                    }

                    // 判断征收品目的合法性
                    DynamicObject zspm = (DynamicObject) dataEntity.getValue("zspm");
                    // The id is read as a string so it can be compared with String.valueOf of each
                    // constant below.
                    String zspmId = zspm.getString("id");
                    Boolean iszspm = String.valueOf(ZspmConstant.ID_STBCBCF_ZPSM).equals(zspmId)
                            || String.valueOf(ZspmConstant.ID_STBCBCF_JSQSR_ZPSM).equals(zspmId)
                            || String.valueOf(ZspmConstant.ID_STBCBCF_KCQSR_ZPSM).equals(zspmId)
                            || String.valueOf(ZspmConstant.ID_STBCBCF_QTSR_ZPSM).equals(zspmId);
                    // Only the four listed item ids pass; any other item stops this record here.
                    if (!iszspm) {
                        addFatalErrorMessage(dataEntity, ResManager.loadKDString("此征收项目不是水土保持补偿费。", "WaterSoilAccountSaveOp_0", "taxc-totf", new Object[0]));
                        continue;
                    }

                    // 判断组织是否许可激活
                    Date startdate = (Date) dataEntity.getValue("startdate");
                    Date enddate = (Date) dataEntity.getValue("enddate");
                    DynamicObject org = (DynamicObject) dataEntity.getValue("org");
                    // The license is checked for this organization's id under the "totf" code. No
                    // continue follows this check, so a flagged record still goes through the
                    // lookups below and can collect further errors.
                    TaxResult<Boolean> check = TaxcLicenseCheckDataServiceHelper.check(org.getLong("id"), "totf");
                    if(!check.isSuccess() || check.getData()){
                        addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("组织【%s】许可尚未激活，请先进行许可激活。", "WaterSoilAccountSaveOp_13", "taxc-totf", new Object[0]), org.getString("name")));
                    }

                    // 组织是否维护对应的征收品目
                    TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainQtsfByOrgId(Collections.singletonList(org.getLong("id")));
                    if(result.isSuccess() && !EmptyCheckUtils.isEmpty(result.getData())){
                        Object zszm = dataEntity.getValue("zszm");
                        DynamicObject taxMain = result.getData().get(0);
                        DynamicObjectCollection qtsfentity = taxMain.getDynamicObjectCollection("qtsfentity");
                        // An entry qualifies when its item matches and its effective window covers
                        // the whole period. It must start on or before startdate, and either have
                        // no end or end on or after enddate. An empty date passes its filter, and
                        // the record is then let through below without the period checks.
                        List<DynamicObject> dateCollect = qtsfentity.stream()
                                .filter(s -> zspmId.equals(s.getString("collectrate.id")))
                                .filter(s -> startdate == null || startdate.compareTo(s.getDate("effectivestart")) >= 0)
                                .filter(s -> enddate == null || s.getDate("effectiveend") == null || enddate.compareTo(s.getDate("effectiveend")) <= 0)
                                .collect(Collectors.toList());
                        // No entry for this item covers the whole period, so the sub-item search
                        // below would have nothing to look at.
                        if(CollectionUtils.isEmpty(dateCollect)){
                            addFatalErrorMessage(dataEntity, ResManager.loadKDString("当前税（费）款所属期不存在生效的申报项信息 ，请前往“基础设置>纳税主体信息”进行维护。", "WaterSoilAccountSaveOp_3", "taxc-totf", new Object[0]));
                            continue;
                        }
                        // 征收子目是否维护
                        Optional<DynamicObject> zspmOpt = null;
                        // With a sub-item set, an entry with the same sub-item id is needed;
                        // without one, an entry that has no sub-item is needed. If several entries
                        // qualify, the first in entry order is used.
                        if(zszm != null){
                            Long zszmId = ((DynamicObject) zszm).getLong("id");
                            zspmOpt = dateCollect.stream().filter(item -> zszmId.equals(item.getLong("collectitem.id"))).findFirst();
                        }else{
                            zspmOpt = dateCollect.stream().filter(item -> item.get("collectitem") == null).findFirst();
                        }
                        if(!zspmOpt.isPresent()){
                            addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("当前税务组织“%s”未设置相关征收品目，请前往“基础设置“进行维护。", "WaterSoilAccountSaveOp_2", "taxc-totf", new Object[0]), org.getString("name")));
                            continue;
                        }
                        // Without both dates the period checks cannot run, so the record passes,
                        // but taxperiod and rate are not copied onto it.
                        if(startdate == null || enddate == null){
                            continue;
                        }

                        // 税（费）款所属期校验
                        int monthDiff = DateUtils.getMonthDiff(startdate, enddate);
                        String taxlimit = null;
                        switch (monthDiff){
                            case TAXLIMIT_ONE:
                                taxlimit = "count";
                                break;
                            case TAXLIMIT_MONTH:
                                taxlimit = "month";
                                break;
                            case TAXLIMIT_SEASON:
                                taxlimit = "season";
                                break;
                            case TAXLIMIT_HALF_YEAR:
                                taxlimit = "halfyear";
                                break;
                            case TAXLIMIT_YEAR:
                                taxlimit = "year";
                                break;
                            default:
                                break;
                        }

                        // 校验日期格式
                        if(!"count".equals(taxlimit)){
                            int dayOfDate = DateUtils.getDayOfDate(startdate);
                            if(dayOfDate != 1){
                                addFatalErrorMessage(dataEntity, ResManager.loadKDString("税（费）款所属期起必须为月初第一天。", "WaterSoilAccountSaveOp_4", "taxc-totf", new Object[0]));
                                continue;
                            }
                            // enddate's day of month is compared with that of the last date of its
                            // own month, so ending on the 30th of a 31-day month fails.
                            int lastDayOfMonth = DateUtils.getDayOfDate(DateUtils.getLastDateOfMonth(enddate));
                            int dayOfEndDate = DateUtils.getDayOfDate(enddate);
                            if(lastDayOfMonth != dayOfEndDate){
                                addFatalErrorMessage(dataEntity, ResManager.loadKDString("税（费）款所属期止必须为月末最后一天。", "WaterSoilAccountSaveOp_5", "taxc-totf", new Object[0]));
                                continue;
                            }

                        }

                        // 所属期范围校验
                        boolean isValidDate = DateUtils.validDateRange(taxlimit, startdate, enddate);
                        if(!isValidDate){
                            addFatalErrorMessage(dataEntity, ResManager.loadKDString("税（费）款所属期起止范围必须是按次、整季、整年。", "WaterSoilAccountSaveOp_6", "taxc-totf", new Object[0]));
                            continue;
                        }
                        //所属期与纳税期限一致校验
                        if(!DateUtils.validDateRange(zspmOpt.get().getString("taxperiod"), startdate, enddate)){
                            addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("税（费）款所属期不符合纳税期限的要求，该申报项信息纳税期限为“%s”。", "WaterSoilAccountSaveOp_7", "taxc-totf", new Object[0]),
                                    WaterSoilAccountSaveOp.this.getName(zspmOpt.get().getString("taxperiod"))));
                            continue;
                        }
                        // Only records that pass every check reach this point. The matched entry's
                        // taxperiod and amountrate are written onto the record being saved.
                        dataEntity.setValue("taxperiod", zspmOpt.get().getString("taxperiod"));
                        dataEntity.setValue("rate", zspmOpt.get().getBigDecimal("amountrate"));
                    }else{
                        // Reached when the query fails or the organization has no tax-subject
                        // data.
                        addFatalErrorMessage(dataEntity, ResManager.loadKDString("符合条件的征收品目不存在。", "WaterSoilAccountSaveOp_1", "taxc-totf", new Object[0]));
                    }
                }
            }
        });
    }

    /**
     * Maps a period code to its localized label. Any value not listed, null included, gets the
     * per-count label.
     */
    private String getName(String taxLimit){
        if("month".equals(taxLimit)){
            return ResManager.loadKDString("月", "WaterSoilAccountSaveOp_8", "taxc-totf", new Object[0]);
        }else if("season".equals(taxLimit)){
            return ResManager.loadKDString("季", "WaterSoilAccountSaveOp_9", "taxc-totf", new Object[0]);
        }else if("halfyear".equals(taxLimit)){
            return ResManager.loadKDString("半年", "WaterSoilAccountSaveOp_10", "taxc-totf", new Object[0]);
        }else if("year".equals(taxLimit)){
            return ResManager.loadKDString("年", "WaterSoilAccountSaveOp_11", "taxc-totf", new Object[0]);
        }
        return ResManager.loadKDString("次", "WaterSoilAccountSaveOp_12", "taxc-totf", new Object[0]);
    }

    /**
     * Month differences used as switch cases in the validator. A difference of 0 means a per-count
     * period, which is exempt from the month-boundary checks.
     */
    private static final int TAXLIMIT_MONTH = 1;
    private static final int TAXLIMIT_SEASON = 3;
    private static final int TAXLIMIT_HALF_YEAR = 6;
    private static final int TAXLIMIT_YEAR = 12;
    private static final int TAXLIMIT_ONE = 0;
}
