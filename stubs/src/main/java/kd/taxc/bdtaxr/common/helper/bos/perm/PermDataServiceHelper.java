// Replacement for the sibling tax module's permission data service: every user may act for every stored org.
package kd.taxc.bdtaxr.common.helper.bos.perm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class PermDataServiceHelper {

    /** The orgs the user holds the permission for in the org view: all stored orgs (bos_org). */
    public static TaxResult<List<Long>> getUserHasPermOrgs(long userId, String viewNumber) {
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject org : MemoryStore.rows("bos_org")) {
            orgIds.add(org.getLong("id"));
        }
        return TaxResult.success(orgIds);
    }
}
