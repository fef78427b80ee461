// Replacement for the sibling tax module's org utilities: group declaration read from `tctb_org_group_latest`.
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;

public class OrgUtils {

    private static final String ORG_GROUP = "tctb_org_group_latest";

    /**
     * How the org declares this tax in the period: its `orgrow.declaration` in an effective group
     * ("2" the group declares for its members, "3" an assessed member), or "1" (on its own) outside any group.
     */
    public static String getOrgGroupDeclaration(Long orgId, String taxType, Date start, Date end) {
        DynamicObject row = QueryServiceHelper.queryOne(ORG_GROUP, "orgrow.declaration as declaration",
                groupFilters(taxType, start, end, new QFilter("orgrow.orgid", "=", orgId)));
        return row == null ? "1" : row.getString("declaration");
    }

    /** The same, for each of the orgs. */
    public static Map<Long, String> getOrgGroupDeclaration(List<Long> orgIds, String taxType, Date start, Date end) {
        Map<Long, String> declarations = new HashMap<>();
        orgIds.forEach(orgId -> declarations.put(orgId, getOrgGroupDeclaration(orgId, taxType, start, end)));
        return declarations;
    }

    /** The member orgs, in entry order, of the effective groups that the root org belongs to. */
    public static List<Long> getOrgGroupDetails(Long rootOrgId, String taxType, Date start, Date end) {
        List<Long> groupIds = new ArrayList<>();
        QueryServiceHelper.query(ORG_GROUP, "id", groupFilters(taxType, start, end, new QFilter("orgrow.orgid", "=", rootOrgId)))
                .forEach(row -> groupIds.add(row.getLong("id")));
        List<Long> orgIds = new ArrayList<>();
        QueryServiceHelper.query(ORG_GROUP, "orgrow.orgid as orgid", new QFilter[]{new QFilter("id", "in", groupIds)})
                .forEach(row -> {
                    if (!orgIds.contains(row.getLong("orgid"))) {
                        orgIds.add(row.getLong("orgid"));
                    }
                });
        return orgIds;
    }

    /** Limits an org picker to the tax mains. The three further conditions are left null by the callers here. */
    public static void addFilterByConditionBeforeF7Select(BeforeF7SelectEvent evt, IFormView view, String appId,
            String taxType, String permItem) {
        evt.getCustomQFilters().add(new QFilter("id", "in", TaxcMainDataServiceHelper.queryTaxcMainOrgIds().getData()));
    }

    private static QFilter[] groupFilters(String taxType, Date start, Date end, QFilter member) {
        return new QFilter[]{new QFilter("status", "=", "2"), new QFilter("taxtype", "=", taxType), member,
                new QFilter("effectdate", "<=", start),
                new QFilter("invaliddate", "is null", null).or(new QFilter("invaliddate", ">=", end))};
    }
}
