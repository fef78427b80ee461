// Stand-in for the host platform's button: a control whose clicks reach the plug-ins that listen to it.
package kd.bos.form.control;

import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;

public class Button extends Control {

    public Button(String key, IFormView view) {
        super(key, view);
    }

    /** Clicks the button: its click listeners hear it, then the operation it is bound to runs. */
    public void click() {
        ((FormView) getView()).click(getKey());
    }
}
