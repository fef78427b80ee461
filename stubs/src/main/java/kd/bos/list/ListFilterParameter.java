// Stand-in for the host platform's list filter: the filters a picker list applies, all ANDed.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {

    private final List<QFilter> qFilters = new ArrayList<>();
    private QFilter filter;

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /** The one filter of the parameter, as the host keeps it: a second call replaces the first. */
    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    /** Every filter in force: the list plus the one set. */
    public QFilter[] toArray() {
        List<QFilter> all = new ArrayList<>(qFilters);
        if (filter != null) {
            all.add(filter);
        }
        return all.toArray(new QFilter[0]);
    }
}
