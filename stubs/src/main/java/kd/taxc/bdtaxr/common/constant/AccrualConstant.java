// Replacement for the sibling tax module's accrual constants.
package kd.taxc.bdtaxr.common.constant;

public class AccrualConstant {

    /** Id of the Chinese taxation system (basedata). */
    public static final Long TAXSYSTEM_CHINA = 1L;
    /** Id of the Chinese tax area group (basedata). */
    public static final Long TAXAREAGROUP_CHINA = 1L;
}
