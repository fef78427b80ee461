// Replacement for the sibling tax module's tax-org take relation: rows of `bos_org_relation` (taxorg, org) in the store.
package kd.taxc.bdtaxr.common.tctb.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TaxOrgTakeRelationServiceHelper {

    /** The accounting orgs that these tax orgs take; the relation does not change within a period. */
    public static List<Long> getOrgTakeRelation(List<Long> taxOrgs, Date start, Date end) {
        List<Long> orgs = new ArrayList<>();
        QueryServiceHelper.query("bos_org_relation", "org", new QFilter[]{new QFilter("taxorg", "in", taxOrgs)})
                .forEach(row -> {
                    if (!orgs.contains(row.getLong("org"))) {
                        orgs.add(row.getLong("org"));
                    }
                });
        return orgs;
    }
}
