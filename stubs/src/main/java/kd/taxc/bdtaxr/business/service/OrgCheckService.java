// Replacement for the sibling tax module's org check service (tctb's OrgCheckService, reached through the dispatcher).
package kd.taxc.bdtaxr.business.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;

/** Each check answers a map: `code` "true" when the check failed, with `failInfo` saying why; "false" when it passed. */
public class OrgCheckService {

    /** The org must be a stored bos_org row that is not disabled (enable "0"). */
    public static Map<String, String> orgEnable(Long orgId, Boolean showMessage) {
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        if (org == null) {
            return answer(String.format("组织（%s）不存在。", orgId));
        }
        return answer("0".equals(org.getString("enable")) ? String.format("组织（%s）已禁用。", orgId) : null);
    }

    /** Only a tax main (taxpayer) may open a declaration page. */
    public static Map<String, String> isTaxPayerAuth(String orgId, String declarePage, Boolean showMessage) {
        TaxResult<Boolean> taxMain = TaxcMainDataServiceHelper.isTaxcMainByOrgId(Long.valueOf(orgId));
        return answer(taxMain.isSuccess() && Boolean.TRUE.equals(taxMain.getData()) ? null : taxMain.getMessage());
    }

    private static Map<String, String> answer(String failInfo) {
        Map<String, String> map = new HashMap<>();
        map.put("code", String.valueOf(failInfo != null));
        map.put("failInfo", failInfo);
        return map;
    }
}
