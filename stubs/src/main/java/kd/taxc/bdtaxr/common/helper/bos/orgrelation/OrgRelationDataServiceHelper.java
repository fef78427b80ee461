// Replacement for the sibling tax module's org-relation service: rows of `bos_org_relation` (taxorg, org, isdefault) in the store.
package kd.taxc.bdtaxr.common.helper.bos.orgrelation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgRelationDataServiceHelper {

    /** The accounting orgs related to a tax org, under "data", each as {orgId, isDefault}. */
    public static Map<String, Object> getOrgRelationAccountToTax(Long taxOrg, boolean onlyEnabled) {
        List<HashMap<String, Object>> orgs = new ArrayList<>();
        QueryServiceHelper.query("bos_org_relation", "org,isdefault", new QFilter[]{new QFilter("taxorg", "=", taxOrg)})
                .forEach(row -> {
                    HashMap<String, Object> org = new HashMap<>();
                    org.put("orgId", row.getLong("org"));
                    org.put("isDefault", row.getBoolean("isdefault"));
                    orgs.add(org);
                });
        Map<String, Object> result = new HashMap<>();
        result.put("data", orgs);
        return result;
    }
}
