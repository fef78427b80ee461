/*
 * Computes the water conservancy fund amounts on one declaration row and totals row amounts.
 * calculateAmounts writes into the row the taxable base, the amount (base times rate), the chosen
 * relief record and relief amount, and the payable after relief. Below 100000 the relief follows
 * the type of a cached deduction record through calcDeductionAmount. Otherwise a 10% reduction
 * applies only when the row's tax office rolls up to one specific top-level office.
 * calcSumAmountByGroup groups rows by tax org, mapping and rule and adds up each group's amount.
 */
package kd.taxc.totf.business.engine;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorgan.TaxcOrganDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;

/**
 * 水利建设基金工具类
 *
 */
public class WaterFundHelper {

    /**
     * Grouping key: tax org, mapping id and rule id joined by underscores.
     */
    private static final String GROUP_FORMAT = "%s_%s_%s";

    /**
     * Bases strictly below this value take the deduction-record relief path.
     */
    private static final BigDecimal ONE_HUNDRED_THOUSAND = new BigDecimal(100000);
    private static final Long JM_ID = 1564586032085696512L;
    private static final Long JM6499042402_ID = 1981893390886886400L;
    private static final Long NINGXIA_TAXOFFICEID = 1010868748409687373L;

    public static void calculateAmounts(DynamicObject dynamicObject, BigDecimal taxableitem) {
        dynamicObject.set("taxableitem", BigDecimalUtil.checkLength(taxableitem));
        BigDecimal bqynfe = BigDecimalUtil.multiplyObject(taxableitem, dynamicObject.getBigDecimal("rate"),2,4);
        dynamicObject.set("amount", BigDecimalUtil.checkLength(bqynfe));
        // 计征依据 < 10w 时按减免政策计算减免金额
        BigDecimal deductionamount = BigDecimal.ZERO; // 减免

        // A base of exactly 100000 goes to the else branch. Example: a base of 80000 whose record
        // has type "2" gets half of the amount as relief.
        if ( taxableitem.compareTo(ONE_HUNDRED_THOUSAND) < 0){
            DynamicObject taxdeduction = BusinessDataServiceHelper.loadSingleFromCache(JM_ID, "tpo_taxdeduction");
            dynamicObject.set("taxdeduction", taxdeduction);
            String deductiontype = taxdeduction.getString("deductiontype");
            deductionamount = calcDeductionAmount(bqynfe,deductiontype);

        } else{
            long taxdeductionId = 0L;
             Object taxoffice = dynamicObject.get("taxoffice");
            long taxofficeId = 0L;
            // The office id is taken from a loaded object's id or from a bare Long; any other
            // value, including null, leaves it at 0 for the lookup.
            if (taxoffice != null && taxoffice.getClass().isAssignableFrom(DynamicObject.class)) {
                taxofficeId = ((DynamicObject) taxoffice).getLong("id");
            } else if (taxoffice != null && taxoffice.getClass().isAssignableFrom(Long.class)) {
                taxofficeId = (Long) taxoffice;
            }
            TaxResult<Long> result = TaxcOrganDataServiceHelper.getOneLevelTaxcOrganIdById(taxofficeId);
           // Relief applies only when the lookup succeeds and its top-level office equals the
           // constant. The row then gets the alternate relief id and 10% of the stored amount as
           // relief; for example, an amount of 5000.00 gives 500.00. Otherwise the relief stays
           // zero and the relief id is 0.
           if(result!=null && result.isSuccess() && result.getData() != null && NINGXIA_TAXOFFICEID.equals(result.getData())) {
               taxdeductionId=JM6499042402_ID;
               deductionamount = BigDecimalUtil.multiplyObject(dynamicObject.getBigDecimal("amount"), new BigDecimal("0.10"), 2);//减征收
           }
            dynamicObject.set("taxdeduction", taxdeductionId);
        }
        dynamicObject.set("deductionamount",deductionamount);
        // Payable is the amount minus the relief; with type "1" the relief equals the amount, so
        // the payable is zero.
        dynamicObject.set("bqybtse", BigDecimalUtil.checkLength(BigDecimalUtil.subtractObject(bqynfe, deductionamount)));// 应纳税额= 应征收*征收费率-减征收

    }

    /**
     * 计算减免金额（减免类型为1则全额减免，为2则减半）
     *
     * @param bqynfe        减免前本期应纳费额
     * @param deductiontype 减免类型
     * @return 减免金额
     */
    public static BigDecimal calcDeductionAmount(BigDecimal bqynfe, String deductiontype) {
        // Any type other than "1" or "2", including null, gives zero relief.
        BigDecimal deductionamount = BigDecimal.ZERO;
        if ("1".equals(deductiontype)) {
            deductionamount = bqynfe;
        } else if ("2".equals(deductiontype)){
            // Type "2" halves the amount at scale 2, for example 25.55 to about 12.78, depending
            // on how divideObject rounds.
            deductionamount = BigDecimalUtil.divideObject(bqynfe, new BigDecimal(2), 2);
        }

        return deductionamount;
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
        return d-> String.format(GROUP_FORMAT,
                d.getString("taxorg"),
                d.getString("mappingid"),
                d.getString("ruleid"));
    }
}
