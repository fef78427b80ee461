// Replacement for the sibling tax module's collection items of the other-fee declarations.
package kd.taxc.bdtaxr.common.enums;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.constant.ZspmConstant;

/**
 * Each item: its tpo_zspm number, name (as stored in collectrate.name and in the declaration rows), id,
 * zero-declaration parameter key of app totf (empty when it has none), its base tax category, the
 * declaration fields that a zero declaration sets to "0.00" and to "", and the one declaration template
 * that lists it (an item of two templates has one constant per template).
 */
public enum ZspmEnum {
    GHJH("0086", "工会经费", ZspmConstant.ID_GHJH_ZPSM, "zerodeclare_ghjf", BaseTaxCategory.QTSR,
            Fields.TYSB_ZERO, Fields.TYSB_EMPTY, "qtsf_tysbb"),
    GHCBJ("0087", "工会筹备金", ZspmConstant.ID_GHCBJ_ZPSM, "zerodeclare_ghcbj", BaseTaxCategory.QTSR,
            Fields.TYSB_ZERO, Fields.TYSB_EMPTY, "qtsf_tysbb"),
    DFSLJSJJ("0089", "地方水利建设基金", ZspmConstant.ID_DFSLJSJJ_ZPSM, "zerodeclare_sljsjj", BaseTaxCategory.SLHSZXSR,
            Fields.TYSB_ZERO, Fields.TYSB_EMPTY, "qtsf_tysbb"),
    DFSLJSJJ_FSS("0089", "地方水利建设基金", ZspmConstant.ID_DFSLJSJJ_ZPSM, "zerodeclare_sljsjj", BaseTaxCategory.SLHSZXSR,
            Fields.FSS_ZERO, Fields.FSS_EMPTY, "qtsf_fsstysbb"),
    DWFHF("0090", "堤围防护费", ZspmConstant.ID_DWFHF_ZPSM, "zerodeclare_dwfhf", BaseTaxCategory.SLHSZXSR,
            Fields.TYSB_ZERO, Fields.TYSB_EMPTY, "qtsf_tysbb"),
    CZLJCLF("0091", "城镇垃圾处理费", ZspmConstant.ID_CZLJCLF_ZPSM, "zerodeclare_czljcl", BaseTaxCategory.JSXZSYXSFSR,
            Fields.FSS_ZERO, Fields.FSS_EMPTY, "qtsf_fsstysbb"),
    STBCBCF("301760101", "水土保持补偿费", ZspmConstant.ID_STBCBCF_ZPSM, "", BaseTaxCategory.STBCBCFSR,
            Fields.FSS_ZERO, Fields.FSS_EMPTY, "qtsf_fsstysbb"),
    STBCBCF_JSQSR("301760102", "水土保持补偿费（建设期收入）", ZspmConstant.ID_STBCBCF_JSQSR_ZPSM, "",
            BaseTaxCategory.STBCBCFSR, Fields.FSS_ZERO, Fields.FSS_EMPTY, "qtsf_fsstysbb"),
    STBCBCF_KCQSR("301760103", "水土保持补偿费（开采期收入）", ZspmConstant.ID_STBCBCF_KCQSR_ZPSM, "",
            BaseTaxCategory.STBCBCFSR, Fields.FSS_ZERO, Fields.FSS_EMPTY, "qtsf_fsstysbb"),
    STBCBCF_QTSR("301760190", "水土保持补偿费（其他收入）", ZspmConstant.ID_STBCBCF_QTSR_ZPSM, "",
            BaseTaxCategory.STBCBCFSR, Fields.FSS_ZERO, Fields.FSS_EMPTY, "qtsf_fsstysbb"),
    WHSYJSF("0096", "文化事业建设费", ZspmConstant.ID_WHSYJSF_ZPSM, "", BaseTaxCategory.WHSYJSF,
            new String[0], new String[0], "whsyjsf");

    /** Field lists of the two general-declaration row layouts (totf_sjfzsf_dtb). */
    private static final class Fields {
        static final String[] TYSB_ZERO = {"ysx", "jcx", "sskcs", "jmse", "xgmjzbl", "yjse"};
        static final String[] TYSB_EMPTY = {"deductioncode", "xgmjmxz"};
        static final String[] FSS_ZERO = {"yjfjs", "yjfjscke", "sskcs", "jmse", "yjse"};
        static final String[] FSS_EMPTY = {"deductioncode"};
    }

    private final String number;
    private final String name;
    private final Long zspmId;
    private final String paramKey;
    private final Long taxcatetory;
    private final List<String> zeroFields;
    private final List<String> emptyFields;
    private final String templateType;

    ZspmEnum(String number, String name, Long zspmId, String paramKey, Long taxcatetory, String[] zeroFields,
             String[] emptyFields, String templateType) {
        this.number = number;
        this.name = name;
        this.zspmId = zspmId;
        this.paramKey = paramKey;
        this.taxcatetory = taxcatetory;
        this.zeroFields = Arrays.asList(zeroFields);
        this.emptyFields = Arrays.asList(emptyFields);
        this.templateType = templateType;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getParamKey() {
        return paramKey;
    }

    /** The item's declaration template. */
    public String getTemplateType() {
        return templateType;
    }

    public Long getTaxcatetory() {
        return taxcatetory;
    }

    public List<String> getZeroFields() {
        return zeroFields;
    }

    public List<String> getEmptyFields() {
        return emptyFields;
    }

    public static ZspmEnum valueOfNumber(String number) {
        for (ZspmEnum item : values()) {
            if (item.number.equals(number)) {
                return item;
            }
        }
        return null;
    }

    public static ZspmEnum valueOfZspmId(Long zspmId) {
        for (ZspmEnum item : values()) {
            if (item.zspmId.equals(zspmId)) {
                return item;
            }
        }
        return null;
    }

    /** The ids of the items that the template lists. */
    public static List<Long> getZspmIdsByTemplateType(String templateType) {
        List<Long> ids = new ArrayList<>();
        for (ZspmEnum item : values()) {
            if (item.templateType.equals(templateType)) {
                ids.add(item.zspmId);
            }
        }
        return ids;
    }

    /** The id of the item with this name in that template, or null. */
    public static Long getZspmIdByNameAndTemplateType(String name, String templateType) {
        for (ZspmEnum item : values()) {
            if (item.name.equals(name) && item.templateType.equals(templateType)) {
                return item.zspmId;
            }
        }
        return null;
    }

    /** The items of the template that can be declared as zero (those with a parameter key). */
    public static List<ZspmEnum> getZeroZspmEnums(String templateType) {
        List<ZspmEnum> items = new ArrayList<>();
        for (ZspmEnum item : values()) {
            if (item.templateType.equals(templateType) && !item.paramKey.isEmpty()) {
                items.add(item);
            }
        }
        return items;
    }

    /** The base tax category of the item with this id (given as text), or null. */
    public static Object getTaxcatetoryByZspmId(String zspmId) {
        for (ZspmEnum item : values()) {
            if (String.valueOf(item.zspmId).equals(zspmId)) {
                return item.taxcatetory;
            }
        }
        return null;
    }
}
