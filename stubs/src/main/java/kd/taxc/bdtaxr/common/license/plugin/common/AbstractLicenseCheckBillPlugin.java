// Replacement for the sibling tax module's licence-checked bill plug-in base; the check always refuses.
package kd.taxc.bdtaxr.common.license.plugin.common;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;

public abstract class AbstractLicenseCheckBillPlugin extends AbstractBillPlugIn {

    private String refusal;

    /** Once the new or loaded bill is there, before it is bound: the licence of the bill's org. */
    @Override
    public void beforeBindData(EventObject e) {
        refusal = LicenseGate.check(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        LicenseGate.guard(refusal, this, args);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        LicenseGate.guard(refusal, this, evt);
    }
}
