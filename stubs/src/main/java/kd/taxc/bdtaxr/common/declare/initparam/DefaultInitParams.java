// Replacement for the sibling tax module's default parameters of a declaration's dynamic-row fetch.
package kd.taxc.bdtaxr.common.declare.initparam;

import java.util.HashMap;
import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;

public class DefaultInitParams {

    /** The request's business values, plus orgid and the period as skssqq/skssqz and startdate/enddate ("yyyy-MM-dd"). */
    public Map<String, String> buildBizParam(DeclareRequestModel requestModel) {
        Map<String, String> params = new HashMap<>(requestModel.getBusinessValues());
        params.put("orgid", requestModel.getOrgId() == null ? null : String.valueOf(requestModel.getOrgId()));
        params.put("skssqq", requestModel.getSkssqq());
        params.put("skssqz", requestModel.getSkssqz());
        params.put("startdate", requestModel.getSkssqq());
        params.put("enddate", requestModel.getSkssqz());
        return params;
    }
}
