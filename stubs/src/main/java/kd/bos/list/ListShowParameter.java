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

    public TreeFilterParameter getTreeFilterParameter() {
        return treeFilterParameter;
    }

    /** Rows to show as picked, the caption and the filter panels: the list here shows no such things. */
    public void setListSelectedRowCollection(ListSelectedRowCollection listSelectedRowCollection) {
    }

    public void setCaption(String caption) {
    }

    public void setShowApproved(boolean showApproved) {
    }

    public void setShowFilter(boolean showFilter) {
    }

    public void setShowQuickFilter(boolean showQuickFilter) {
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }
}
