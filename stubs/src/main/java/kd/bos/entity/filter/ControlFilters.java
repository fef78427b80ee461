// Stand-in for the host platform's filter-panel values of a list, by field key.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ControlFilters {

    private final Map<String, ControlFilter> filters = new LinkedHashMap<>();

    public Map<String, ControlFilter> getFilters() {
        return filters;
    }

    /** The values chosen for this field, empty when none. */
    public List<Object> getFilter(String fieldKey) {
        ControlFilter filter = filters.get(fieldKey);
        return filter == null ? new ArrayList<>() : filter.getValue();
    }

    /** The user chooses these values for the field; none clears it. */
    public void setFilter(String fieldKey, Object... values) {
        filters.remove(fieldKey);
        if (values.length > 0) {
            ControlFilter filter = new ControlFilter();
            filter.getValue().addAll(List.of(values));
            filters.put(fieldKey, filter);
        }
    }
}
