/*
 * Organisation listener for this declaration form that adds a license and zero-declare gate to the
 * organisation check. After the organisation changes, it loads that organisation's tax office into
 * the form. The template type given to the constructor is passed to ZeroDeclareHelper during the
 * check. The tax office id is kept in the page cache under "taxauthority", the same key that
 * GhjfslisTaxofficeListener writes and checks, so both classes share that entry.
 */
package kd.taxc.totf.formplugin.declare.listener;

import java.util.Date;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.taxc.bdtaxr.common.declare.handler.IDeclareHandler;
import kd.taxc.bdtaxr.common.declare.listener.impl.OrgListener;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.totf.business.zerodeclare.ZeroDeclareHelper;

public class GhjfslisOrgListener extends OrgListener {
    /**
     * Template type forwarded unchanged to the zero-declare check; it is fixed at construction.
     */
    private String templateType;

    public GhjfslisOrgListener(String templateType) {
        this.templateType = templateType;
    }

    @Override
    public boolean checkOrg(IFormView view, IPageCache pageCache, IDataModel model, Long orgId, String appId, String categoryType) {
        //校验许可
        TaxResult<Boolean> licenseResult = TaxcLicenseCheckDataServiceHelper.check(orgId, "totf");
        boolean hasLicense = Boolean.FALSE.equals(licenseResult.getData());
        if (!hasLicense) {
            // With no declaration date on the form yet, the zero-declare check uses the current
            // date instead.
            Date declaredate = (Date) model.getValue("declaredate");
            if(declaredate == null){
                declaredate = new Date();
            }
            boolean success = ZeroDeclareHelper.checkOrgLicenseAndZeroDeclare(view, templateType, orgId, declaredate);
            // On a failed check, the organisation field and the cached "orgid" are both cleared,
            // so neither the form nor the cache keeps the rejected organisation.
            if (!success){
                model.setValue("org", null);
                pageCache.remove("orgid");
                return true;
            }
        }
        // Reached both when the branch above is skipped and when its check succeeds, so the final
        // result then comes from the general license check.
        return OrgCheckUtil.withoutLicenseCheck(view, String.valueOf(orgId), appId, categoryType);

    }

    @Override
    public void afterPropertyChanged(PropertyChangedArgs args, IDeclareHandler handler, IFormView view, IPageCache pageCache, IDataModel model) {
        // Clearing the organisation also clears the tax office; no cache entry or handler is
        // touched in that case.
        DynamicObject org = (DynamicObject) model.getValue("org");
        try {
            if (org == null) {
                model.setValue("taxoffice", null);
            } else {
                TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(org.getLong("id"));
                if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
                    DynamicObject taxMain = result.getData();
                    // The old cached id is read before the model is updated, so the comparison
                    // below sees the value from before this change.
                    String oldTaxoffice = pageCache.get("taxauthority");
                    // The model gets the id as a long while the cache gets the same id as a
                    // string, for example 123 and "123".
                    model.setValue("taxoffice", taxMain.getLong("taxoffice.id"));
                    String newTaxoffice = taxMain.getString("taxoffice.id");
                    pageCache.put("taxauthority", newTaxoffice);
                    // The handler is notified from here only when the tax office id equals the
                    // cached one; a different id is written to the cache without a handler call in
                    // this method.
                    if (Objects.equals(newTaxoffice, oldTaxoffice)) {
                        handler.afterPropertyChanged(args, "propertyChanged");
                    }
                }
            }
        }catch (Exception ignored){
            //异常忽略
        }
    }
}
