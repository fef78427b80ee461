// Replacement for the sibling tax module's data types of a rule line.
package kd.taxc.bdtaxr.common.enums;

public enum DataType {
    JSFLQS("jsflqs"), CYSLDSQS("cysldsqs");

    private final String code;

    DataType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
