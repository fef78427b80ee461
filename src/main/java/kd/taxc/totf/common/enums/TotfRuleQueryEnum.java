/*
 * Ties a rule category code to the entry entity, card key and name used to query its rules, plus
 * the RuleTypeEnum that holds its rule group id. The type linked to WHSYJSF has group id 0L.
 */
package kd.taxc.totf.common.enums;

public enum TotfRuleQueryEnum {
    SLJSJJ("sljsjj","sljsjjentry","sljsjjscard","sljjbhssr",RuleTypeEnum.SLJSJJ),
    WHSYJSF("whsyjsf","whsyjsfentry","whsyjsfcard","whsyjsfyzsr",RuleTypeEnum.WHSYJSF);

    //编码
    private String code;
    //规则实体
    private String entity;
    //规则标识
    private String card;
    /**
     * Fourth identifier per constant, for example "sljjbhssr" for SLJSJJ, returned unchanged by
     * getName.
     */
    private String name;
    //规则枚举
    private RuleTypeEnum enums;

    TotfRuleQueryEnum(String code, String entity, String card, String name, RuleTypeEnum enums) {
        this.code = code;
        this.entity = entity;
        this.card = card;
        this.name = name;
        this.enums = enums;
    }

    public String getCode() {
        return code;
    }

    public String getEntity() {
        return entity;
    }

    public String getCard() {
        return card;
    }

    public String getName() {
        return name;
    }

    public RuleTypeEnum getEnums(){
        return enums;
    }
}
