// Stand-in for the host platform's bill status asked of an opened bill.
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT
}
