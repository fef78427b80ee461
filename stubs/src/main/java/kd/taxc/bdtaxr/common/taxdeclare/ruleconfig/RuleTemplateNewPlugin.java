// Replacement for the sibling tax module's rule form base: presets a new rule from its opener, and copies a rule.
package kd.taxc.bdtaxr.common.taxdeclare.ruleconfig;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Custom params of the opener: orgid (none when "0"), ruletype and groupId preset org, ruletype and group of a new
 * rule; iscopy=true with the source's pkId opens a new rule holding a copy of the source (entry rows included).
 */
public class RuleTemplateNewPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    private Object copySource;

    /** A copy opens as a new bill: the source's id is set aside so that the form does not load the source itself. */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        FormShowParameter parameter = e.getFormShowParameter();
        if (parameter instanceof BillShowParameter && Boolean.TRUE.equals(parameter.getCustomParam("iscopy"))) {
            copySource = ((BillShowParameter) parameter).getPkId();
            ((BillShowParameter) parameter).setPkId(null);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        if (copySource != null) {
            DynamicObject source = BusinessDataServiceHelper.loadSingle(copySource, getModel().getDataEntityType().getName());
            if (source != null) {
                copyValues(source, getModel().getDataEntity());
            }
        }
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        Object orgId = params.get("orgid");
        if (orgId != null && !"0".equals(orgId.toString())) {
            getModel().setValue("org", Long.valueOf(orgId.toString()));
        }
        if (params.get("ruletype") != null) {
            getModel().setValue("ruletype", params.get("ruletype"));
        }
        if (params.get("groupId") != null) {
            getModel().setValue("group", Long.valueOf(params.get("groupId").toString()));
        }
    }

    /** The values of the source without its ids; entry rows become new rows. */
    private static void copyValues(DynamicObject source, DynamicObject target) {
        source.values().forEach((name, value) -> {
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(name);
                ((DynamicObjectCollection) value).forEach(row -> copyValues(row, rows.addNew()));
            } else if (!"id".equals(name)) {
                target.set(name, value);
            }
        });
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
    }
}
