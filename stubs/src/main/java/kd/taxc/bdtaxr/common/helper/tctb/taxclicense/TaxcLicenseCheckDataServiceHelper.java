// Replacement for the sibling tax module's licence check: no licence key exists here, so every org still needs one.
package kd.taxc.bdtaxr.common.helper.tctb.taxclicense;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TaxcLicenseCheckDataServiceHelper {

    /** Whether the org still has to activate the app's licence: always true, a refusal with its reason. */
    public static TaxResult<Boolean> check(Long orgId, String appId) {
        return TaxResult.fail(String.format("组织（%s）的应用“%s”许可尚未激活，请先进行许可激活。", orgId, appId), Boolean.TRUE);
    }

    /** The same answer for each org: true, not activated. */
    public static TaxResult<Map<Long, Boolean>> checkBatch(List<Long> orgIds, String appId) {
        Map<Long, Boolean> answers = new LinkedHashMap<>();
        orgIds.forEach(orgId -> answers.put(orgId, Boolean.TRUE));
        return TaxResult.success(answers);
    }
}
