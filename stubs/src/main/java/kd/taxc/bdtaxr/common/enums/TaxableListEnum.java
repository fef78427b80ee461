// Replacement for the sibling tax module's declaration categories of the taxable list.
package kd.taxc.bdtaxr.common.enums;

import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;

/** A base tax category and the declaration (sbb) category that declares it. */
public enum TaxableListEnum {
    QTSR(BaseTaxCategory.QTSR, "qtsf_tysbb"),
    SLHSZXSR(BaseTaxCategory.SLHSZXSR, "qtsf_tysbb"),
    JSXZSYXSFSR(BaseTaxCategory.JSXZSYXSFSR, "qtsf_fsstysbb"),
    WHSYJSF(BaseTaxCategory.WHSYJSF, "whsyjsf");

    private final Long taxid;
    private final String sbbCategory;

    TaxableListEnum(Long taxid, String sbbCategory) {
        this.taxid = taxid;
        this.sbbCategory = sbbCategory;
    }

    public String getSbbCategory() {
        return sbbCategory;
    }

    /** The category of this base tax category id, or null. */
    public static TaxableListEnum valueOfTaxid(Long taxid) {
        for (TaxableListEnum item : values()) {
            if (item.taxid.equals(taxid)) {
                return item;
            }
        }
        return null;
    }
}
