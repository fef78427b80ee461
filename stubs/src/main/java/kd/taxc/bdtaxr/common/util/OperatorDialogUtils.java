// Replacement for the sibling tax module's operation-log writer of dialogs.
package kd.taxc.bdtaxr.common.util;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class OperatorDialogUtils {

    private static final Log LOG = LogFactory.getLog(OperatorDialogUtils.class);

    /** Writes one operation-log line of an app given by its number. */
    public static void operateDialog(String appNumber, String formId, String operateName, String message) {
        operateDialogByAppid(appNumber, formId, operateName, message);
    }

    /** Writes one operation-log line: app, form, operation and its outcome. */
    public static void operateDialogByAppid(String appId, String formId, String operateName, String message) {
        LOG.info(String.format("operation log: app=%s form=%s operation=%s result=%s", appId, formId, operateName, message));
    }
}
