/*
 * Adds a save validator that checks each record's collection item and period against the
 * organization's collection item entries. Only two fixed item ids are accepted. For those, an
 * entry for the same item must exist and must cover the period. The period must also start on the
 * first day of a month, end on the last day of a month, span a whole month, season, half year or
 * year, and fit the covering entry's payment period. Each failure is added as a fatal message on
 * its record, and the later date checks are independent, so one record can collect several
 * messages.
 */
package kd.taxc.totf.opplugin.account;

import java.util.Collections;
import java.util.Date;
import java.util.List;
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
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class TysbAccountSaveOpPlugin extends AbstractOperationServicePlugIn {

    /**
     * Month counts from getMonthDiff that the switch maps to period kinds: 1 gives month, 3
     * season, 6 halfyear and 12 year.
     */
    public static final int TAXLIMIT_MONTH = 1;

    public static final int TAXLIMIT_SEASON = 3;

    public static final int TAXLIMIT_HALF_YEAR = 6;

    public static final int TAXLIMIT_YEAR = 12;

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : this.dataEntities) {
                    // zspm must be set. Its id string is compared with the two accepted item ids.
                    DynamicObject zspm = (DynamicObject) dataEntity.getValue("zspm");
                    String zspmId = zspm.getString("id");
                    if (!(String.valueOf(ZspmConstant.ID_GHJH_ZPSM).equals(zspmId) || String.valueOf(ZspmConstant.ID_GHCBJ_ZPSM).equals(zspmId))) {
                        addFatalErrorMessage(dataEntity, ResManager.loadKDString("此征收项目不是其他收入。",
                                "TysbAccountSaveOpPlugin_0", "taxc-totf", new Object[0]));
                    } else {
                        Date startdate = (Date) dataEntity.getValue("startdate");
                        Date enddate = (Date) dataEntity.getValue("enddate");
                        DynamicObject org = (DynamicObject) dataEntity.getValue("org");
                        // Queries by the org id. A failed or empty result gives the same
                        // missing-item message as an org with no entry for this item.
                        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainQtsfByOrgId(Collections.singletonList(org.getLong("id")));
                        if (result.isSuccess() && !EmptyCheckUtils.isEmpty(result.getData())) {
                            DynamicObject taxMain = result.getData().get(0);
                            DynamicObjectCollection qtsfentity = taxMain.getDynamicObjectCollection("qtsfentity");
                            List<DynamicObject> zspmCollect = qtsfentity.stream()
                                    .filter(s -> (zspmId.equals(s.getString("collectrate.id"))))
                                    .collect(Collectors.toList());
                            if (CollectionUtils.isEmpty(zspmCollect)) {
                                addFatalErrorMessage(dataEntity, ResManager.loadKDString("符合条件的征收品目不存在。",
                                        "TysbAccountSaveOpPlugin_1", "taxc-totf", new Object[0]));
                            } else {
                                // Needs an entry of the same item whose effective range covers the
                                // whole period. The start must be on or after effectivestart. A
                                // null effectiveend means the range has no end. An empty date
                                // matches no entry, so the record gets the period message.
                                List<DynamicObject> dateCollect = qtsfentity.stream()
                                        .filter(s -> (zspmId.equals(s.getString("collectrate.id"))))
                                        .filter(s -> (startdate != null && startdate.compareTo(s.getDate("effectivestart")) >= 0))
                                        .filter(s -> (enddate != null && (s.getDate("effectiveend") == null || enddate.compareTo(s.getDate("effectiveend")) <= 0)))
                                        .collect(Collectors.toList());
                                if (CollectionUtils.isEmpty(dateCollect)) {
                                    addFatalErrorMessage(dataEntity, ResManager.loadKDString("此税（费）款所属期不符合要求。",
                                            "TysbAccountSaveOpPlugin_2", "taxc-totf", new Object[0]));
                                } else {
                                    // Both dates are non-null here, because the date filter above
                                    // matches no entry when either one is missing.
                                    if (startdate != null && enddate != null) {
                                        // 所属期起必须为月第一天
                                        int dayOfDate = DateUtils.getDayOfDate(startdate);
                                        if (dayOfDate != 1) {
                                            addFatalErrorMessage(dataEntity, ResManager.loadKDString("税（费）款所属期起必须为月初第一天。",
                                                    "TysbAccountSaveOpPlugin_3", "taxc-totf", new Object[0]));
                                        }
                                        // 所属期止必须为月末最后一天
                                        int lastDayOfMonth = DateUtils.getDayOfDate(DateUtils.getLastDateOfMonth(enddate));
                                        int dayOfEndDate = DateUtils.getDayOfDate(enddate);
                                        if (lastDayOfMonth != dayOfEndDate) {
                                            addFatalErrorMessage(dataEntity, ResManager.loadKDString("税（费）款所属期止必须为月末最后一天。",
                                                    "TysbAccountSaveOpPlugin_4", "taxc-totf", new Object[0]));
                                        }
                                        // 所属期起止应为整月/整季/半年/整年
                                        int monthDiff = DateUtils.getMonthDiff(startdate, enddate);
                                        String taxlimit = null;
                                        // Month counts other than 1, 3, 6 or 12 leave taxlimit
                                        // null for validDateRange to judge.
                                        switch (monthDiff) {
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
                                        boolean isValidDate = DateUtils.validDateRange(taxlimit, startdate, enddate);
                                        if (!isValidDate) {
                                            addFatalErrorMessage(dataEntity, ResManager.loadKDString("税（费）款所属期起止范围必须是整月、整季、半年、整年。",
                                                    "TysbAccountSaveOpPlugin_5", "taxc-totf", new Object[0]));
                                        }

                                        // 所属期须符合征收品目的缴纳期限
                                        boolean validDateRange = DateUtils.validDateRange(dateCollect.get(0).getString("taxperiod"), startdate, enddate);
                                        if (!validDateRange) {
                                            addFatalErrorMessage(dataEntity, ResManager.loadKDString("征收品目的费款所属期不符合缴纳期限的要求。",
                                                    "TysbAccountSaveOpPlugin_6", "taxc-totf", new Object[0]));
                                        }
                                    }
                                }
                            }
                        } else {
                            addFatalErrorMessage(dataEntity, ResManager.loadKDString("符合条件的征收品目不存在。",
                                    "TysbAccountSaveOpPlugin_1", "taxc-totf", new Object[0]));
                        }
                    }
                }
            }
        });
    }
}
