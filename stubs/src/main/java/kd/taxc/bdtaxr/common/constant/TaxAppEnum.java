// Replacement for the sibling tax module's tax apps with their tax category codes.
package kd.taxc.bdtaxr.common.constant;

public enum TaxAppEnum {
    TOTF("totf", "qtsf");

    private final String appId;
    private final String categoryCode;

    TaxAppEnum(String appId, String categoryCode) {
        this.appId = appId;
        this.categoryCode = categoryCode;
    }

    public String getCategoryCode() {
        return categoryCode;
    }

    /** The app with this id, or null. */
    public static TaxAppEnum getEnumInstanceByAppid(String appId) {
        for (TaxAppEnum app : values()) {
            if (app.appId.equals(appId)) {
                return app;
            }
        }
        return null;
    }
}
