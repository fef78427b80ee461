// Replacement for the sibling tax module's licence check of a form's org; the licence always refuses.
package kd.taxc.bdtaxr.common.tctb.helper;

import kd.bos.form.IFormView;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;

public class LicenseCheckServiceHelper {

    /** True (blocked, and the view shows why): the app's licence of the org is never active. */
    public static boolean check(String orgId, IFormView view, String appId) {
        Long org = orgId == null || orgId.trim().isEmpty() ? null : Long.valueOf(orgId.trim());
        view.showErrorNotification(TaxcLicenseCheckDataServiceHelper.check(org, appId).getMessage());
        return true;
    }
}
