// Stand-in for the host platform's bill list control: the rows a list shows, the rows ticked and the current row.
package kd.bos.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillList extends Control {

    private List<DynamicObject> rows = new ArrayList<>();
    private List<Map<String, Object>> cells = new ArrayList<>();
    private final List<Object> selected = new ArrayList<>();
    private Object current;
    private QFilter filter;
    private String entity;
    private ListFilterParameter filterParameter = new ListFilterParameter();

    public BillList(String key, ListView view) {
        super(key, view);
    }

    /** A list embedded in a form: it shows the stored rows of the entity that its filter parameter lets through. */
    public BillList(String key, IFormView view, String entity) {
        super(key, view);
        this.entity = entity;
    }

    /** The embedded list's filters; its rows load again. */
    public void setFilterParameter(ListFilterParameter filterParameter) {
        this.filterParameter = filterParameter;
        refresh();
    }

    /** Ticks the rows with these ids, among those shown. */
    public void putSelectedRows(ListSelectedRowCollection rows) {
        selectRows(rows.getPrimaryKeyValues());
    }

    public void refreshData() {
        refresh();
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
        if (entity == null) {
            ((ListView) getView()).loadRows();
            return;
        }
        List<QFilter> filters = new ArrayList<>(Arrays.asList(filterParameter.toArray()));
        if (filter != null) {
            filters.add(filter);
        }
        List<DynamicObject> loaded = Arrays.asList(BusinessDataServiceHelper.load(entity, "id", filters.toArray(new QFilter[0]), "id"));
        List<Map<String, Object>> none = new ArrayList<>();
        loaded.forEach(row -> none.add(new HashMap<>()));
        setRows(loaded, none);
    }
}
