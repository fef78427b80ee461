// Replacement for the sibling tax module's declaration request from another app: org, date and category to declare.
package kd.taxc.bdtaxr.common.vo;

import java.util.Date;

public class DeclareRequest {

    private String orgId;
    private Date executeTime;
    private String category;
    private Long taxauthority;
    private String taxcatetory;

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public Date getExecuteTime() {
        return executeTime;
    }

    public void setExecuteTime(Date executeTime) {
        this.executeTime = executeTime;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public Long getTaxauthority() {
        return taxauthority;
    }

    public void setTaxauthority(Long taxauthority) {
        this.taxauthority = taxauthority;
    }

    public String getTaxcatetory() {
        return taxcatetory;
    }

    public void setTaxcatetory(String taxcatetory) {
        this.taxcatetory = taxcatetory;
    }
}
