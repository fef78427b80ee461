/*
 * Looks up an organisation's tax main record, its other-tax-fee category entry and its declaration
 * mode in org groups. DeclareServiceHelper.generate calls findTaxMain and then findTaxInfos on its
 * result; checkOrgDeclaration is an instance method that runs an exists query.
 */
package kd.taxc.totf.business.declare;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;

public class OrgHelperService {
    /**
     * Returns the first record for the org, or null when the lookup fails or yields no data;
     * callers must null-check.
     */
    public static DynamicObject findTaxMain(Long orgId) {
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainQtsfByOrgId(
                Collections.singletonList(orgId));
        if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
            return result.getData().get(0);
        } else {
            return null;
        }
    }

    /**
     * 从组织对象中根据税种获取到该组织的相关的其他税费税种
     *
     * @param org
     * @param taxType
     * @return
     */
    public static DynamicObject findTaxInfos(DynamicObject org, String taxType) {
        // Returns the first category entry whose taxtype equals taxType, or null; taxType must not
        // be null, since equals is called on it.
        return org.getDynamicObjectCollection("categoryentryentity")
                .stream().filter(s -> taxType.equals(s.getString("taxtype"))).findFirst().orElse(null);
    }


    /**
     * 校验组织核定状态是否正确
     *
     * @param orgid      组织id
     * @param startDate  申报期起
     * @param endDate    申报期止
     * @param declaration
     * @return
     */
    public Boolean checkOrgDeclaration(Long orgid, Date startDate, Date endDate, String declaration, String taxtype){
        // The same filters as DeclareServiceHelper.checkIsBranchOrg with tax type and declaration
        // passed in: status 2, effective by startDate and not invalid before endDate.
        QFilter statusFilter = new QFilter("status", "=", "2");
        QFilter orgFilter = new QFilter("orgrow.orgid", "=", orgid);
        QFilter taxtypeFilter = new QFilter("taxtype", "=", taxtype);
        QFilter declarationFilter = new QFilter("orgrow.declaration", "=", declaration);
        QFilter effectFilter = new QFilter("effectdate", "<=", startDate);
        QFilter invalidFilter = new QFilter("invaliddate", "is null", null).or(new QFilter("invaliddate", ">=", endDate));
        return QueryServiceHelper.exists("tctb_org_group_latest", new QFilter[] {statusFilter, orgFilter, taxtypeFilter, declarationFilter, effectFilter, invalidFilter});
    }

}
