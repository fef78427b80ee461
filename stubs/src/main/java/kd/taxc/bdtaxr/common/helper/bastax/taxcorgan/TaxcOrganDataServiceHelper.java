// Replacement for the sibling tax module's tax-organ data service: reads bastax_taxorgan rows from the store.
package kd.taxc.bdtaxr.common.helper.bastax.taxcorgan;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TaxcOrganDataServiceHelper {

    /**
     * The top of the tax organ's chain of parents (bastax_taxorgan.parent, by id; 0 or unset = none):
     * the first-level organ it belongs to. A failure with null data when the organ is not stored.
     */
    public static TaxResult<Long> getOneLevelTaxcOrganIdById(long taxofficeId) {
        DynamicObject organ = BusinessDataServiceHelper.loadSingle(taxofficeId, "bastax_taxorgan");
        if (organ == null) {
            return TaxResult.fail(String.format("税务机关（%s）不存在。", taxofficeId), null);
        }
        for (int depth = 0; depth < 100 && organ.getLong("parent_id") != 0L; depth++) {
            DynamicObject parent = BusinessDataServiceHelper.loadSingle(organ.getLong("parent_id"), "bastax_taxorgan");
            if (parent == null) {
                break;
            }
            organ = parent;
        }
        return TaxResult.success(organ.getLong("id"));
    }
}
