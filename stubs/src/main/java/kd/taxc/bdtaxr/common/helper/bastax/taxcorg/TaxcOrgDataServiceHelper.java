// Replacement for the sibling tax module's tax-org data service: orgs (bos_org) read from the store.
package kd.taxc.bdtaxr.common.helper.bastax.taxcorg;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TaxcOrgDataServiceHelper {

    /** The id of the org with this number; a failure with null data when there is none. */
    public static TaxResult<Long> queryTaxcOrgIdByOrgNum(String orgNumber) {
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id", new QFilter[]{new QFilter("number", "=", orgNumber)});
        return org == null ? TaxResult.fail(String.format("税务组织（%s）不存在。", orgNumber), null)
                : TaxResult.success(org.getLong("id"));
    }
}
