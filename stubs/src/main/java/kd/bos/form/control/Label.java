// Stand-in for the host platform's label: a control whose clicks reach the plug-ins that listen to it.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Label extends Control {

    public Label(String key, IFormView view) {
        super(key, view);
    }
}
