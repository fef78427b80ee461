/*
 * Declaration-date listener for this form. It mirrors the chosen date into the page cache under
 * "declaredate" as formatted text and uses that cache entry to decide whether the control has a
 * value. When a date is set, the handler is told that the property changed. Clearing the date
 * removes the cache entry without telling the handler.
 */
package kd.taxc.totf.formplugin.declare.listener;

import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.taxc.bdtaxr.common.declare.handler.IDeclareHandler;
import kd.taxc.bdtaxr.common.declare.listener.IControlListener;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class GhjfslisSbrqListener implements IControlListener {
    @Override
    public boolean checkControlValue(IFormView view, IPageCache pageCache, IDataModel model) {
        // The check reads the cached text, not the model, so the date counts as chosen only once
        // propertyChanged has stored it.
        String declaredate = pageCache.get("declaredate");
        if (EmptyCheckUtils.isEmpty(declaredate)) {
            view.showErrorNotification(ResManager.loadKDString("请先选择“申报日期”。","GhjfslisSbrqListener_0","taxc-totf",new Object[0]));
            return false;
        }
        return true;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args, IDeclareHandler handler, IFormView view, IPageCache pageCache, IDataModel model) {
        String name = args.getProperty().getName();
        if ("declaredate".equals(name)) {
            Date newValue = (Date) args.getChangeSet()[0].getNewValue();
            if (newValue == null) {
                // Removing the entry makes later calls to checkControlValue fail until a new date
                // is picked.
                pageCache.remove("declaredate");
                return;
            }
            pageCache.put("declaredate", DateUtils.format(newValue));
            handler.afterPropertyChanged(args, "propertyChanged");
        }
    }
}
