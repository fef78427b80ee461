// Stand-in for the host platform's form view: parameters, controls, messages, child forms and operations.
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;

public interface IFormView {

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    <T> T getControl(String key);

    IPageCache getPageCache();

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void updateView();

    void updateView(String key);

    /** Sends the view's pending changes to the client. */
    void sendFormAction(IFormView view);

    /** A service of the view, such as its client proxy (IClientViewProxy). */
    <T> T getService(Class<T> type);

    void showMessage(String message);

    void showMessage(String message, String detail, MessageTypes type);

    void showTipNotification(String message);

    void showSuccessNotification(String message);

    void showErrorNotification(String message);

    void showFieldTip(FieldTip tip);

    void showConfirm(String message, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener, Map<Integer, String> buttonCaptions);

    void showForm(FormShowParameter parameter);

    IFormView getParentView();

    void returnDataToParent(Object data);

    void close();

    OperationResult invokeOperation(String operateKey);

    void showOperationResult(OperationResult result);
}
