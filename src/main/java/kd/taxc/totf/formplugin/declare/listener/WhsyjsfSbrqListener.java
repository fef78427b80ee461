package kd.taxc.totf.formplugin.declare.listener;

import java.util.Date;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.taxc.bdtaxr.common.declare.handler.IDeclareHandler;
import kd.taxc.bdtaxr.common.declare.listener.IControlListener;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * Declaration-date listener that always passes its control check. It notifies the handler only
 * when a non-null date differs from the previous one in its formatted text.
 */
public class WhsyjsfSbrqListener implements IControlListener {
    @Override
    public boolean checkControlValue(IFormView view, IPageCache pageCache, IDataModel model) {
        return true;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args, IDeclareHandler handler, IFormView view, IPageCache pageCache, IDataModel model) {
        String name = args.getProperty().getName();
        if ("declaredate".equals(name)) {
            Date newValue = (Date) args.getChangeSet()[0].getNewValue();
            Date oldValue = (Date) args.getChangeSet()[0].getOldValue();
            // A cleared date, such as the one WhsyjsfOrgListener sets when the organisation
            // changes, never reaches the handler.
            if (null == newValue) {
                return;
            }
            // The comparison uses the formatted text, so two values that format the same, like the
            // same date entered twice, do not trigger the handler again; a first value with no old
            // date always does.
            if(newValue != null && oldValue != null
                    && DateUtils.format(newValue).equals(DateUtils.format(oldValue))){
                return;
            }
            handler.afterPropertyChanged(args, "propertyChanged");
        }
    }
}
