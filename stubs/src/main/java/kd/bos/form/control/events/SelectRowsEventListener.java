// Stand-in for the host platform's listener of row selection on an entry.
package kd.bos.form.control.events;

public interface SelectRowsEventListener {

    default void selectRowsChange(SelectRowsEvent evt) {
    }
}
