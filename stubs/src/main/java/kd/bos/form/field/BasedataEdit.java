// Stand-in for the host platform's basedata field control: its picker lists the referenced rows that its filters let through.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.Consumer;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormMetadata;
import kd.bos.mvc.form.FormModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BasedataEdit extends Control {

    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();
    private final List<Consumer<BeforeF7ViewDetailEvent>> viewDetailListeners = new ArrayList<>();

    public BasedataEdit(String key, IFormView view) {
        super(key, view);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    public void addBeforeF7ViewDetailListener(Consumer<BeforeF7ViewDetailEvent> listener) {
        viewDetailListeners.add(listener);
    }

    /** The user opens the row that the field shows (by its id): unless a listener cancels, it opens read-only. */
    public void viewDetail(Object pk) {
        BeforeF7ViewDetailEvent evt = new BeforeF7ViewDetailEvent(this, pk);
        viewDetailListeners.forEach(listener -> listener.accept(evt));
        if (!evt.isCancel()) {
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId(referencedEntity());
            parameter.setPkId(pk);
            parameter.setStatus(OperationStatus.VIEW);
            getView().showForm(parameter);
        }
    }

    private String referencedEntity() {
        DynamicObjectType type = getView().getModel().getDataEntityType();
        String entry = FormMetadata.entryOf(type.getName(), getKey());
        return (entry == null ? type : ((FormModel) getView().getModel()).entryType(entry)).getReference(getKey());
    }

    /** The user opens the picker: listeners may cancel it or filter it. Gives the rows it lists, or null when cancelled. */
    public List<DynamicObject> showF7() {
        DynamicObjectType type = getView().getModel().getDataEntityType();
        String entity = referencedEntity();
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(entity);
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(this, FormModel.property(type, getKey()), parameter);
        listeners.forEach(listener -> listener.beforeF7Select(evt));
        if (evt.isCancel()) {
            return null;
        }
        List<QFilter> filters = new ArrayList<>(Arrays.asList(parameter.getListFilterParameter().toArray()));
        filters.addAll(evt.getCustomQFilters());
        return Arrays.asList(BusinessDataServiceHelper.load(entity, "id", filters.toArray(new QFilter[0])));
    }

    /** The user picks the row with this id in the picker; false when the picker does not list it. */
    public boolean selectF7(Object pk) {
        List<DynamicObject> rows = showF7();
        if (rows == null || rows.stream().noneMatch(row -> String.valueOf(row.getPkValue()).equals(String.valueOf(pk)))) {
            return false;
        }
        getView().getModel().setValue(getKey(), pk);
        return true;
    }
}
