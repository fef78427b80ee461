// Stand-in for the host platform's event before a filter-panel field opens its picker: the field and the filters added.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BeforeFilterF7SelectEvent {

    private final String fieldName;
    private final List<QFilter> qfilters = new ArrayList<>();

    public BeforeFilterF7SelectEvent(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    /** The filters the picker applies, which listeners add to. */
    public List<QFilter> getQfilters() {
        return qfilters;
    }
}
