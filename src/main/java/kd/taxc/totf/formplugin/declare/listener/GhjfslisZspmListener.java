package kd.taxc.totf.formplugin.declare.listener;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.taxc.bdtaxr.common.declare.handler.IDeclareHandler;
import kd.taxc.bdtaxr.common.declare.listener.IControlListener;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;

/**
 * Levy-item listener for this form. It checks the model's multi-select levy-item field for a value
 * and caches the selected ids under "zspmids". After notifying the handler, it asks
 * GhjfslisListenerHelper to show any zero-declare tip. An empty selection clears the cache and
 * skips both the handler and the tip.
 */
public class GhjfslisZspmListener implements IControlListener {

    private static final String ZSPM = "zspm";

    /**
     * 校验控件值
     */
    @Override
    public boolean checkControlValue(IFormView view, IPageCache pageCache, IDataModel model) {
        // Unlike the date and tax-office listeners, this check reads the model value directly, not
        // the page cache.
        Object zspm = model.getValue(ZSPM);

        if (EmptyCheckUtils.isEmpty(zspm)) {
            view.showErrorNotification(ResManager.loadKDString("请先选择“征收品目”。","GhjfslisZspmListener_0","taxc-totf",new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 征收品目选择
     *
     * @param args      属性变化事件参数
     * @param handler   媒介
     * @param view      组件view
     * @param pageCache 页面缓存
     * @param model     数据模型
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args, IDeclareHandler handler, IFormView view, IPageCache pageCache, IDataModel model) {
        String name = args.getProperty().getName();
        if (ZSPM.equals(name)) {
            MulBasedataDynamicObjectCollection newValue = (MulBasedataDynamicObjectCollection) args.getChangeSet()[0].getNewValue();
            if (null == newValue || newValue.size() == 0) {
                pageCache.remove("zspmids");
                return;
            }
            // Each entry's referenced object is taken at index 1, and its id is collected in
            // selection order; ids 101 and 102 are stored as "101#102".
            List<String> zspmIds = newValue.stream().map(d -> d.getDynamicObject(1).getString("id")).collect(Collectors.toList());
            pageCache.put("zspmids", String.join("#", zspmIds));

            // The handler runs before the tip, so the tip only adds a notification after the
            // handler has processed the change; the helper reads the levy items back from the
            // model.
            handler.afterPropertyChanged(args, "propertyChanged");

            //提示是否零申报
            GhjfslisListenerHelper.showZeroDeclareTips(view, model);
        }
    }
}
