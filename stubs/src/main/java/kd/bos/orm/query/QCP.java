// Stand-in for the host platform's filter compare types.
package kd.bos.orm.query;

public class QCP {

    public static final String equals = "=";
    public static final String in = "in";
    public static final String like = "like";
    public static final String large_equals = ">=";
    public static final String large_than_or_equals = ">=";
    public static final String less_equals = "<=";
    public static final String less_than_or_equals = "<=";
}
