// Stand-in for the host platform's search box: what the user types reaches its Enter listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {

    private final List<SearchEnterListener> listeners = new ArrayList<>();

    public Search(String key, IFormView view) {
        super(key, view);
    }

    public void addEnterListener(SearchEnterListener listener) {
        listeners.add(listener);
    }

    /** The user types the text and presses Enter. */
    public void enter(String text) {
        SearchEnterEvent evt = new SearchEnterEvent(this, text);
        new ArrayList<>(listeners).forEach(listener -> listener.search(evt));
    }
}
