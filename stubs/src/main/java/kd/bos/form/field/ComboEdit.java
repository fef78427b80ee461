// Stand-in for the host platform's combo field control; its items come from forms.properties.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormMetadata;

public class ComboEdit extends Control {

    public ComboEdit(String key, IFormView view) {
        super(key, view);
    }

    public IDataEntityProperty getProperty() {
        List<ValueMapItem> items = new ArrayList<>();
        Map<String, String> declared = FormMetadata.combo(getView().getModel().getDataEntityType().getName(), getKey());
        if (declared != null) {
            declared.forEach((value, name) -> items.add(new ValueMapItem(value, new LocaleString(name))));
        }
        return new ComboProp(getKey(), items);
    }
}
