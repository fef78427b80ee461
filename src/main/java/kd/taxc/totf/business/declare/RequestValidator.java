/*
 * Checks a declaration request, throwing KDBizException with a localized or remote message at the
 * first failure. validateDeclareRequest requires orgId and executeTime, then runs the org-enabled,
 * taxpayer-authorization, qtsf-enabled and registration-time checks in that order, so each later
 * check runs only when the earlier ones have passed. The two org checks call the tctb
 * OrgCheckService remotely; the others read tax main data.
 */
package kd.taxc.totf.business.declare;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.TemplateEnum;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.DeclareRequest;

public class RequestValidator {

    private static final Log LOGGER = LogFactory.getLog(RequestValidator.class);


    /**
     * Returns normally only when every check passes; it produces no value.
     */
    public static void validateDeclareRequest(DeclareRequest requestVo) {
        if (EmptyCheckUtils.isEmpty(requestVo.getOrgId())) {
            throw new KDBizException(ResManager.loadKDString("请求参数错误，orgId为空", "RequestValidator_0", "taxc-totf", new Object[0]));
        } else if (EmptyCheckUtils.isEmpty(requestVo.getExecuteTime())) {
            throw new KDBizException(ResManager.loadKDString("请求参数错误，executeTime为空", "RequestValidator_1", "taxc-totf", new Object[0]));
        } else {
            try {
                // Any NumberFormatException inside this try, including one from the later checks,
                // is reported as a non-numeric org ID.
                long orgId = Long.parseLong(requestVo.getOrgId());
                //申报跳转前
                //1、基础参数校验
                orgEnable(orgId);
                isTaxPayerAuth(requestVo.getOrgId());
                isEnableTaxcCard(orgId);
                //2、当前确认申报的所属税期不得早于企业登记时间
                boolean verifyRegisterTimeSuccess = verifyRegistertime(requestVo.getOrgId(), requestVo.getExecuteTime());
                if (!verifyRegisterTimeSuccess) {
                    throw new KDBizException(ResManager.loadKDString("当前确认申报的所属税期不得早于企业登记时间", "RequestValidator_2", "taxc-totf", new Object[0]));
                } else {
                    return;
                }
            }
            catch (NumberFormatException e) {
                LOGGER.info("totf-logger: check not pass reason: " + e.getMessage());
                throw new KDBizException(ResManager.loadKDString("请求参数错误，组织ID包含非数字字符", "RequestValidator_3", "taxc-totf", new Object[0]));
            }
        }
    }
    
    private static void orgEnable(Long orgId) {
        // The remote result marks failure with a code of "true", compared ignoring case, and
        // failInfo as the message; any other code passes.
        Map<String, String> map = (Map)DispatchServiceHelper.invokeBizService("taxc", "tctb", "OrgCheckService", "orgEnable", new Object[]{orgId, true});
        if (StringUtils.equalsIgnoreCase(map.get("code"), "true")) {
            throw new KDBizException(map.get("failInfo"));
        }
    }

    private static void isTaxPayerAuth(String orgId) {
        // Same failure convention as orgEnable; the check runs against the declare page of
        // TemplateEnum.CCXWS.
        Map<String, String> map = (Map)DispatchServiceHelper.invokeBizService("taxc", "tctb", "OrgCheckService", "isTaxPayerAuth", new Object[]{orgId, TemplateEnum.CCXWS.getDeclarePage(), true});
        if (StringUtils.equalsIgnoreCase(map.get("code"), "true")) {
            throw new KDBizException(map.get("failInfo"));
        }
    }


    /**
     * 校验是否存在纳税主体
     * 或者 是否启用
     * @param orgid
     */
    private static void isEnableTaxcCard(Long orgid) {
        // A failed lookup throws with the service's own message; a successful one must report qtsf
        // as enabled.
        TaxResult<Boolean> result = TaxcMainDataServiceHelper.isTaxcMainQtsfEnableByOrgId(orgid);
        if (result.isSuccess()) {
            Boolean qtsfEnable = result.getData();
            if (!qtsfEnable) {
                throw new KDBizException(ResManager.loadKDString("其他税费税种尚未启用。", "RequestValidator_4", "taxc-totf", new Object[0]));
            }
        } else {
            throw new KDBizException(result.getMessage());
        }
    }



    /**
     * 校验申报跳转时检验当前确认申报的所属税期不得早于企业登记时间
     * @param orgId
     * @param executeTime
     * @return true-成功  false-失败
     */
    public static boolean verifyRegistertime(String orgId, Date executeTime) {
        // Fails only when a registration time exists and is after executeTime; registration on day
        // 10 with an execute time on day 5 of the same month gives false. A blank orgId, a failed
        // lookup or a missing registertime all pass.
        boolean isSuccess = true;
        if (StringUtil.isNotBlank(orgId)) {
            TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.parseLong(orgId));
            if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
                DynamicObject dynamicObject = result.getData();
                Date fregistertime = dynamicObject.getDate("registertime");
                if (Objects.nonNull(fregistertime)) {
                    if (fregistertime.after(executeTime)) {
                        return false;
                    }
                }
            }
        }
        return isSuccess;
    }


    /**
     * 校验申报项是否存在，当前始终返回 true
     * @param combineDeclare
     * @param engineModel
     * @param declareItemList
     * @return
     */
    public static boolean checkDeclareItemsExists(boolean combineDeclare, EngineModel engineModel, List<DynamicObject> declareItemList) {
        // Every argument is ignored; callers always get true.
        return true;
    }
}
