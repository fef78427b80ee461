// Replacement for the sibling tax module's declaration templates enum.
package kd.taxc.bdtaxr.common.enums;

public enum TemplateEnum {
    /** Property and behaviour taxes, whose declaration page the other taxes and fees share. */
    CCXWS("ccxws_declare");

    private final String declarePage;

    TemplateEnum(String declarePage) {
        this.declarePage = declarePage;
    }

    public String getDeclarePage() {
        return declarePage;
    }
}
