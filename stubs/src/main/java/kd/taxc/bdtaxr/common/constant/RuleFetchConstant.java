// Replacement for the sibling tax module's rule-fetch constants.
package kd.taxc.bdtaxr.common.constant;

public class RuleFetchConstant {

    /** The default taxation system id (the Chinese one). */
    public static final Long DEFALUT_TAXSYSTEM = AccrualConstant.TAXSYSTEM_CHINA;
    /** The default tax area group id (the Chinese one). */
    public static final Long DEFALUT_TAXAREAGROUP = AccrualConstant.TAXAREAGROUP_CHINA;
}
