// Stand-in for the host platform's listener of row clicks on an entry.
package kd.bos.form.control.events;

public interface RowClickEventListener {

    default void entryRowClick(RowClickEvent evt) {
    }
}
