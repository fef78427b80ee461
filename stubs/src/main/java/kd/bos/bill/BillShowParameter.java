// Stand-in for the host platform's bill show parameter: a form show parameter that can name the bill to load.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {

    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    /** The form's status (getStatus) is what the view goes by. */
    public void setBillStatus(BillOperationStatus billStatus) {
    }
}
