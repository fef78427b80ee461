// Stand-in for the host platform's common filter column: a filter column whose combo items are rendered after init.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ComboItem;

public class CommonFilterColumn extends FilterColumn {

    private final List<ComboItem> comboItems = new ArrayList<>();

    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }

    /** The live list of choices: what a plug-in leaves in it is what the panel offers. */
    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
