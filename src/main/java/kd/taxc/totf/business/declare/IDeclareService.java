package kd.taxc.totf.business.declare;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;

/**
 * Builds the request model sent to bdtaxr generateSbb. DeclareServiceHelper.getService picks the
 * implementation by category.
 */
public interface IDeclareService {

    /**
     * 构建申报请求模型
     *
     * @param qtsfEntitys
     * @param orgId
     * @param templateType
     * @param executeTime
     * @param taxoffice
     * @param taxcatetory
     * @return kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel
     */
    DeclareRequestModel builderRequestModel(List<DynamicObject> qtsfEntitys, String orgId, String templateType, Date executeTime, Object taxoffice, String taxcatetory);

}
