package kd.taxc.totf.formplugin.declare.listener;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.taxc.bdtaxr.common.declare.handler.IDeclareHandler;
import kd.taxc.bdtaxr.common.declare.listener.impl.OrgListener;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;

/**
 * Organisation listener for this form. On every organisation change, it first clears the
 * declaration date. It then sets the tax office from the organisation's tax master data and caches
 * that office id under "taxoffice". No handler call happens here, and exceptions from the lookup
 * are not caught.
 */
public class WhsyjsfOrgListener extends OrgListener {

    @Override
    public void afterPropertyChanged(PropertyChangedArgs args, IDeclareHandler handler, IFormView view, IPageCache pageCache, IDataModel model) {
        //更改组织，清空申报日期
        model.setValue("declaredate", null);
        DynamicObject org = (DynamicObject) model.getValue("org");
        if (org == null) {
            model.setValue("taxoffice", null);
        } else {
            TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(org.getLong("id"));
            // If the lookup fails or returns nothing, the previous tax office stays on the form
            // and in the cache.
            if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
                DynamicObject taxMain = result.getData();
                model.setValue("taxoffice", taxMain.getLong("taxoffice.id"));
                pageCache.put("taxoffice", taxMain.getString("taxoffice.id"));
            }
        }
    }
}
