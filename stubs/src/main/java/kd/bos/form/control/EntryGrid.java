// Stand-in for the host platform's entry grid: an entry's rows on a form, with row selection, row clicks and hyperlink cells.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {

    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<SelectRowsEventListener> selectRowsListeners = new ArrayList<>();
    private final Map<String, Object> columnProperties = new HashMap<>();
    private int[] selectRows = new int[0];

    public EntryGrid(String key, IFormView view) {
        super(key, view);
    }

    public IDataModel getModel() {
        return getView().getModel();
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void addSelectRowsListener(SelectRowsEventListener listener) {
        selectRowsListeners.add(listener);
    }

    public void setColumnProperty(String column, String property, Object value) {
        columnProperties.put(column + "." + property, value);
    }

    /** What was set on a column (e.g. its header), or null. */
    public Object getColumnProperty(String column, String property) {
        return columnProperties.get(column + "." + property);
    }

    /** The selected rows that the entry still has. */
    public int[] getSelectRows() {
        int count = getModel().getEntryRowCount(getKey());
        return Arrays.stream(selectRows).filter(row -> row >= 0 && row < count).toArray();
    }

    /** The user ticks these rows; the first becomes the entry's current row. */
    public void selectRows(int... rows) {
        selectRows = rows.clone();
        if (rows.length > 0) {
            getModel().setEntryCurrentRowIndex(getKey(), rows[0]);
        }
    }

    /** The row becomes the entry's current (and selected) row; the row-click listeners hear it. */
    public void entryRowClick(int row) {
        selectRows = new int[]{row};
        getModel().setEntryCurrentRowIndex(getKey(), row);
        RowClickEvent evt = new RowClickEvent(this, row);
        new ArrayList<>(rowClickListeners).forEach(listener -> listener.entryRowClick(evt));
    }

    /** The first of the rows becomes current; the select-rows listeners hear the new selection. */
    public void selectRowsChanged(List<Integer> newRows, List<Integer> oldRows) {
        selectRows = newRows.stream().mapToInt(Integer::intValue).toArray();
        if (!newRows.isEmpty()) {
            getModel().setEntryCurrentRowIndex(getKey(), newRows.get(0));
        }
        SelectRowsEvent evt = new SelectRowsEvent(this, newRows);
        new ArrayList<>(selectRowsListeners).forEach(listener -> listener.selectRowsChange(evt));
    }

    /** The user clicks the hyperlink cell of a column on a row. */
    public void hyperLinkClick(String fieldName, int row) {
        HyperLinkClickEvent evt = new HyperLinkClickEvent(this, fieldName, row);
        new ArrayList<>(hyperListeners).forEach(listener -> listener.hyperLinkClick(evt));
    }
}
