// Replacement for the sibling tax module's declaration-header lookups.
package kd.taxc.bdtaxr.common.db.table.tctb;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.business.serviceImpl.taxdeclare.DeclareTemplateServiceImpl;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class YbnsrService {

    /** The declaration header with this id, in the header entity of whichever template holds it; null when none does. */
    public static DynamicObject queryYbnsr(String sbbid) {
        if (sbbid == null || sbbid.trim().isEmpty()) {
            return null;
        }
        for (String entity : DeclareTemplateServiceImpl.getMainEntities()) {
            DynamicObject header = BusinessDataServiceHelper.loadSingle(Long.valueOf(sbbid.trim()), entity);
            if (header != null) {
                return header;
            }
        }
        return null;
    }

    /**
     * The org's header in a multi-sheet header table for exactly this period ("yyyy-MM-dd") whose type (or
     * templatetype.number) is the template type, narrowed by the extra filter when one is given; null when there is none.
     */
    public static DynamicObject queryMultiDeclareMain(String mainTable, long orgId, String templateType, String skssqq,
            String skssqz, QFilter extra) {
        QFilter type = new QFilter("type", "=", templateType).or("templatetype.number", "=", templateType);
        return BusinessDataServiceHelper.loadSingle(mainTable, "id,billno", filters(orgId, type, skssqq, skssqz, extra));
    }

    /**
     * The org's declaration of this template type for exactly this period (dates as "yyyy-MM-dd"),
     * narrowed by the extra filter when one is given; null when there is none.
     */
    public static DynamicObject queryYbnsr(String orgId, String templateType, String skssqq, String skssqz, QFilter extra) {
        String entity = DeclareTemplateServiceImpl.getMainEntity(templateType);
        if (entity == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(entity, "id,billno,org,type,skssqq,skssqz,declaredate,taxauthority",
                filters(Long.valueOf(orgId), new QFilter("type", "=", templateType), skssqq, skssqz, extra));
    }

    /** The org's headers of the type for exactly this period, narrowed by the extra filter when one is given. */
    private static QFilter[] filters(long orgId, QFilter type, String skssqq, String skssqz, QFilter extra) {
        List<QFilter> filters = new ArrayList<>(List.of(new QFilter("org", "=", orgId), type,
                new QFilter("skssqq", "=", DateUtils.stringToDate(skssqq)), new QFilter("skssqz", "=", DateUtils.stringToDate(skssqz))));
        if (extra != null) {
            filters.add(extra);
        }
        return filters.toArray(new QFilter[0]);
    }
}
