// Replacement for the sibling tax module's declaration request: what generateSbb needs to create a declaration.
package kd.taxc.bdtaxr.common.declare.model.request;

import java.util.HashMap;
import java.util.Map;

/** A plain bean (getters and setters) so that it goes through JSON and back unchanged. */
public class DeclareRequestModel {

    private Long orgId;
    private Long id;
    private String skssqq;
    private String skssqz;
    private String billNo;
    private Long templateId;
    private String templateType;
    private Boolean refresh;
    private Map<String, String> businessValues = new HashMap<>();
    private Map<String, Object> extendParams;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getSkssqq() {
        return skssqq;
    }

    public void setSkssqq(String skssqq) {
        this.skssqq = skssqq;
    }

    public String getSkssqz() {
        return skssqz;
    }

    public void setSkssqz(String skssqz) {
        this.skssqz = skssqz;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public String getTemplateType() {
        return templateType;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }

    public Boolean getRefresh() {
        return refresh;
    }

    public void setRefresh(Boolean refresh) {
        this.refresh = refresh;
    }

    /** The business value of a key, or null when it was never added. */
    public String getBusinessValue(String key) {
        return businessValues.get(key);
    }

    public void addBusinessValue(String key, String value) {
        businessValues.put(key, value);
    }

    public Map<String, String> getBusinessValues() {
        return businessValues;
    }

    public void setBusinessValues(Map<String, String> businessValues) {
        this.businessValues = businessValues == null ? new HashMap<>() : businessValues;
    }

    public Map<String, Object> getExtendParams() {
        return extendParams;
    }

    public void setExtendParams(Map<String, Object> extendParams) {
        this.extendParams = extendParams;
    }
}
