/*
 * Gatekeeping checks that run before other tax-fee ledgers or declarations are built for an
 * organization. Each check shows a message on the given view and returns false on failure, or
 * returns true when generation may go on. checkOrg first rejects an organization set to
 * zero-declare for the water conservancy fund. It then rejects one whose group declaration mode
 * for "sljsjj" at collectDate is "3", so only the first failing message is shown.
 * checkOrgLicenseAndZeroDeclare narrows the organization's registration to the template's
 * collection items. When the operating-status check does not return FALSE, it passes only if one
 * of those items is set to zero-declare.
 */
package kd.taxc.totf.business.zerodeclare;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.ZspmEnum;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;

public class ZeroDeclareHelper {

    public static boolean checkOrg(IFormView view, DynamicObject org, Date collectDate){
        long orgId = org.getLong("id");
        String orgName = org.getString("name");
        // 判断组织是否申报为零申报，为零申报的组织不生成台账，直接跳过
        boolean zerodeclare = SystemParamUtil.getZeroDeclareParameter("totf", "zerodeclare", orgId);
        if (zerodeclare){
            view.showErrorNotification(String.format(ResManager.loadKDString("【%s】组织的水利建设基金为零申报，不生成下方数据行", "ZeroDeclareHelper_0", "taxc-totf", new Object[0]), orgName));
            return false;
        }
        // 判断组织是否为被汇总组织，为被汇总组织不生成台账，直接跳过
        String declaration = OrgUtils.getOrgGroupDeclaration(orgId, "sljsjj", collectDate, collectDate);
        // Mode "3" is the summarized-member case named in the message below. Both date bounds are
        // collectDate, so the mode is read for that single day.
        if ("3".equals(declaration)){
            view.showErrorNotification(String.format(ResManager.loadKDString("【%s】组织为被汇总组织，不能生成台账", "ZeroDeclareHelper_1", "taxc-totf", new Object[0]), orgName));
            return false;
        }
        return true;
    }

    /**
     * 校验组织的经营状态，经营状态校验不通过且没有认定为零申报的征收品目时给出提示
     * @param view 页面
     * @param templateType 模板类型
     * @param orgId 组织ID
     * @param declareDate  申报所属期起
     * @return 校验是否通过
     */
    public static boolean checkOrgLicenseAndZeroDeclare(IFormView view, String templateType, Long orgId, Date declareDate) {
        //1.获取纳税所属期限及对应的征收方式
        Map<String, Map<String, Date>> skssqzMap = DateUtils.getTaxLimitSkssqzMap(declareDate);
        //2.根据模板类型，获取相应的征收品目
        List<Long> tempZspmIds = ZspmEnum.getZspmIdsByTemplateType(templateType);
        //3.查询组织的其他税费认定信息
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainQtsfByOrgId(Collections.singletonList(orgId));
        // If the registration query fails or returns no data, the check passes without consulting
        // the operating status.
        if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
            // The reference date is one month before declareDate. An entry counts only if it
            // starts strictly before that date, has no end or ends strictly after it, has a
            // taxperiod that is a key of skssqzMap, and has a collection item belonging to the
            // template. Only the first registration record is examined.
            Date date = DateUtils.addMonth(declareDate, -1);
            //4.根据有效期、纳税所属期限及模板征收品目过滤出征收品目
            List<Long> zspmIds = result.getData().get(0).getDynamicObjectCollection("qtsfentity").stream()
                    .filter(s -> s.getDate("effectivestart").before(date)
                            && (s.getDate("effectiveend") == null || s.getDate("effectiveend").after(date))
                            && skssqzMap.get(s.getString("taxperiod")) != null
                            && tempZspmIds.contains(s.getLong("collectrate.id")))
                    .map(d -> d.getLong("collectrate.id"))
                    .collect(Collectors.toList());
            //5.判断经营状态
            TaxResult<Boolean> licenseResult = TaxcLicenseCheckDataServiceHelper.check(orgId, "totf");
            // hasLicense is true only when the check's data is Boolean.FALSE, so TRUE or null data
            // leads into the zero-declare scan.
            boolean hasLicense = Boolean.FALSE.equals(licenseResult.getData());
            if(!hasLicense){
                //6.循环征收品目，存在认定为零申报的征收品目时校验通过
                boolean hasZeroDeclareZspm = false;
                // Items with no matching ZspmEnum are skipped. One zero-declare item is enough to
                // set the flag, and later items never clear it.
                for (Long zspmId : zspmIds) {
                    ZspmEnum zspmEnum = ZspmEnum.valueOfZspmId(zspmId);
                    if (zspmEnum != null){
                        boolean zerodeclare = SystemParamUtil.getZeroDeclareParameter("totf", zspmEnum.getParamKey(), orgId);
                        if (zerodeclare){
                            hasZeroDeclareZspm = true;
                        }
                    }
                }
                if(!hasZeroDeclareZspm) {
                    view.showConfirm(licenseResult.getMessage(), null);
                    return false;
                }
            }
        }
        return true;
    }
}
