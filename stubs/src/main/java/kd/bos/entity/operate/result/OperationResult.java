// Stand-in for the host platform's operation result: success, the ids written, and the errors collected.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

public class OperationResult {

    private boolean success = true;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> errors = new ArrayList<>();
    private final List<DynamicObject> failed = new ArrayList<>();
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    /** Its own message, else the error messages one a line; null when it has neither. */
    public String getMessage() {
        if (message != null || errors.isEmpty()) {
            return message;
        }
        return errors.stream().map(IOperateInfo::getMessage).collect(Collectors.joining("\n"));
    }

    /** A message of its own, shown instead of the errors' lines. */
    public void setMessage(String message) {
        this.message = message;
    }

    /** Records an error against a data entity, which then takes no further part in the operation. */
    public void addError(DynamicObject dataEntity, String message) {
        errors.add(() -> message);
        failed.add(dataEntity);
        success = false;
    }

    public boolean hasError(DynamicObject dataEntity) {
        return failed.stream().anyMatch(row -> row == dataEntity);
    }
}
