// Stand-in for the host platform's event asking a tree list to (re)build its nodes.
package kd.bos.form.control.events;

import java.util.EventObject;

public class RefreshNodeEvent extends EventObject {

    public RefreshNodeEvent(Object source) {
        super(source);
    }
}
