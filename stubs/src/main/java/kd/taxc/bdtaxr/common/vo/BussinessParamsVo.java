// Replacement for the sibling tax module's parameters of a dynamic-row fetch.
package kd.taxc.bdtaxr.common.vo;

import java.util.Map;

public class BussinessParamsVo {

    private final String orgId;
    private final Map<String, Object> extendParams;

    public BussinessParamsVo(String orgId, Map<String, Object> extendParams) {
        this.orgId = orgId;
        this.extendParams = extendParams;
    }

    /** The declaring org's id as text. */
    public String getOrgId() {
        return orgId;
    }

    /** The template's init params, the request's extend params over them, and "sbbid" (Long). */
    public Map<String, Object> getExtendParams() {
        return extendParams;
    }
}
