// Replacement for the sibling tax module's declaration-template service.
package kd.taxc.bdtaxr.business.service.taxdeclare;

import java.util.Date;

public interface DeclareTemplateService {

    /** The id of the template of this type for the org and period, or null when there is none. */
    Long getTemplateId(String templateType, String orgId, Date start, Date end);
}
