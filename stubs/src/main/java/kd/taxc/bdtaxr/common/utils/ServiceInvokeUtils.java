// Replacement for the sibling tax module's caller of the tax-policy (tpo) app's services.
package kd.taxc.bdtaxr.common.utils;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class ServiceInvokeUtils {

    /** Calls the tpo app's service; a failure carries the reason when the service cannot be reached. */
    @SuppressWarnings("unchecked")
    public static <T> TaxResult<T> invokeTaxcTpoService(Class<?> resultType, String service, String method, Object[] args) {
        try {
            return TaxResult.success((T) DispatchServiceHelper.invokeBizService("taxc", "tpo", service, method, args));
        } catch (UnsupportedOperationException e) {
            return TaxResult.fail(e.getMessage(), null);
        }
    }
}
