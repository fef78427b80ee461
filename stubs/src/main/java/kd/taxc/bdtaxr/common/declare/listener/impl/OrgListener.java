// Replacement for the sibling tax module's org listener of a declaration form.
package kd.taxc.bdtaxr.common.declare.listener.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.taxc.bdtaxr.common.constant.TaxAppEnum;
import kd.taxc.bdtaxr.common.declare.handler.IDeclareHandler;
import kd.taxc.bdtaxr.common.declare.listener.IControlListener;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;

/**
 * On a change of "org": the page cache "orgid" follows it, checkOrg may reject the new org (true), which puts the
 * previous org and its cache entry back (none when the form had none) unless the check has already changed the org
 * itself, and an accepted or cleared org goes on to afterPropertyChanged, which by default hands the change to the form.
 */
public class OrgListener implements IControlListener {

    public OrgListener() {
    }

    @Override
    public boolean checkControlValue(IFormView view, IPageCache pageCache, IDataModel model) {
        if (model.getValue("org") == null) {
            view.showErrorNotification(ResManager.loadKDString("请先选择“税务组织”。", "OrgListener_0", "taxc-bdtaxr"));
            return false;
        }
        return true;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args, IDeclareHandler handler, IFormView view, IPageCache pageCache, IDataModel model) {
        if (!"org".equals(args.getProperty().getName())) {
            return;
        }
        DynamicObject org = (DynamicObject) args.getChangeSet()[0].getNewValue();
        if (org == null) {
            pageCache.remove("orgid");
            afterPropertyChanged(args, handler, view, pageCache, model);
            return;
        }
        Long orgId = org.getLong("id");
        String previousId = pageCache.get("orgid");
        pageCache.put("orgid", String.valueOf(orgId));
        if (isRefused(view, pageCache, model, orgId)) {
            DynamicObject current = (DynamicObject) model.getValue("org");
            if (current == null || current.getLong("id") != orgId) {
                return;
            }
            Object previous = args.getChangeSet()[0].getOldValue();
            model.beginInit();
            model.setValue("org", previous);
            model.endInit();
            if (previous == null || previousId == null) {
                pageCache.remove("orgid");
            } else {
                pageCache.put("orgid", previousId);
            }
            return;
        }
        afterPropertyChanged(args, handler, view, pageCache, model);
    }

    /** checkOrg for the form's app: true when the org is refused. */
    public boolean isRefused(IFormView view, IPageCache pageCache, IDataModel model, Long orgId) {
        String appId = view.getFormShowParameter().getFormConfig().getAppId();
        TaxAppEnum app = TaxAppEnum.getEnumInstanceByAppid(appId);
        return checkOrg(view, pageCache, model, orgId, appId, app == null ? null : app.getCategoryCode());
    }

    /** True when the org cannot be used by the app (the licence check included); the check tells the user. */
    public boolean checkOrg(IFormView view, IPageCache pageCache, IDataModel model, Long orgId, String appId, String categoryType) {
        return OrgCheckUtil.check(view, String.valueOf(orgId), appId, categoryType);
    }

    public void afterPropertyChanged(PropertyChangedArgs args, IDeclareHandler handler, IFormView view, IPageCache pageCache, IDataModel model) {
        handler.afterPropertyChanged(args, "propertyChanged");
    }
}
