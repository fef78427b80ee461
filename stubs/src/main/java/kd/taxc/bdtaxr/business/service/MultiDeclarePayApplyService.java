// Replacement for the sibling tax module's payment service of multi-sheet declarations.
package kd.taxc.bdtaxr.business.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;

public class MultiDeclarePayApplyService {

    /** Records the manual payment of each declaration: one bdtaxr_pay_record (sbbid as text, paydate) replacing any earlier one. */
    public static Object manualPay(List<Long> sbbIds) {
        for (Long sbbId : sbbIds) {
            DynamicObject declare = BusinessDataServiceHelper.loadSingle(sbbId, MultiTableEnum.TSCOO1.getDeclareMainTable());
            if (declare == null) {
                continue;
            }
            DeleteServiceHelper.delete("bdtaxr_pay_record", new QFilter[]{new QFilter("sbbid", "=", String.valueOf(sbbId))});
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject("bdtaxr_pay_record");
            record.set("sbbid", String.valueOf(sbbId));
            record.set("paydate", declare.getDate("paydate"));
            SaveServiceHelper.save(new DynamicObject[]{record});
        }
        return null;
    }
}
