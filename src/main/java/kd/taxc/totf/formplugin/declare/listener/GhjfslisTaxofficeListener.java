package kd.taxc.totf.formplugin.declare.listener;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.taxc.bdtaxr.common.declare.handler.IDeclareHandler;
import kd.taxc.bdtaxr.common.declare.listener.IControlListener;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;

/**
 * Tax-office listener that keeps the selected tax office id in the page cache under "taxauthority"
 * and checks that entry to decide whether a tax office has been chosen. GhjfslisOrgListener reads
 * and writes the same key. When a tax office is set, the handler is notified; clearing it removes
 * the entry and skips the handler.
 */
public class GhjfslisTaxofficeListener implements IControlListener {
    @Override
    public boolean checkControlValue(IFormView view, IPageCache pageCache, IDataModel model) {
        // The check depends only on the cache, so it follows whatever this class or
        // GhjfslisOrgListener last stored.
        String taxauthority = pageCache.get("taxauthority");
        if (EmptyCheckUtils.isEmpty(taxauthority)) {
            view.showErrorNotification(ResManager.loadKDString("请先选择“税务机关”。","GhjfslisTaxofficeListener_0","taxc-totf",new Object[0]));
            return false;
        }
        return true;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args, IDeclareHandler handler, IFormView view, IPageCache pageCache, IDataModel model) {
        String name = args.getProperty().getName();
        if ("taxoffice".equals(name)) {
            DynamicObject newValue = (DynamicObject) args.getChangeSet()[0].getNewValue();
            if (null == newValue) {
                pageCache.remove("taxauthority");
                return;
            }
            // Only the id is cached, as a string, for example "123".
            pageCache.put("taxauthority", newValue.getString("id"));
            handler.afterPropertyChanged(args, "propertyChanged");
        }
    }
}
