// Stand-in for the host platform's service dispatcher: routes a call to the replacement service that it names.
package kd.bos.servicehelper;

import kd.taxc.bdtaxr.business.service.DeclareService;
import kd.taxc.bdtaxr.business.service.MultiDeclarePayApplyService;
import kd.taxc.bdtaxr.business.service.OrgCheckService;
import kd.taxc.bdtaxr.business.service.RuleEnginService;
import kd.taxc.bdtaxr.common.dto.RuleEngineDto;

public class DispatchServiceHelper {

    /**
     * Only the five service methods listed below are routed; any other throws, unlike the platform
     * dispatcher, which can reach any registered service.
     */
    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        switch (cloud + "." + app + "." + service + "." + method) {
            case "taxc.bdtaxr.RuleEnginService.getRuleEnginData":
                return RuleEnginService.getRuleEnginData((RuleEngineDto) args[0]);
            case "taxc.bdtaxr.MultiDeclarePayApplyService.manualPay":
                return MultiDeclarePayApplyService.manualPay((java.util.List<Long>) args[0]);
            case "taxc.bdtaxr.DeclareService.generateSbb":
                return DeclareService.generateSbb((String) args[0]);
            case "taxc.tctb.OrgCheckService.orgEnable":
                return OrgCheckService.orgEnable((Long) args[0], (Boolean) args[1]);
            case "taxc.tctb.OrgCheckService.isTaxPayerAuth":
                return OrgCheckService.isTaxPayerAuth((String) args[0], (String) args[1], (Boolean) args[2]);
            default:
                throw new UnsupportedOperationException("No service " + app + "." + service + "." + method);
        }
    }
}
