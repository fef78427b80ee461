// Stand-in for the host platform's vector icon: a control whose clicks reach the plug-ins that listen to it.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Vector extends Control {

    public Vector(String key, IFormView view) {
        super(key, view);
    }
}
