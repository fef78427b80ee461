/*
 * Maps each rule category to its rule entity form and rule group id, with lookups in both
 * directions that fall back to DEFAULT or 0L.
 */
package kd.taxc.totf.common.enums;

import java.util.Arrays;

public enum RuleTypeEnum {
    SLJSJJ("sljsjj","totf_rule_waterfund",null, 2015938710276921344L),
    STBCBCF("stbcbcf","totf_rule_stbcbcf", null, 2015939841581248512L),
    WHSYJSF("whsyjsf","totf_rule_whsyjsf", null, 0L),
    DEFAULT("default","", null, 0L);
    //编码
    private String name;
    //规则实体标识
    private String entry;
    private String val;
    //规则组ID
    private Long groupId;

    RuleTypeEnum(String name, String entry, String val, Long groupId) {
        this.name = name;
        this.entry = entry;
        this.val = val;
        this.groupId = groupId;
    }
    public String getName() {
        return name;
    }

    public String getEntry() {
        return entry;
    }

    public String getVal() {
        return val;
    }

    public Long getGroupId() {
        return groupId;
    }

    /**
     * Scans in declaration order, so group id 0L returns WHSYJSF rather than DEFAULT, because both
     * carry 0L. An unmatched or null id returns DEFAULT.
     */
    public static RuleTypeEnum getStrategyByGroupId(Long groupId) {
        for (RuleTypeEnum value : RuleTypeEnum.values()) {
            if (value.getGroupId().equals(groupId)) {
                return value;
            }
        }
        return RuleTypeEnum.DEFAULT;

    }

    /**
     * An unknown or null formId yields 0L. An empty formId matches DEFAULT and also yields 0L.
     */
    public static Long getGroupId(String formId) {
        return Arrays.stream(values()).filter(s -> s.getEntry().equals(formId)).map(RuleTypeEnum::getGroupId).findFirst().orElseGet(() -> 0L);
    }
}
