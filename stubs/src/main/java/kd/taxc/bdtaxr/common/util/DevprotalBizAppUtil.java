// Replacement for the sibling tax module's lookup of a tax app by its number.
package kd.taxc.bdtaxr.common.util;

public class DevprotalBizAppUtil {

    /** Apps carry no separate id here: an app is known by its number. */
    public static String getTaxcAppByNumber(String number) {
        return number;
    }
}
