// Replacement for the sibling tax module's declared tax types, each with its base tax category id.
package kd.taxc.bdtaxr.common.mq;

public enum DeclareTaxType {
    SLJSJJ(30L),
    STBCBCF(31L),
    WHSYJSF(32L);

    private final Long baseTaxId;

    DeclareTaxType(Long baseTaxId) {
        this.baseTaxId = baseTaxId;
    }

    public Long getBaseTaxId() {
        return baseTaxId;
    }
}
