// Replacement for the sibling tax module's base tax category ids.
package kd.taxc.bdtaxr.common.constant;

/** Plain ids; ZspmEnum.getTaxcatetory returns these for its items. */
public class BaseTaxCategory {

    /** 其他收入 (the trade-union items). */
    public static final Long QTSR = 28L;
    /** 水利建设专项收入 (water fund, embankment fee). */
    public static final Long SLHSZXSR = 30L;
    /** 建设行政事业性收费收入 (urban garbage fee). */
    public static final Long JSXZSYXSFSR = 33L;
    /** 水土保持补偿费收入 (water and soil compensation fee). */
    public static final Long STBCBCFSR = 31L;
    /** 文化事业建设费. */
    public static final Long WHSYJSF = 32L;
}
