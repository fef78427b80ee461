/*
 * On delete, removes rows in two related entities that point at the records being deleted, from
 * beginOperationTransaction. The deleted records' ids are read as strings. Water fund detail rows
 * match on taxaccountserialno, and adjustment rows match on serialno. Any other operation key does
 * nothing.
 */
package kd.taxc.totf.opplugin.account;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * @Description: 水利基金列表算子
 */

public class WaterFundAccountListOpPlugin extends AbstractOperationServicePlugIn {


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        if ("delete".equals(operationKey)) {
            List<String> ids = Arrays.stream(e.getDataEntities()).map(d -> d.getString("id")).collect(Collectors.toList());
            QFilter serialnoFilter = new QFilter("serialno", "in", ids);
            QFilter taxaccountserialnoFilter = new QFilter("taxaccountserialno", "in", ids);
            DeleteServiceHelper.delete("totf_waterfund_detail", new QFilter[]{taxaccountserialnoFilter});
            DeleteServiceHelper.delete("totf_accountdetail_adjust", new QFilter[]{serialnoFilter});
        }
    }
}
