// Stand-in for the host platform's button: a control whose clicks reach the plug-ins that listen to it.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Button extends Control {

    public Button(String key, IFormView view) {
        super(key, view);
    }
}
