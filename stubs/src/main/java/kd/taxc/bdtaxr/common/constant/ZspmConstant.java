// Replacement for the sibling tax module's collection-item (tpo_zspm) ids.
package kd.taxc.bdtaxr.common.constant;

/**
 * Boxed ids, since callers compare them with equals. The values are plain and beyond the int range, as the
 * host's ids are: 10^18 plus the item number (0086 gives 1000000000000000086). The rows ship in
 * preset-rows.properties.
 */
public class ZspmConstant {

    /** 残疾人就业保障金, number 0085. */
    public static final Long ID_CJRJYBZJ_ZPSM = 1000000000000000085L;
    /** 工会经费, number 0086. */
    public static final Long ID_GHJH_ZPSM = 1000000000000000086L;
    /** 工会筹备金, number 0087. */
    public static final Long ID_GHCBJ_ZPSM = 1000000000000000087L;
    /** 地方水利建设基金, number 0089. */
    public static final Long ID_DFSLJSJJ_ZPSM = 1000000000000000089L;
    /** 堤围防护费, number 0090. */
    public static final Long ID_DWFHF_ZPSM = 1000000000000000090L;
    /** 城镇垃圾处理费, number 0091. */
    public static final Long ID_CZLJCLF_ZPSM = 1000000000000000091L;
    /** 文化事业建设费, number 0096. */
    public static final Long ID_WHSYJSF_ZPSM = 1000000000000000096L;
    /** 水土保持补偿费 and its three variants. */
    public static final Long ID_STBCBCF_ZPSM = 1000000000301760101L;
    public static final Long ID_STBCBCF_JSQSR_ZPSM = 1000000000301760102L;
    public static final Long ID_STBCBCF_KCQSR_ZPSM = 1000000000301760103L;
    public static final Long ID_STBCBCF_QTSR_ZPSM = 1000000000301760190L;
}
