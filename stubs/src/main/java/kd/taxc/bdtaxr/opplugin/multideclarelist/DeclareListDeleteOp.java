// Replacement for the sibling tax module's delete operation of multi-sheet declarations.
package kd.taxc.bdtaxr.opplugin.multideclarelist;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/** In the delete's transaction the subclass's businessDelete gets the ids of the declarations being deleted. */
public abstract class DeclareListDeleteOp extends AbstractOperationServicePlugIn {

    /** The model of the declarations. */
    public abstract String getModelNumber();

    /** Removes what the subclass keeps for these declarations. */
    protected abstract void businessDelete(List<Object> ids);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("templatetype");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject declare : e.getDataEntities()) {
            ids.add(declare.getPkValue());
        }
        businessDelete(ids);
    }
}
