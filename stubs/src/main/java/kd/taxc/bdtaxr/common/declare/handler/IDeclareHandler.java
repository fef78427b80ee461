// Replacement for the sibling tax module's declaration handler: where control listeners hand a field change back to the form.
package kd.taxc.bdtaxr.common.declare.handler;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public interface IDeclareHandler {

    /** A listener accepted the change; changetype tells how it came ("propertyChanged"). */
    void afterPropertyChanged(PropertyChangedArgs args, String changetype);
}
