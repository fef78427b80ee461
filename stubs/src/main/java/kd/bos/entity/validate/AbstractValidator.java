// Stand-in for the host platform's operation validator: checks the data entities and records errors against them.
package kd.bos.entity.validate;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities;
    private OperationResult result;
    private String operateKey;

    public abstract void validate();

    /** The key of the operation being validated. */
    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    /** Run by the operation: the validator sees these entities and records its errors into the result. */
    public final void run(ExtendedDataEntity[] dataEntities, OperationResult result) {
        this.dataEntities = dataEntities;
        this.result = result;
        validate();
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        result.addError(dataEntity.getDataEntity(), message);
    }

    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        result.addError(dataEntity.getDataEntity(), message);
    }
}
