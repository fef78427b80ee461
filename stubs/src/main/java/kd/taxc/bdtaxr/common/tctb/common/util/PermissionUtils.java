// Replacement for the sibling tax module's permission utilities: every user may act for every org.
package kd.taxc.bdtaxr.common.tctb.common.util;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.permission.api.HasPermOrgResult;
import kd.taxc.bdtaxr.common.helper.bos.perm.PermDataServiceHelper;

public class PermissionUtils {

    /** All orgs, each of the stored orgs by id. */
    public static HasPermOrgResult getAllPermOrgs(String appId, String entity, String permItem) {
        return new HasPermOrgResult(true, PermDataServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId(), null).getData());
    }

    /** The orgs the form's user may act for: all of them. */
    public static HasPermOrgResult getAllPermOrgs(IFormView view) {
        return getAllPermOrgs(null, null, null);
    }

    /** Whether the user of the view holds this permission item: always. */
    public static boolean hasSpecificPerm(IFormView view, String permItemId) {
        return true;
    }

    /** The user's default org: the request's org. */
    public static Long getDefaultOrgId() {
        return RequestContext.get().getOrgId();
    }

    public static Boolean getPermByUserIdOrg(Long orgId, Long userId, String appId, String entity, String permItem) {
        return Boolean.TRUE;
    }
}
