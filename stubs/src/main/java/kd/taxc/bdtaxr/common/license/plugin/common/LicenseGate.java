// Replacement for the sibling tax module's licence gate of its form plug-in bases.
package kd.taxc.bdtaxr.common.license.plugin.common;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;

final class LicenseGate {

    private LicenseGate() {
    }

    /**
     * Checks the licence of the form's org (else the request's org) for the app that owns the form's entity (the
     * entity's prefix). It always refuses: the view shows why and the reason is returned.
     */
    static String check(AbstractFormPlugin plugin) {
        DynamicObject org = plugin.getModel().getDataEntity().getDynamicObject("org");
        long orgId = org != null ? org.getLong("id") : RequestContext.get().getOrgId();
        String entity = plugin.getModel().getDataEntityType().getName();
        String appId = entity.contains("_") ? entity.substring(0, entity.indexOf('_')) : entity;
        String refusal = TaxcLicenseCheckDataServiceHelper.check(orgId, appId).getMessage();
        plugin.getView().showErrorNotification(refusal);
        return refusal;
    }

    /** Every operation, do-nothing ones too, is cancelled with the reason of the refusal. */
    static void guard(String refusal, AbstractFormPlugin plugin, BeforeDoOperationEventArgs args) {
        args.setCancel(true);
        plugin.getView().showErrorNotification(refusal);
    }

    /** Every toolbar item click, those that the plug-ins handle themselves too, is stopped the same way. */
    static void guard(String refusal, AbstractFormPlugin plugin, BeforeItemClickEvent evt) {
        evt.setCancel(true);
        plugin.getView().showErrorNotification(refusal);
    }
}
