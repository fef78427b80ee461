// Stand-in for the host platform's filter-panel value of one field: the values the user chose.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class ControlFilter {

    private final List<Object> value = new ArrayList<>();

    public List<Object> getValue() {
        return value;
    }
}
