// Stand-in for the host platform's list plug-in base: the list view's hooks, as no-ops, and its filters and selection.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.list.ListView;

public abstract class AbstractListPlugin extends AbstractFormPlugin {

    /** The values chosen in the list's filter panel. */
    public ControlFilters getControlFilters() {
        return ((ListView) getView()).getControlFilters();
    }

    /** The rows ticked in the list. */
    public ListSelectedRowCollection getSelectedRows() {
        return ((ListView) getView()).getBillList().getSelectedRows();
    }

    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    /** The view has already put the column's declared combo items into the event. */
    public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {
    }

    public void setFilter(SetFilterEvent e) {
    }

    public void packageData(PackageDataEvent e) {
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }
}
