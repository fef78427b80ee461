/*
 * Catalogue of other tax-fee types keyed by a three-digit number. Each type carries a target
 * number, a draft type code and two localized labels: the collection project (zsxm) and the fee
 * name. get resolves a number to its type, and getDraftTypes lists every draft type code.
 */
package kd.taxc.totf.common.enums;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;

public enum TaxTypeEnum {
    /**
     * Target numbers are not unique: 023 and 034 both map to 028, and 024 and 036 both map to 030.
     * A reverse lookup by target number therefore cannot pick a single type.
     */
    TAXTYPE_023("023", "028", "ghjf",new MultiLangEnumBridge( "其他收入","TaxTypeEnum_7", "taxc-totf" ),new MultiLangEnumBridge("工会经费","TaxTypeEnum_0", "taxc-totf" )),
    TAXTYPE_024("024","030","sljsjj",new MultiLangEnumBridge( "水利建设专项收入","TaxTypeEnum_8", "taxc-totf" ),new MultiLangEnumBridge("地方水利建设基金","TaxTypeEnum_1","taxc-totf" )),
    TAXTYPE_025("025","031","czljclf",new MultiLangEnumBridge( "建设行政事业性收费收入","TaxTypeEnum_9", "taxc-totf" ),new MultiLangEnumBridge("城镇垃圾处理费","TaxTypeEnum_2", "taxc-totf" )),
    TAXTYPE_026("026","026","whsyjsf",new MultiLangEnumBridge( "文化事业建设费","TaxTypeEnum_10", "taxc-totf" ),new MultiLangEnumBridge("文化事业建设费","TaxTypeEnum_3", "taxc-totf" )),
    TAXTYPE_027("027","027","cjrjybzj",new MultiLangEnumBridge("残疾人就业保障金","TaxTypeEnum_11", "taxc-totf" ),new MultiLangEnumBridge("残疾人就业保障金","TaxTypeEnum_4", "taxc-totf" )),
    TAXTYPE_034("034","028","ghcbj",new MultiLangEnumBridge("其他收入","TaxTypeEnum_12", "taxc-totf" ),new MultiLangEnumBridge("工会筹备金","TaxTypeEnum_5", "taxc-totf" )),
    TAXTYPE_036("036", "030", "dwfhf",new MultiLangEnumBridge( "水利建设专项收入","TaxTypeEnum_13", "taxc-totf" ), new MultiLangEnumBridge("堤围防护费","TaxTypeEnum_6", "taxc-totf" ));

    private String number;
    private String targetNumber;
    private String draftType;
    private MultiLangEnumBridge zsxm;
    private MultiLangEnumBridge name;

    TaxTypeEnum(String number, String targetNumber, String draftType, MultiLangEnumBridge zsxm, MultiLangEnumBridge name) {
        this.number = number;
        this.targetNumber = targetNumber;
        this.draftType = draftType;
        this.zsxm = zsxm;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    /**
     * The localized text comes from MultiLangEnumBridge.getDescription on each call.
     */
    public String getName() {
        return name.getDescription();
    }

    public String getDraftType() {
        return draftType;
    }

    public String getZsxm() {
        return zsxm.getDescription();
    }

    public String getTargetNumber() {
        return targetNumber;
    }
    /**
     * Unmatched numbers fall back to TAXTYPE_023. A null number throws NullPointerException
     * because equals is called on it.
     */
    public static TaxTypeEnum get(String number){
        return Arrays.stream(values()).filter(s -> number.equals(s.getNumber())).findFirst().orElseGet(() -> TAXTYPE_023);
    }

    /**
     * Returns all seven draft types in declaration order, starting with ghjf.
     */
    public static List<String> getDraftTypes() {
        return Arrays.stream(values()).map(TaxTypeEnum::getDraftType).collect(Collectors.toList());
    }
}
