/*
 * Builds the business parameter map for a declaration request. It starts from the default
 * parameters and copies each listed business value from the request model under the same key, plus
 * the tax office and bill number.
 */
package kd.taxc.totf.formplugin.declare.initparam;

import java.util.Map;

import kd.taxc.bdtaxr.common.declare.initparam.DefaultInitParams;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;

public class GhjfslisInitParams extends DefaultInitParams {

    @Override
    public Map<String, String> buildBizParam(DeclareRequestModel requestModel) {
        Map<String, String> param = super.buildBizParam(requestModel);
        param.put("declaredate", requestModel.getBusinessValue("declaredate"));
        param.put("jbrysfzjlx", requestModel.getBusinessValue("jbrysfzjlx"));
        param.put("jbrphone", requestModel.getBusinessValue("jbrphone"));
        param.put("operatorno", requestModel.getBusinessValue("operatorno"));
		param.put("operator", requestModel.getBusinessValue("operator"));
        param.put("zspm", requestModel.getBusinessValue("zspm"));
        param.put("remark", requestModel.getBusinessValue("remark"));
        param.put("billno", requestModel.getBusinessValue("billno"));
        param.put("taxoffice", requestModel.getBusinessValue("taxoffice"));
        // The zero-declare flag comes from the "zerodeclare" system parameter of the "totf" app
        // for the request's org. It is stored as the string "true" or "false".
        boolean zerodeclare = SystemParamUtil.getZeroDeclareParameter("totf", "zerodeclare", requestModel.getOrgId());
        param.put("zerodeclare", String.valueOf(zerodeclare));
		return param;
    }
}
