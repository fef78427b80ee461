// Replacement for the sibling tax module's control listener of a declaration form field.
package kd.taxc.bdtaxr.common.declare.listener;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.taxc.bdtaxr.common.declare.handler.IDeclareHandler;

public interface IControlListener {

    /** Whether the listener's field holds what the form needs; false after telling the user. */
    boolean checkControlValue(IFormView view, IPageCache pageCache, IDataModel model);

    /** Hears every field change of the form; a listener acts on its own field only. */
    void propertyChanged(PropertyChangedArgs args, IDeclareHandler handler, IFormView view, IPageCache pageCache, IDataModel model);
}
