// Replacement for the sibling tax module's check of adjustment dialogs: an adjusted row needs an explanation.
package kd.taxc.bdtaxr.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.plugin.AbstractFormPlugin;
import org.apache.commons.lang3.StringUtils;

public class TzDialogValidHelper {

    /** False, with an error on the plug-in's view, when a row whose total differs from its amount has no explanation. */
    public static boolean validTzsmMustInput(AbstractFormPlugin plugin, String entryKey, String explainField,
            String totalField, String amountField) {
        DynamicObjectCollection rows = plugin.getModel().getEntryEntity(entryKey);
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            if (row.getBigDecimal(totalField).compareTo(row.getBigDecimal(amountField)) != 0
                    && StringUtils.isBlank(row.getString(explainField))) {
                plugin.getView().showErrorNotification(String.format("第%d行已调整金额，请填写调整说明。", i + 1));
                return false;
            }
        }
        return true;
    }
}
