/*
 * Field keys for the disability employment security fund's headcount figures.
 */
package kd.taxc.totf.common.constant;

/**
 * 就业保障金常量
 */
public class EmploymentFundConstant {

    /**
     * 在职人员数
     */
    public static final String STAFFNUMBER = "staffnumbernew";

    public static final String DISABLEDNUMBER  ="disablednumbernew";

}
