// Replacement for the sibling tax module's tax-main (taxpayer master) data service: reads tctb_tax_main rows from the store.
package kd.taxc.bdtaxr.common.helper.tctb.taxcmain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * A tax main is a tctb_tax_main row: header taxorg (the org, by id), number (the org number), taxoffice,
 * registertime; entry categoryentryentity (taxtype, enable "1"/"0"); entry qtsfentity (collectrate,
 * collectitem, taxperiod, effectivestart, effectiveend, amountrate). An org with such a row is a tax main.
 */
public class TaxcMainDataServiceHelper {

    private static final String TAX_MAIN = "tctb_tax_main";

    /** The full tax mains of these orgs, in stored order. */
    public static TaxResult<List<DynamicObject>> queryTaxcMainQtsfByOrgId(List<Long> orgIds) {
        return TaxResult.success(load(orgIds));
    }

    public static TaxResult<List<DynamicObject>> queryTaxcMainByOrgIds(List<Long> orgIds) {
        return TaxResult.success(load(orgIds));
    }

    /** The org's tax main; a failure with null data when it has none. */
    public static TaxResult<DynamicObject> queryTaxcMainByOrgId(Long orgId) {
        List<DynamicObject> mains = load(Collections.singletonList(orgId));
        return mains.isEmpty() ? TaxResult.fail(notTaxMain(orgId), null) : TaxResult.success(mains.get(0));
    }

    /** The tax main whose org has this number; success with null data when there is none. */
    public static TaxResult<DynamicObject> queryTaxcMainByOrgNum(String orgNumber) {
        if (orgNumber == null || orgNumber.trim().isEmpty()) {
            return TaxResult.fail("税务组织编码为空。", null);
        }
        DynamicObject[] mains = BusinessDataServiceHelper.load(TAX_MAIN, "id", new QFilter[]{new QFilter("number", "=", orgNumber)});
        return TaxResult.success(mains.length == 0 ? null : mains[0]);
    }

    /** Success with TRUE for a tax main; otherwise a failure with FALSE. */
    public static TaxResult<Boolean> isTaxcMainByOrgId(Long orgId) {
        return load(Collections.singletonList(orgId)).isEmpty() ? TaxResult.fail(notTaxMain(orgId), Boolean.FALSE)
                : TaxResult.success(Boolean.TRUE);
    }

    public static TaxResult<Boolean> isTaxcMainByOrgIdAndIsTaxpayer(Long orgId) {
        return isTaxcMainByOrgId(orgId);
    }

    public static TaxResult<Boolean> isTaxcMainByOrgNum(String orgNumber) {
        TaxResult<DynamicObject> main = queryTaxcMainByOrgNum(orgNumber);
        return main.getData() == null ? TaxResult.fail(notTaxMain(orgNumber), Boolean.FALSE) : TaxResult.success(Boolean.TRUE);
    }

    /** Whether the org's tax main has the qtsf category enabled; a failure with FALSE when it has no tax main. */
    public static TaxResult<Boolean> isTaxcMainQtsfEnableByOrgId(Long orgId) {
        List<DynamicObject> mains = load(Collections.singletonList(orgId));
        if (mains.isEmpty()) {
            return TaxResult.fail(notTaxMain(orgId), Boolean.FALSE);
        }
        boolean enabled = mains.get(0).getDynamicObjectCollection("categoryentryentity").stream()
                .anyMatch(row -> "qtsf".equals(row.getString("taxtype")) && "1".equals(row.getString("enable")));
        return TaxResult.success(enabled);
    }

    /** The tax office ids of these orgs' tax mains (none for a main without an office). */
    public static TaxResult<List<Long>> queryTaxOfficeIdByOrgId(List<Long> orgIds) {
        List<Long> offices = new ArrayList<>();
        for (DynamicObject main : load(orgIds)) {
            long office = main.getLong("taxoffice_id");
            if (office != 0L) {
                offices.add(office);
            }
        }
        return TaxResult.success(offices);
    }

    /** The org ids of all tax mains. */
    public static TaxResult<List<Long>> queryTaxcMainOrgIds() {
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject main : BusinessDataServiceHelper.load(TAX_MAIN, "id", new QFilter[0])) {
            orgIds.add(main.getLong("taxorg_id"));
        }
        return TaxResult.success(orgIds);
    }

    private static List<DynamicObject> load(List<Long> orgIds) {
        if (orgIds == null || orgIds.isEmpty()) {
            return new ArrayList<>();
        }
        QFilter byOrg = new QFilter("taxorg_id", "in", orgIds);
        return new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load(TAX_MAIN, "id", new QFilter[]{byOrg})));
    }

    private static String notTaxMain(Object org) {
        return String.format("组织（%s）不是已审核的税务主体。", org);
    }
}
