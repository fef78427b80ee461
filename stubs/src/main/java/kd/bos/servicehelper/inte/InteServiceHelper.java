// Stand-in for the host platform's internationalisation service: a user's date format.
package kd.bos.servicehelper.inte;

public class InteServiceHelper {

    /** Users here carry no format settings, so every user gets the default day pattern. */
    public static String getDateFormat(Long userId) {
        return "yyyy-MM-dd";
    }
}
