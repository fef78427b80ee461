// Replacement for the sibling tax module's org-tree utilities.
package kd.taxc.bdtaxr.common.tctb.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.MemoryStore;
import kd.bos.permission.api.HasPermOrgResult;

public class TreeUtils {

    /** The stored orgs (bos_org) that the result permits: all of them, or those it names. */
    public static DynamicObjectCollection queryOrgListHasPermission(HasPermOrgResult permOrgs, boolean onlyTaxOrg) {
        DynamicObjectCollection orgs = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType("bos_org"), null);
        for (DynamicObject org : MemoryStore.rows("bos_org")) {
            if (permOrgs.hasAllOrgPerm() || permOrgs.getHasPermOrgs().contains(org.getLong("id"))) {
                orgs.add(org);
            }
        }
        return orgs;
    }
}
