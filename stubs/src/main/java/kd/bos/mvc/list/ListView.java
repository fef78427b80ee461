// Stand-in for the host platform's list view: a form whose list shows the stored rows of an entity that its filters let through.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormMetadata;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Opened like a form, with a {@link ListShowParameter}: {@code FormView.open(formId, entity, new ListShowParameter(), plugins)}.
 * The list's columns and filter-panel fields come from forms.properties:
 * {@code entity.@columns=billno,startdate,...} and {@code entity.@filters=org.id:currentorg,zspm.name}
 * ({@code :currentorg} gives the column the current org's id as its default). A column declared as a combo
 * ({@code entity.sbbid.declarestatus=combo:...}) offers its items as column filter choices.
 * The user ticks rows and clicks hyperlinks on {@link #getBillList()}, sets filter values on {@link #getControlFilters()},
 * and in a picker confirms the ticked rows with {@link #returnSelectedRows()}.
 */
public class ListView extends FormView {

    private final String billFormId;
    private final BillList billList;
    private final ControlFilters controlFilters = new ControlFilters();
    private final List<FilterColumn> filterColumns = new ArrayList<>();
    private final Map<String, List<ValueMapItem>> columnComboItems = new LinkedHashMap<>();

    public ListView(ListShowParameter parameter, FormView parent, String entity) {
        super(parameter, parent, parameter.getBillFormId().equals(parameter.getFormId()) ? entity : parameter.getBillFormId());
        this.billFormId = getModel().getDataEntityType().getName();
        this.billList = new BillList("billlistap", this);
    }

    public String getBillFormId() {
        return billFormId;
    }

    public BillList getBillList() {
        return billList;
    }

    public ControlFilters getControlFilters() {
        return controlFilters;
    }

    public List<FilterColumn> getFilterColumns() {
        return filterColumns;
    }

    /** The filter choices a list column offers, after listColumnCompareTypesSet. */
    public List<ValueMapItem> getColumnComboItems(String columnKey) {
        return columnComboItems.getOrDefault(columnKey, List.of());
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        return "billlistap".equals(key) ? (T) billList : super.getControl(key);
    }

    /** Builds the filter panel and the column filters, loads the rows, then binds. */
    @Override
    protected boolean openAsList() {
        for (String item : items("@filters")) {
            String[] parts = item.split(":", 2);
            FilterColumn column = new CommonFilterColumn(parts[0]);
            if (parts.length > 1 && "currentorg".equals(parts[1])) {
                column.setDefaultValues(String.valueOf(RequestContext.get().getOrgId()));
            }
            filterColumns.add(column);
        }
        FilterContainerInitArgs init = new FilterContainerInitArgs(filterColumns);
        fireList(p -> p.filterContainerInit(init));
        filterColumns.stream().filter(c -> !c.getDefaultValues().isEmpty())
                .forEach(c -> controlFilters.setFilter(c.getFieldName(), c.getDefaultValues().toArray()));
        for (String key : items("@columns")) {
            Map<String, String> combo = FormMetadata.combo(billFormId, key);
            if (combo != null) {
                List<ValueMapItem> choices = new ArrayList<>();
                combo.forEach((value, name) -> choices.add(new ValueMapItem(value, new LocaleString(name))));
                ListColumnCompareTypesSetEvent evt = new ListColumnCompareTypesSetEvent(key, choices);
                fireList(p -> p.listColumnCompareTypesSet(evt));
                columnComboItems.put(key, choices);
            }
        }
        loadRows();
        EventObject e = new EventObject(this);
        fire(p -> p.beforeBindData(e));
        fire(p -> p.afterBindData(e));
        return true;
    }

    private List<String> items(String line) {
        String text = FormMetadata.line(billFormId + "." + line);
        return text == null || text.isBlank() ? List.of() : Arrays.stream(text.split(",")).map(String::trim).toList();
    }

    private boolean fireList(java.util.function.Consumer<AbstractListPlugin> event) {
        return fire(p -> {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        });
    }

    /** The show parameter's filters, the plug-ins' setFilter filters and the filter-panel values, ANDed; then packageData per cell. */
    public void loadRows() {
        SetFilterEvent setFilter = new SetFilterEvent();
        fireList(p -> p.setFilter(setFilter));
        List<QFilter> filters = new ArrayList<>(Arrays.asList(((ListShowParameter) getFormShowParameter()).getListFilterParameter().toArray()));
        filters.addAll(setFilter.getQFilters());
        filters.addAll(nodeFilters());
        if (billList.getFilter() != null) {
            filters.add(billList.getFilter());
        }
        controlFilters.getFilters().forEach((key, filter) -> filters.add(new QFilter(key, "in", filter.getValue())));
        List<DynamicObject> rows = Arrays.asList(BusinessDataServiceHelper.load(billFormId, "id", filters.toArray(new QFilter[0]), "id"));
        List<Map<String, Object>> cells = new ArrayList<>();
        for (DynamicObject row : rows) {
            Map<String, Object> cell = new LinkedHashMap<>();
            for (String key : items("@columns")) {
                PackageDataEvent evt = new PackageDataEvent(new AbstractColumnDesc(key), row, row.get(key));
                fireList(p -> p.packageData(evt));
                cell.put(key, evt.getFormatValue());
            }
            cells.add(cell);
        }
        billList.setRows(rows, cells);
    }

    /** Filters of the view itself, such as the selected node of a tree list; none here. */
    protected List<QFilter> nodeFilters() {
        return List.of();
    }

    /** billListHyperLinkClick; unless a plug-in cancels it, the row's bill opens. */
    public void hyperLinkClick(BillList list, String fieldName, int rowIndex) {
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(list, fieldName, rowIndex));
        if (fireList(p -> p.billListHyperLinkClick(args)) && !args.isCancel()) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(billFormId);
            bill.setPkId(list.getRows().get(rowIndex).getPkValue());
            bill.setStatus(OperationStatus.VIEW);
            showForm(bill);
        }
    }

    /** In a picker the user confirms the ticked rows: they go back to the opener (one only when not multi-select), then it closes. */
    public void returnSelectedRows() {
        ListSelectedRowCollection rows = billList.getSelectedRows();
        if (!((ListShowParameter) getFormShowParameter()).isMultiSelect() && rows.size() > 1) {
            rows.subList(1, rows.size()).clear();
        }
        returnDataToParent(rows);
        close();
    }

    /**
     * beforeDoOperation with the ticked rows, then the operation: delete, enable and disable run the entity's operation
     * on the ticked rows and reload, refresh reloads, any other key does nothing (its result lists the ticked rows); then
     * afterDoOperation.
     */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        boolean delete = "delete".equals(operateKey) || "enable".equals(operateKey) || "disable".equals(operateKey);
        AbstractOperate operate = delete || "refresh".equals(operateKey) ? new FormOperate(operateKey) : new Donothing(operateKey, billFormId);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        before.setListSelectedData(billList.getSelectedRows());
        OperationResult result = new OperationResult();
        if (!fire(p -> p.beforeDoOperation(before)) || before.isCancel()) {
            result.setSuccess(false);
            return result;
        }
        if (operate instanceof Donothing) {
            result.getSuccessPkIds().addAll(Arrays.asList(billList.getSelectedRows().getPrimaryKeyValues()));
        }
        if (delete) {
            result = OperationServiceHelper.executeOperate(operateKey, billFormId, BusinessDataServiceHelper.load(
                    billList.getSelectedRows().getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType(billFormId)));
            if (!result.isSuccess()) {
                showErrorNotification(result.getMessage());
            }
        }
        if (delete || "refresh".equals(operateKey)) {
            loadRows();
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        fire(p -> p.afterDoOperation(after));
        return result;
    }
}
