// Stand-in for the host platform's list show parameter: a form show parameter carrying the list's filter.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {

    private final ListFilterParameter listFilterParameter = new ListFilterParameter();
    private String billFormId;
    private boolean multiSelect = true;

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    /** The entity whose rows the list shows; the form id when not set. */
    public String getBillFormId() {
        return billFormId != null ? billFormId : getFormId();
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    private final TreeFilterParameter treeFilterParameter = new TreeFilterParameter();
    private ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();
    private String caption;
    private boolean showApproved = true;
    private boolean showFilter = true;
    private boolean showQuickFilter = true;

    public TreeFilterParameter getTreeFilterParameter() {
        return treeFilterParameter;
    }

    /** The rows shown ticked when the picker opens. */
    public ListSelectedRowCollection getListSelectedRowCollection() {
        return listSelectedRowCollection;
    }

    public void setListSelectedRowCollection(ListSelectedRowCollection listSelectedRowCollection) {
        this.listSelectedRowCollection = listSelectedRowCollection;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setShowApproved(boolean showApproved) {
        this.showApproved = showApproved;
    }

    public void setShowFilter(boolean showFilter) {
        this.showFilter = showFilter;
    }

    public void setShowQuickFilter(boolean showQuickFilter) {
        this.showQuickFilter = showQuickFilter;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }
}
