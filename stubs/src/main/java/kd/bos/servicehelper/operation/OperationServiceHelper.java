// Stand-in for the host platform's operation service: runs an entity's operation with the operation plug-ins of its metadata.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.mvc.form.FormMetadata;
import kd.bos.orm.MemoryStore;

public class OperationServiceHelper {

    /**
     * The operation plug-ins that forms.properties declares for the entity's operation ({@code entity.@op.key}):
     * onPreparePropertys, onAddValidators, the validators (entities with errors drop out), then in the transaction
     * beginOperationTransaction, the store write (delete removes, any other operation saves), endOperationTransaction,
     * and afterExecuteOperationTransaction.
     */
    public static OperationResult executeOperate(String operationKey, String entity, DynamicObject[] dataEntities) {
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (Class<?> type : FormMetadata.classes(entity + ".@op." + operationKey)) {
            try {
                plugins.add((AbstractOperationServicePlugIn) type.getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        plugins.forEach(p -> p.onPreparePropertys(prepare));
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        plugins.forEach(p -> p.onAddValidators(validators));
        OperationResult result = new OperationResult();
        ExtendedDataEntity[] extended = Arrays.stream(dataEntities).map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
        // Only the validators that the plug-ins add run here; the platform also runs the
        // validators configured on the operation itself, such as required-field checks.
        for (AbstractValidator validator : validators.getValidators()) {
            validator.setOperateKey(operationKey);
            validator.run(extended, result);
        }
        DynamicObject[] passed = Arrays.stream(dataEntities).filter(row -> !result.hasError(row)).toArray(DynamicObject[]::new);
        if (passed.length == 0) {
            return result;
        }
        if ("enable".equals(operationKey) || "disable".equals(operationKey)) {
            // Enable and disable write the entities' enable field ("1" / "0") themselves.
            Arrays.stream(passed).forEach(row -> row.set("enable", "enable".equals(operationKey) ? "1" : "0"));
        }
        plugins.forEach(p -> p.beginOperationTransaction(new BeginOperationTransactionArgs(operationKey, passed)));
        // Nothing here is rolled back, so if a plug-in throws after this loop, the rows already
        // written stay in the store; the platform runs these steps in one database transaction
        // that rolls back on failure.
        for (DynamicObject row : passed) {
            if ("delete".equals(operationKey)) {
                MemoryStore.remove(entity, row.getPkValue());
            } else {
                MemoryStore.put(row);
            }
            result.getSuccessPkIds().add(row.getPkValue());
        }
        plugins.forEach(p -> p.endOperationTransaction(new EndOperationTransactionArgs(operationKey, passed)));
        plugins.forEach(p -> p.afterExecuteOperationTransaction(new AfterOperationArgs()));
        return result;
    }
}
