// Stand-in for the host platform's show parameter of a basedata form: a bill show parameter.
package kd.bos.base;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.FormShowParameter;

public class BaseShowParameter extends BillShowParameter {

    /** The parameter itself: custom params put here travel with it. */
    public FormShowParameter getShowParameter() {
        return this;
    }
}
