/*
 * Narrows two list filters to fixed options. While the filter container is built, the common
 * filter on zspm.name gets its dropdown filled from tpo_zspm rows whose number is one of four
 * fixed codes. When compare types are set for sbbid.declarestatus, the "undeclare" option is
 * removed from that column's combo.
 */
package kd.taxc.totf.formplugin.account;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class WaterSoilAccountListPlugin extends AbstractListPlugin {
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        List<FilterColumn> columnList = args.getCommonFilterColumns();
        for (FilterColumn filterColumn : columnList) {
            String fieldName = filterColumn.getFieldName();
            if (StringUtils.equals(fieldName, "zspm.name")) {
                // The query runs only for the zspm.name column, so other filter columns keep the
                // options the platform gave them.
                DynamicObjectCollection zspm = QueryServiceHelper.query("tpo_zspm", "id,name",
                        new QFilter[] {new QFilter("number", "in", Arrays.asList("301760101", "301760102", "301760103", "301760190"))});
                List<ComboItem> comboItems = ((CommonFilterColumn) filterColumn).getComboItems();
                // Clearing first means the dropdown shows only the query result; if no tpo_zspm
                // row matches, the filter is left with no options.
                comboItems.clear();
                for (DynamicObject zspmRow : zspm) {
                    ComboItem comboItem = new ComboItem();
                    comboItem.setId(zspmRow.getString("id"));
                    comboItem.setCaption(new LocaleString(zspmRow.getString("name")));
                    // The record id is both item id and value, so picking an option filters by
                    // tpo_zspm id while the caption shows its name.
                    comboItem.setValue(zspmRow.getString("id"));
                    comboItems.add(comboItem);
                }
            }
        }
    }

    @Override
    public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {
        super.listColumnCompareTypesSet(args);
        String listFieldKey = args.getListFieldKey();
        if ("sbbid.declarestatus".equals(listFieldKey)) {
            args.getComboItems().removeIf(s -> "undeclare".equals(s.getValue()));
        }
    }
}
