// Stand-in for the host platform's container (a panel): a control whose clicks reach the plug-ins that listen to it.
package kd.bos.form.container;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class Container extends Control {

    public Container(String key, IFormView view) {
        super(key, view);
    }
}
