/*
 * Pushes an enable or disable operation from a rule tree entry down to the concrete rule record
 * behind it. onPreparePropertys adds the group and related fields to the loaded data, and
 * endOperationTransaction uses the group to pick the rule form. It then loads the rule that has
 * the same id, copies the enable flag into it and saves it.
 */
package kd.taxc.totf.opplugin.rule;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.totf.common.enums.RuleTypeEnum;

public class RuleCollectTreeOp extends AbstractOperationServicePlugIn {

    /**
     * 停用
     */
    public static final String DISABLE = "disable";

    /**
     * 启用
     */
    public static final String ENABLE = "enable";


    /**
     * Adds these fields to the load list; the group field that endOperationTransaction reads comes
     * from this list.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("ruletype");
        e.getFieldKeys().add("group");
        e.getFieldKeys().add("item");
        e.getFieldKeys().add("rulepurpose");
    }


    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // 获取操作key
        String operationKey = e.getOperationKey();

        if (DISABLE.equals(operationKey) || ENABLE.equals(operationKey)) {
            DynamicObject[] dataEntities = e.getDataEntities();
            Arrays.stream(dataEntities).forEach(object -> {
                // The group id selects the rule type, and that type's entry is the form id that
                // holds the matching rule record.
                String formId = RuleTypeEnum.getStrategyByGroupId(object.getDynamicObject("group").getLong("id")).getEntry();
                // The rule is loaded by the tree entry's own id, so the entry and the rule share
                // one primary key.
                DynamicObject rule = BusinessDataServiceHelper.loadSingle(
                        object.getLong("id")
                        , formId
                );
                rule.set("enable", object.get("enable"));
                // Saves are issued inside the loop, one save call per selected entry.
                SaveServiceHelper.save(new DynamicObject[]{rule});
            });
        }
    }
}
