/*
 * Picker dialog that lists declaration sheets, limited to the ids the opener passes as "sbbids".
 * "newsbb" returns key "newsbb", and "btnok" returns key "btnok" with the first selected row; each
 * first logs through OperatorDialogUtils, then returns its data and closes. beforeClosed adds the
 * opener's "changetype" to whatever is being returned, so a dialog closed without a button returns
 * a map with changetype and no key.
 */
package kd.taxc.totf.formplugin.declare;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Button;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.ReflectionUtils;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;

/**
 * 申报表选择界面
 */
public class TysbSelectSbbPlugin extends AbstractFormPlugin{
    @Override
    public void initialize() {
        BillList billlistap = this.getControl("billlistap");
        Object sbbids = this.getView().getFormShowParameter().getCustomParam("sbbids");
        // The filter uses the opener's sbbids list as it is, so only those sheet ids are listed.
        billlistap.setFilter(new QFilter("id","in",sbbids));
    }

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("newsbb","btnok");
    }

    @Override
    public void click(EventObject evt) {
        // Both registered keys are buttons, so the event source is cast to Button.
        String key = ((Button) evt.getSource()).getKey();
        Map<String, Object> returnData = new HashMap<>();
        if ("newsbb".equals(key)) {
            returnData.put("key", "newsbb");
            OperatorDialogUtils.operateDialog("qtsf", "totf_tysb_selectsbb", ResManager.loadKDString("新建申报表","TysbSelectSbbPlugin_1", "taxc-totf", new Object[0]),
            		ResManager.loadKDString("新建申报表成功","TysbSelectSbbPlugin_2", "taxc-totf", new Object[0]));

        } else if ("btnok".equals(key)) {
            BillList billlistap = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
            // With nothing selected, a tip is shown and the dialog stays open without returning
            // data.
            if (selectedRows.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择申报表。", "TysbSelectSbbPlugin_0", "taxc-totf", new Object[0]));
                return;
            }

            returnData.put("key", "btnok");
            // Only the first selected row is returned, even when several rows are selected.
            returnData.put("data", selectedRows.get(0));
            OperatorDialogUtils.operateDialog("qtsf", "totf_tysb_selectsbb", ResManager.loadKDString("确定", "TysbSelectSbbPlugin_3", "taxc-totf", new Object[0]),
            		String.format(ResManager.loadKDString("确定选择编码为%s的申报表进行纳税申报","TysbSelectSbbPlugin_4", "taxc-totf", new Object[0]),selectedRows.get(0).getBillNo()));
        }
        // Returns the map built above and closes; beforeClosed then adds changetype to this same
        // map.
        this.getView().returnDataToParent(returnData);
        this.getView().close();

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        FormView source = (FormView) e.getSource();
        // Reads FormView's private "returnToParentData" by reflection, so the key and data set in
        // click survive when the map is returned again.
        Field field = ReflectionUtils.findField(source.getClass(), "returnToParentData");
        AccessibleObject.setAccessible(new AccessibleObject[]{field}, Boolean.TRUE.booleanValue());
        Map<String, Object> returnData = (Map)ReflectionUtils.getField(field, source);
        // Null when the dialog closes without a button, so the parent then gets only changetype
        // and treats the close as having no key.
        if (returnData == null) {
            returnData = new HashMap<>();
        }
        returnData.put("changetype", this.getView().getFormShowParameter().getCustomParam("changetype"));
        this.getView().returnDataToParent(returnData);
    }
}
