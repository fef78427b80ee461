// Replacement for the sibling tax module's rule engine: one detail row per rule line, summed from the store.
package kd.taxc.bdtaxr.business.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.RuleEngineDto;

/**
 * A rule line (a row of its rule's entry) names a source entity (`table`) and its decimal field
 * (`amountfield`), and carries `mappingtype`, `mappingid`, `datatype`, `datadirection` and
 * `filtercondition`; the detail row's `ruleid` is the id of the rule that the line belongs to.
 * Source rows belong to the task org through `org` and to the period through `bizdate`.
 * Direction "-1" subtracts the sum; any other direction adds it. The filter condition is carried
 * into the detail row as text and not applied.
 */
public class RuleEnginService {

    public static List<DynamicObject> getRuleEnginData(RuleEngineDto dto) {
        List<DynamicObject> details = new ArrayList<>();
        for (DynamicObject line : dto.getRuleLines()) {
            String table = line.getString("table");
            String amountField = line.getString("amountfield");
            if (table == null || table.trim().isEmpty() || amountField == null || amountField.trim().isEmpty()) {
                throw new KDBizException("Rule line " + line.getPkValue() + " names no source table or amount field.");
            }
            QFilter[] filters = {new QFilter("org", "=", dto.getOrgId()),
                    new QFilter("bizdate", ">=", dto.getStartDate()), new QFilter("bizdate", "<=", dto.getEndDate())};
            BigDecimal fetched = BigDecimal.ZERO;
            for (DynamicObject source : QueryServiceHelper.query(table, amountField, filters)) {
                fetched = fetched.add(source.getBigDecimal(amountField));
            }
            String direction = line.getString("datadirection");
            DynamicObject detail = BusinessDataServiceHelper.newDynamicObject(dto.getDetailTable());
            detail.set("org", dto.getRootOrgId());
            detail.set("taxorg", dto.getOrgId());
            detail.set("skssqq", dto.getStartDate());
            detail.set("skssqz", dto.getEndDate());
            detail.set("taxaccountserialno", dto.getTaxaccountserialno());
            detail.set("mappingtype", line.getString("mappingtype"));
            detail.set("mappingid", line.getLong("mappingid"));
            detail.set("ruleid", ((DynamicObject) line.getParent()).getPkValue());
            detail.set("table", table);
            detail.set("amountfield", amountField);
            detail.set("datatype", line.getString("datatype"));
            detail.set("datadirection", direction);
            detail.set("fetchamount", fetched);
            detail.set("amount", "-1".equals(direction) ? fetched.negate() : fetched);
            detail.set("filtercondition", line.getString("filtercondition"));
            details.add(detail);
        }
        return details;
    }
}
