/*
 * Computes a ledger row's amounts with no relief and totals row amounts grouped by tax org,
 * mapping and rule. calculateAmounts stores the base, the amount (base times rate), a zero relief
 * with relief id 0, and a payable equal to the amount. calcSumAmountByGroup follows the same
 * grouping and summing as WaterFundHelper.
 */
package kd.taxc.totf.business.engine;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;

/**
 * 台账金额计算工具类
 *
 */
public class WhsyjsfAccountHelper {
    public static void calculateAmounts(DynamicObject dynamicObject, BigDecimal taxableitem) {
        dynamicObject.set("taxableitem", BigDecimalUtil.checkLength(taxableitem));
        BigDecimal bqynfe = BigDecimalUtil.multiplyObject(taxableitem, dynamicObject.getBigDecimal("rate"),2,4);
        dynamicObject.set("amount", BigDecimalUtil.checkLength(bqynfe));

        // 直接默认无减免
        BigDecimal deductionamount = BigDecimal.ZERO; // 减免
        // Relief id 0 marks that no deduction record applies, the same value WaterFundHelper sets
        // above its threshold when no office reduction applies.
        dynamicObject.set("taxdeduction", 0L);
        dynamicObject.set("deductionamount",deductionamount);
        // With zero relief, the payable equals the amount; for example, a base of 20000 at rate
        // 0.001 gives 20 for both.
        dynamicObject.set("bqybtse", BigDecimalUtil.checkLength(BigDecimalUtil.subtractObject(bqynfe, deductionamount)));// 应纳税额= 应征收*征收费率-减征收

    }

    /**
     * 按征收机关、映射、规则分组汇总“本期应纳税额”金额
     */
    public static BigDecimal calcSumAmountByGroup(List<DynamicObject> genericObjects) {
        BigDecimal total = BigDecimal.ZERO;
        // A null or empty list returns zero without grouping.
        if(EmptyCheckUtils.isEmpty(genericObjects)) return total;
        Map<String, List<DynamicObject>> groupedMap = genericObjects.stream().collect(Collectors.groupingBy(groupFunction()));
        for (Map.Entry<String,List<DynamicObject>> entry:groupedMap.entrySet()){
            BigDecimal totalAmountByRule = BigDecimalUtil.sumDynamicObjectAmount(entry.getValue(),"amount");
            total = BigDecimalUtil.addObject(total,totalAmountByRule);
        }
        return total;
    }

    private static Function<DynamicObject, String> groupFunction() {
        // Rows that share tax org, mapping id and rule id fall into one group, and that group's
        // amounts are summed together.
        return d-> String.format("%s_%s_%s",
                d.getString("taxorg"),
                d.getString("mappingid"),
                d.getString("ruleid"));
    }
}
