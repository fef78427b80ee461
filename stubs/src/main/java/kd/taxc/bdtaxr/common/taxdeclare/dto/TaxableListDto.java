// Replacement for the sibling tax module's row of the list of what an org must declare.
package kd.taxc.bdtaxr.common.taxdeclare.dto;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class TaxableListDto {

    /** Not declared yet. */
    public static final String DECLARESTATUS_WBZ = "wbz";
    /** Not paid yet. */
    public static final String PAYSTATUS_WJK = "wjk";
    /** No working draft needed. */
    public static final String DRAFTSTATUS_WXBZ = "wxbz";

    private Long org;
    private Date skssqq;
    private Date skssqz;
    private Date month;
    private String declarestatus;
    private String paystatus;
    private String draftstatus;
    private Long taxationsys;
    private Long taxareagroup;
    private Long taxcatetory;
    private String templatetype;
    private String sbbcategory;
    private Long taxauthority;

    public void setOrg(Long org) {
        this.org = org;
    }

    public void setSkssqq(Date skssqq) {
        this.skssqq = skssqq;
    }

    public void setSkssqz(Date skssqz) {
        this.skssqz = skssqz;
    }

    public void setMonth(Date month) {
        this.month = month;
    }

    public void setDeclarestatus(String declarestatus) {
        this.declarestatus = declarestatus;
    }

    public void setPaystatus(String paystatus) {
        this.paystatus = paystatus;
    }

    public void setDraftstatus(String draftstatus) {
        this.draftstatus = draftstatus;
    }

    public void setTaxationsys(Long taxationsys) {
        this.taxationsys = taxationsys;
    }

    public void setTaxareagroup(Long taxareagroup) {
        this.taxareagroup = taxareagroup;
    }

    public void setTaxcatetory(Long taxcatetory) {
        this.taxcatetory = taxcatetory;
    }

    public void setTemplatetype(String templatetype) {
        this.templatetype = templatetype;
    }

    public void setSbbcategory(String sbbcategory) {
        this.sbbcategory = sbbcategory;
    }

    public void setTaxauthority(Long taxauthority) {
        this.taxauthority = taxauthority;
    }

    /** The row as the list shows it; a row that is not declared has no declaration number (sbbno). */
    public Map<String, Object> transformToMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("org", org);
        map.put("skssqq", skssqq);
        map.put("skssqz", skssqz);
        map.put("month", month);
        map.put("declarestatus", declarestatus);
        map.put("paystatus", paystatus);
        map.put("draftstatus", draftstatus);
        map.put("taxationsys", taxationsys);
        map.put("taxareagroup", taxareagroup);
        map.put("taxcatetory", taxcatetory);
        map.put("templatetype", templatetype);
        map.put("sbbcategory", sbbcategory);
        map.put("taxauthority", taxauthority);
        map.put("sbbno", null);
        return map;
    }
}
