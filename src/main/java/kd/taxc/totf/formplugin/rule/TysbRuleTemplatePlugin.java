/*
 * Restricts the F7 pickers on the rule template form. The table picker lists only a fixed set of
 * records, and the zszm picker lists only the children of the chosen collection item. Both pickers
 * send their events to this plugin through registerListener. Changing the collection item clears
 * zszm, so it cannot keep a child of the previous item.
 */
package kd.taxc.totf.formplugin.rule;

import java.util.Arrays;
import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.taxdeclare.ruleconfig.RuleTemplateNewPlugin;

public class TysbRuleTemplatePlugin extends RuleTemplateNewPlugin implements BeforeF7SelectListener {
    @Override
    public void registerListener(EventObject e) {
        BasedataEdit tablefield = this.getControl("table");
        // Both controls report to beforeF7Select, which tells them apart by property name.
        tablefield.addBeforeF7SelectListener(this);

        BasedataEdit zszmField = this.getControl("zszm");
        zszmField.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldName = evt.getProperty().getName();
        // The parent class handles the event before the field-specific filters below are applied.
        super.beforeF7Select(evt);
        if("table".equals(fieldName)){
            ListShowParameter formShowParameter = (ListShowParameter)evt.getFormShowParameter();
            // The table picker shows only records whose id is one of these seven ids.
            formShowParameter.getListFilterParameter().setFilter(new QFilter("id","in",Arrays.asList(986944114811525120L,986944726861142016L,1163062995127970816L,1163031991092962304L,1163054057527520256L,860044722440263680L,855901046826887168L)));
        }
        if("zszm".equals(evt.getProperty().getName())){
            ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
            ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
            // With no collection item there is no parent to filter by, so the picker is cancelled
            // and an error is shown.
            if(this.getModel().getValue("collectionitem") == null){
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择征收品目。","TysbRuleTemplatePlugin_0","taxc-totf"));
                evt.setCancel(true);
                return;
            }
            // A zszm entry is listed only when its parent is the id of the current collection
            // item.
            listFilterParameter.getQFilters().add(new QFilter("parent","=",this.getModel().getDataEntity().getDynamicObject("collectionitem").getLong("id")));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if("collectionitem".equals(name)){
            // After a switch from item A to item B, a zszm child of A no longer stays selected.
            this.getModel().setValue("zszm",null);
        }
    }
}
