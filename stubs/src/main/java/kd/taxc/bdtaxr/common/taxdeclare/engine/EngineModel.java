// Replacement for the sibling tax module's engine model: org, period (as DateUtils.format text) and custom values.
package kd.taxc.bdtaxr.common.taxdeclare.engine;

import java.util.HashMap;
import java.util.Map;

public class EngineModel {

    private final String orgId;
    private final String startDate;
    private final String endDate;
    private final Map<String, Object> custom = new HashMap<>();

    public EngineModel(String orgId, String startDate, String endDate) {
        this.orgId = orgId;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public String getOrgId() {
        return orgId;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public Map<String, Object> getCustom() {
        return custom;
    }
}
