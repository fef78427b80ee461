// Replacement for the sibling tax module's form opener.
package kd.taxc.bdtaxr.common.util.showpage;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormMetadata;

public class PageShowCommon {

    /**
     * Opens the form as a child of the view with these custom params; when it closes, the plug-in's closedCallBack
     * hears it with the form id as action id. A form whose "billlistap" is declared in forms.properties as
     * {@code formId.billlistap=billlist:entity} opens with a list of that entity.
     */
    public static void showForm(ShowType showType, String formId, IFormView view, Map<String, Object> customParams,
            AbstractFormPlugin plugin) {
        String list = FormMetadata.line(formId + ".billlistap");
        FormShowParameter parameter;
        if (list != null && list.trim().startsWith("billlist:")) {
            ListShowParameter listParameter = new ListShowParameter();
            listParameter.setBillFormId(list.trim().substring("billlist:".length()).trim());
            parameter = listParameter;
        } else {
            parameter = new FormShowParameter();
        }
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(showType);
        parameter.setCustomParams(new HashMap<>(customParams));
        parameter.setCloseCallBack(new CloseCallBack(plugin, formId));
        view.showForm(parameter);
    }
}
