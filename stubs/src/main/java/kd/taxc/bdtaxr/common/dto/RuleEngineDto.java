// Replacement for the sibling tax module's rule-engine request: who, which period, which rule lines, into which detail table.
package kd.taxc.bdtaxr.common.dto;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class RuleEngineDto {

    private final Long orgId;
    private final Long rootOrgId;
    private final Date startDate;
    private final Date endDate;
    private final String detailTable;
    private final DynamicObjectCollection ruleLines;
    private String taxaccountserialno;

    public RuleEngineDto(Long orgId, Long rootOrgId, Date startDate, Date endDate, String detailTable,
            Map<String, Object> params, DynamicObjectCollection ruleLines) {
        this.orgId = orgId;
        this.rootOrgId = rootOrgId;
        this.startDate = startDate;
        this.endDate = endDate;
        this.detailTable = detailTable;
        this.ruleLines = ruleLines;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Long getRootOrgId() {
        return rootOrgId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getDetailTable() {
        return detailTable;
    }

    public DynamicObjectCollection getRuleLines() {
        return ruleLines;
    }

    public String getTaxaccountserialno() {
        return taxaccountserialno;
    }

    public void setTaxaccountserialno(String taxaccountserialno) {
        this.taxaccountserialno = taxaccountserialno;
    }

    /** The engine here needs neither the params, the tax category nor the grouping flag: one row per rule line. */
    public void setTaxCategoryId(Long taxCategoryId) {
    }

    public void setEnableGroupByMappingField(Boolean enableGroupByMappingField) {
    }
}
