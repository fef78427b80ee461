// Stand-in for the host platform's large text field: its full text lives in a companion tag field.
package kd.bos.form.field;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class LargeTextEdit extends Control {

    public LargeTextEdit(String key, IFormView view) {
        super(key, view);
    }

    public String getTagFieldKey() {
        return getKey() + "_tag";
    }
}
