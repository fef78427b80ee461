// Stand-in for the host platform's bill list control: the rows a list shows, the rows ticked and the current row.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {

    private List<DynamicObject> rows = new ArrayList<>();
    private List<Map<String, Object>> cells = new ArrayList<>();
    private final List<Object> selected = new ArrayList<>();
    private Object current;
    private QFilter filter;

    public BillList(String key, ListView view) {
        super(key, view);
    }

    /** The view shows these rows, with their formatted cells; ticks of rows no longer shown fall away. */
    public void setRows(List<DynamicObject> rows, List<Map<String, Object>> cells) {
        this.rows = rows;
        this.cells = cells;
        selected.removeIf(pk -> indexOf(pk) < 0);
        if (current != null && indexOf(current) < 0) {
            current = null;
        }
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    /** The shown text of a cell after packageData, by row index and column key. */
    public Object getCellValue(int row, String columnKey) {
        return cells.get(row).get(columnKey);
    }

    public int indexOf(Object pk) {
        for (int i = 0; i < rows.size(); i++) {
            if (String.valueOf(rows.get(i).getPkValue()).equals(String.valueOf(pk))) {
                return i;
            }
        }
        return -1;
    }

    /** The user ticks these rows (only rows the list shows can be ticked); the last one becomes current. */
    public void selectRows(Object... pks) {
        selected.clear();
        for (Object pk : pks) {
            int index = indexOf(pk);
            if (index >= 0) {
                selected.add(rows.get(index).getPkValue());
                current = rows.get(index).getPkValue();
            }
        }
    }

    /** The user clicks a hyperlink cell of the row with this id. */
    public void clickHyperLink(String fieldName, Object pk) {
        int index = indexOf(pk);
        if (index < 0) {
            throw new IllegalArgumentException("the list shows no row " + pk);
        }
        current = rows.get(index).getPkValue();
        ((ListView) getView()).hyperLinkClick(this, fieldName, index);
    }

    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection collection = new ListSelectedRowCollection();
        selected.forEach(pk -> collection.add(rowInfo(rows.get(indexOf(pk)))));
        return collection;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return current == null ? null : rowInfo(rows.get(indexOf(current)));
    }

    private static ListSelectedRow rowInfo(DynamicObject row) {
        ListSelectedRow info = new ListSelectedRow(row.getPkValue());
        Object number = row.get("number");
        info.setNumber(number != null ? String.valueOf(number) : row.getString("billno"));
        info.setName(row.getString("name"));
        info.setBillNo(row.getString("billno"));
        return info;
    }

    /** A filter of the list control itself, ANDed with the view's filters when the rows load. */
    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public QFilter getFilter() {
        return filter;
    }

    /** Loads the rows again from the store. */
    public void refresh() {
        ((ListView) getView()).loadRows();
    }
}
