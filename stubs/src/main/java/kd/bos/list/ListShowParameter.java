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

    /** The list form; the standard list form "bos_list" when only the bill form was set. */
    @Override
    public String getFormId() {
        return super.getFormId() == null && billFormId != null ? "bos_list" : super.getFormId();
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

    public void setListSelectedRowCollection(ListSelectedRowCollection listSelectedRowCollection) {
        this.listSelectedRowCollection = listSelectedRowCollection;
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
