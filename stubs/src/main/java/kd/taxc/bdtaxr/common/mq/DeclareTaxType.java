// Replacement for the sibling tax module's declared tax types, each with its base tax category id.
package kd.taxc.bdtaxr.common.mq;

import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;

public enum DeclareTaxType {
    SLJSJJ(BaseTaxCategory.SLHSZXSR),
    STBCBCF(BaseTaxCategory.STBCBCFSR),
    WHSYJSF(BaseTaxCategory.WHSYJSF);

    private final Long baseTaxId;

    DeclareTaxType(Long baseTaxId) {
        this.baseTaxId = baseTaxId;
    }

    public Long getBaseTaxId() {
        return baseTaxId;
    }
}
