// Stand-in for the host platform's filter of the group tree of a picker list; the picker here shows no group tree.
package kd.bos.list;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class TreeFilterParameter {

    public void setQFilters(List<QFilter> qFilters) {
    }
}
