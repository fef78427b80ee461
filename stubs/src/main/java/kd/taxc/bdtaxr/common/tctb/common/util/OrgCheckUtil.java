// Replacement for the sibling tax module's org checks of a form.
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;

public class OrgCheckUtil {

    /** True (the org cannot be used, and the view tells why): the app's licence of the org always refuses. */
    public static boolean check(IFormView view, String orgId, String appId, String categoryType) {
        view.showErrorNotification(TaxcLicenseCheckDataServiceHelper.check(Long.valueOf(orgId), appId).getMessage());
        return true;
    }

    /** True (and an error shown) when the org is not an audited tax main. */
    public static boolean withoutLicenseCheck(IFormView view, String orgId, String appId, String categoryType) {
        TaxResult<Boolean> main = TaxcMainDataServiceHelper.isTaxcMainByOrgId(Long.valueOf(orgId));
        if (!Boolean.TRUE.equals(main.getData())) {
            view.showErrorNotification(main.getMessage());
            return true;
        }
        return false;
    }

    /** The org when the permitted orgs hold it, else the first permitted org, else null. */
    public static Long setDefaultOrg(IFormView view, long orgId, DynamicObjectCollection permittedOrgs) {
        if (permittedOrgs.stream().anyMatch(org -> org.getLong("id") == orgId)) {
            return orgId;
        }
        return permittedOrgs.isEmpty() ? null : permittedOrgs.get(0).getLong("id");
    }

    /** The user's default tax org: the request's org when it is a tax main, else the first tax main, else null. */
    public static Long setDefaultOrg(Long requestOrgId, Long userId, IFormView view) {
        if (requestOrgId != null && TaxcMainDataServiceHelper.isTaxcMainByOrgId(requestOrgId).isSuccess()) {
            return requestOrgId;
        }
        List<Long> mains = TaxcMainDataServiceHelper.queryTaxcMainOrgIds().getData();
        return mains.isEmpty() ? null : mains.get(0);
    }
}
