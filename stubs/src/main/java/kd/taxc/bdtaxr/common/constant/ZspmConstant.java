// Replacement for the sibling tax module's collection-item (tpo_zspm) ids.
package kd.taxc.bdtaxr.common.constant;

/**
 * Boxed ids, since callers compare them with equals. The values are plain: the item number where it has
 * one (0086 gives 86), and the tpo_zspm number for the four soil-and-water items.
 */
public class ZspmConstant {

    /** 残疾人就业保障金, number 0085. */
    public static final Long ID_CJRJYBZJ_ZPSM = 85L;
    /** 工会经费, number 0086. */
    public static final Long ID_GHJH_ZPSM = 86L;
    /** 工会筹备金, number 0087. */
    public static final Long ID_GHCBJ_ZPSM = 87L;
    /** 地方水利建设基金, number 0089. */
    public static final Long ID_DFSLJSJJ_ZPSM = 89L;
    /** 堤围防护费, number 0090. */
    public static final Long ID_DWFHF_ZPSM = 90L;
    /** 城镇垃圾处理费, number 0091. */
    public static final Long ID_CZLJCLF_ZPSM = 91L;
    /** 文化事业建设费, number 0096. */
    public static final Long ID_WHSYJSF_ZPSM = 96L;
    /** 水土保持补偿费 and its three variants. */
    public static final Long ID_STBCBCF_ZPSM = 301760101L;
    public static final Long ID_STBCBCF_JSQSR_ZPSM = 301760102L;
    public static final Long ID_STBCBCF_KCQSR_ZPSM = 301760103L;
    public static final Long ID_STBCBCF_QTSR_ZPSM = 301760190L;
}
