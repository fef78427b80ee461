// Replacement for the sibling tax module's declaration utilities.
package kd.taxc.bdtaxr.common.util;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class DeclareUtils {

    /** Opens the risk dialog (form bdtaxr_declare_risk) of the declaration as a modal child of the view. */
    public static void showRiskDialog(String sbbid, IFormView view) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bdtaxr_declare_risk");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("sbbid", sbbid);
        view.showForm(parameter);
    }
}
