// Stand-in for the host platform's event before a filter-panel field opens its picker: the filters added to it.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BeforeFilterF7SelectEvent {

    private final List<QFilter> qfilters = new ArrayList<>();

    /** The filters the picker applies, which listeners add to. */
    public List<QFilter> getQfilters() {
        return qfilters;
    }
}
