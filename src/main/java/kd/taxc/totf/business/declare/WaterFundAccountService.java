/*
 * Gathers the data for creating a water conservancy fund ledger for one org and execute date.
 * getTaxCard keeps the qtsf cards numbered 0089, and getData picks the first one in force for the
 * previous month and derives the tax period from its taxperiod. hasAccount reports whether a
 * totf_water_fund row already exists for that org and period. DeclareServiceHelper uses the
 * returned map both to drive the collect engine and to query existing ledgers.
 */
package kd.taxc.totf.business.declare;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 采集水利基金台账数据填写到该对象中
 */
public class WaterFundAccountService {
    private static Log logger = LogFactory.getLog(WaterFundAccountService.class);
     /**
      * Entity holding the generated ledgers, queried by hasAccount.
      */
     private static final String TOTF_WATER_FUND = "totf_water_fund";

    /**
     * 获取征收品目为0089的税种卡片
     */
     private static List<DynamicObject> getTaxCard(Long orgid) {
         // Only the first tax main record is read; a failed or empty lookup gives an empty list,
         // and getData then returns an empty map.
         TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainQtsfByOrgId(Collections.singletonList(orgid));
         if(result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
             DynamicObject taxMain = result.getData().get(0);
             return taxMain.getDynamicObjectCollection("qtsfentity")
                     .stream()
                     .filter(d -> "0089".equals(d.getString("collectrate.number")))
                     .collect(Collectors.toList());
         } else {
             return new ArrayList<DynamicObject>();
         }
     }

    /**
     * 获取组织的信息
     */
    public static Map<String, Object> getData(String orgname, Long orgid, Date date) {
      HashMap<String, Object> map = new HashMap<>();

      List<DynamicObject> cards = getTaxCard(orgid);
      // 上月时间
      Date preMonth = DateUtils.addMonth(DateUtils.getFirstDateOfMonth(date), -1);

      // A card starting exactly on preMonth is taken without calling isEffectiveDate; other cards
      // need DateUtils.isEffectiveDate to accept preMonth for their range, and card order decides
      // which one wins.
      Optional<DynamicObject> card = cards.stream()
          .filter(e -> preMonth.equals(e.getDate("effectivestart")) ? true
              : DateUtils.isEffectiveDate(preMonth, e.getDate("effectivestart"), e.getDate("effectiveend")))
          .findFirst();

      if(card.isPresent()) {// 取第一条有效的税种卡片
          DynamicObject dynamicObject = card.get();

          String taxlimit = dynamicObject.getString("taxperiod");
          //按纳税期限获取税款所属期起止
          Map<String, Date> skssqzMap = DateUtils.getSkssqzMap(date, taxlimit);

          // The period is computed from date itself, not preMonth; a null map leaves the result
          // empty, as does a missing card.
          if(skssqzMap != null){
              Date startdate = skssqzMap.get("skssqq");
              Date enddate = skssqzMap.get("skssqz");
              logger.info("水利建设基金台账服务插件==taxlimit:{} == startdate:{} == enddate:{} == date:{} == premonth:{} == card:{}", taxlimit, startdate, enddate, date, preMonth, cards.size());
              map.put("org", orgname);
              map.put("taxlimit", taxlimit);
              map.put("startdate", startdate);
              //enddate时间年月不变变为 各月1号
              map.put("enddate", DateUtils.getDayFirst(enddate));
              map.put("rate", dynamicObject.get("amountrate"));
              // hasAccount applies getDayFirst to enddate as well, so this flag and the stored
              // enddate refer to the same end value.
              map.put("isgenerated", hasAccount(orgid, startdate, enddate));
          }
      }
      return map;

    }

    /**
     * Matches on org, startdate and the getDayFirst form of enddate, the same values
     * queryWaterStandingBook reads from the map.
     */
    private static Boolean hasAccount(Long orgid, Date startdate, Date enddate) {
        QFilter orgFilter = new QFilter("org", "=", orgid);
        QFilter startFilter = new QFilter("startdate", "=", startdate);
        QFilter endFilter = new QFilter("enddate", "=", DateUtils.getDayFirst(enddate));
        return QueryServiceHelper.exists(TOTF_WATER_FUND, new QFilter[] {orgFilter, startFilter, endFilter});
    }
}
