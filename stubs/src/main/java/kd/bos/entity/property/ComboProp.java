// Stand-in for the host platform's combo property: a field with a fixed list of items.
package kd.bos.entity.property;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.ValueMapItem;

public class ComboProp implements IDataEntityProperty {

    private final String name;
    private final List<ValueMapItem> comboItems;

    public ComboProp(String name, List<ValueMapItem> comboItems) {
        this.name = name;
        this.comboItems = comboItems;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Class<?> getPropertyType() {
        return String.class;
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
