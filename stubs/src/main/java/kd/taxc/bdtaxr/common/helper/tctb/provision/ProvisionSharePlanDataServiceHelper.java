// Replacement for the sibling tax module's provision share-plan service: rows of `tctb_provision_shareplan` in the store.
package kd.taxc.bdtaxr.common.helper.tctb.provision;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class ProvisionSharePlanDataServiceHelper {

    /** The plans of these orgs for the tax type and system that cover the period, one row per rule (ruleentity.rule). */
    public static TaxResult<DynamicObjectCollection> queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(
            List<Long> orgIds, Long taxTypeId, Long taxationSysId, Date start, Date end) {
        return TaxResult.success(QueryServiceHelper.query("tctb_provision_shareplan", "id,ruleentity.rule", new QFilter[]{
                new QFilter("org", "in", orgIds), new QFilter("taxtype", "=", taxTypeId),
                new QFilter("taxationsys", "=", taxationSysId), new QFilter("startdate", "<=", start),
                new QFilter("enddate", "is null", null).or(new QFilter("enddate", ">=", end))}));
    }
}
