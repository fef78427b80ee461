// Stand-in for the host platform's card entry: an entry grid shown as cards, one of which is selected.
package kd.bos.form.cardentry;

import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {

    public CardEntry(String key, IFormView view) {
        super(key, view);
    }

    /** Marks the card selected (the entry's current row) without telling the listeners. */
    public void selectCard(int row) {
        selectRows(row);
    }

    /** The user clicks a card: it becomes selected, and both the select-rows and row-click listeners hear it. */
    public void clickCard(int row) {
        selectRowsChanged(List.of(row), null);
        entryRowClick(row);
    }
}
