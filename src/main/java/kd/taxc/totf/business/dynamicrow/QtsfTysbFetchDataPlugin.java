/*
 * Builds the dynamic rows of the other-fees generic declaration from the JSON list passed as zspm,
 * one map per row, and returns that list edited in place. Each row first gets deductioncode 0 and
 * qmzgrs 0. When zerodeclare is the string false, the row's zspm picks a source. DFSLJSJJ sums
 * totf_water_fund records with the row's exact start and end dates, and DWFHF aggregates
 * totf_embankment_account records that fall within the row's dates. Matched records are linked to
 * the declaration through SourceOperateHelper. Then, for each ZspmEnum with template qtsf_tysbb
 * whose zero-declare parameter is on, the listed fields of a matching row are forced to 0.00 or
 * blank.
 */
package kd.taxc.totf.business.dynamicrow;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.common.enums.ZspmEnum;
import kd.taxc.bdtaxr.common.helper.SourceOperateHelper;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

import org.apache.commons.lang3.StringUtils;

/**
 * 其他税费通用申报表动态行取数
 */
public class QtsfTysbFetchDataPlugin extends AbstractDynamicListBasePlugin {

    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        List<Map<String, Object>> maps = new ArrayList<>(16);
        Long sbbid = (Long)bussinessParamsVo.getExtendParams().get("sbbid");
        String zspm = (String) bussinessParamsVo.getExtendParams().get("zspm");
        String zerodeclare = (String) bussinessParamsVo.getExtendParams().get("zerodeclare");
        String taxauthority = (String) bussinessParamsVo.getExtendParams().get("taxoffice");
        String orgId = bussinessParamsVo.getOrgId();
        if(StringUtils.isNotEmpty(zspm)){
            maps = JSONObject.parseObject(zspm,List.class);
            for (Map<String, Object> map : maps) {
                // These defaults are set before any lookup, so rows of other items, and rows whose
                // lookup finds nothing, still carry deductioncode 0 and qmzgrs 0.
                map.put("totf_sjfzsf_dtb#deductioncode",0L);
                map.put("totf_sjfzsf_dtb#qmzgrs",0);
                String name = (String)map.get("totf_sjfzsf_dtb#zspm");
                // Only DFSLJSJJ and DWFHF rows fetch data, and only when zerodeclare is exactly
                // the string false.
                if(ZspmEnum.DFSLJSJJ.getName().equals(name) && "false".equals(zerodeclare)){
                    String startdate = (String)map.get("totf_sjfzsf_dtb#startdate");
                    String enddate = (String)map.get("totf_sjfzsf_dtb#enddate");
                    if(null!=orgId && null!=startdate && null!=enddate) {
                        QFilter orgFilter = new QFilter("org", "=", Long.valueOf(orgId));
                        // Dates are matched exactly after parsing with stringToDate, unlike the
                        // DWFHF branch, which takes a range parsed with stringToDate2.
                        QFilter startFilter = new QFilter("startdate", "=", DateUtils.stringToDate(startdate));
                        QFilter endFilter = new QFilter("enddate", "=", DateUtils.stringToDate(enddate));
                        QFilter taxofficeFilter = new QFilter("taxoffice", "=", Long.valueOf(taxauthority));
                        // Records with sbbid 0 or with this declaration's id qualify, so a repeat
                        // fetch for the same declaration sees the records it linked before.
                        QFilter sbbIdFilter = new QFilter("sbbid", "=", 0L).or("sbbid", "=", sbbid);
                        DynamicObjectCollection waterFundAccounts = QueryServiceHelper.query("totf_water_fund",
                                "id,taxableitem,deductionamount,taxdeduction,billno",
                                new QFilter[]{orgFilter, startFilter, endFilter, taxofficeFilter, sbbIdFilter});
                        if(waterFundAccounts!=null && waterFundAccounts.size()>0){
                            // ysx and jmse are totals over all matched records; deductioncode
                            // takes the first record's taxdeduction.
                            map.put("totf_sjfzsf_dtb#ysx",waterFundAccounts.stream().map(s -> s.getBigDecimal("taxableitem")).reduce(BigDecimal.ZERO,BigDecimal::add));
                            map.put("totf_sjfzsf_dtb#jmse",waterFundAccounts.stream().map(s -> s.getBigDecimal("deductionamount")).reduce(BigDecimal.ZERO,BigDecimal::add));
                            map.put("totf_sjfzsf_dtb#deductioncode",waterFundAccounts.get(0).get("taxdeduction"));
                            SourceOperateHelper.saveMappingData("totf_water_fund",sbbid,waterFundAccounts);
                        }else{
                            // Only ysx is zeroed; jmse keeps its JSON value and deductioncode
                            // stays at the default 0.
                            map.put("totf_sjfzsf_dtb#ysx",BigDecimal.ZERO);
                        }
                    }
                }else  if(ZspmEnum.DWFHF.getName().equals(name) && "false".equals(zerodeclare)){
                    String startdate = (String)map.get("totf_sjfzsf_dtb#startdate");
                    String enddate = (String)map.get("totf_sjfzsf_dtb#enddate");
                    if(null!=orgId && null!=startdate && null!=enddate) {
                        QFilter orgFilter = new QFilter("org", "=", Long.valueOf(orgId));
                        // A range rather than equality is used, so several shorter records inside
                        // the row's period are combined; for example, three monthly records under
                        // a quarterly row are summed into one line.
                        QFilter startFilter = new QFilter("startdate", ">=", DateUtils.stringToDate2(startdate));
                        QFilter endFilter = new QFilter("enddate", "<=", DateUtils.stringToDate2(enddate));
                        QFilter taxofficeFilter = new QFilter("taxoffice", "=", Long.valueOf(taxauthority));
                        QFilter sbbIdFilter = new QFilter("sbbid", "=", 0L).or("sbbid", "=", sbbid);
                        DynamicObjectCollection results = QueryServiceHelper.query("totf_embankment_account",
                                "id,taxableitem,deductitem,taxrate,quickdeduction,taxdeduction,deductionamount,zzsdeducttype,zzsdeductrate,bqyjse,startdate",
                                new QFilter[]{orgFilter, startFilter, endFilter, taxofficeFilter,sbbIdFilter});
                        if (CollectionUtils.isNotEmpty(results)){
                            // Amount fields and quickdeduction are summed. taxrate, taxdeduction,
                            // zzsdeducttype and zzsdeductrate come from getlastNotEmptyValue.
                            map.put("totf_sjfzsf_dtb#ysx",getSum(results, "taxableitem"));
                            map.put("totf_sjfzsf_dtb#jcx", getSum(results, "deductitem"));
                            map.put("totf_sjfzsf_dtb#yssdl",getlastNotEmptyValue(results, "taxrate"));
                            map.put("totf_sjfzsf_dtb#sskcs",getSum(results, "quickdeduction"));
                            map.put("totf_sjfzsf_dtb#jmse",getSum(results, "deductionamount"));
                            map.put("totf_sjfzsf_dtb#deductioncode",getlastNotEmptyValue(results, "taxdeduction"));
                            map.put("totf_sjfzsf_dtb#xgmjmxz",getlastNotEmptyValue(results, "zzsdeducttype"));
                            map.put("totf_sjfzsf_dtb#xgmjzbl",getlastNotEmptyValue(results, "zzsdeductrate"));
                            map.put("totf_sjfzsf_dtb#yjse",getSum(results, "bqyjse"));
                            // The collection is gathered into a List before the matched records
                            // are linked to sbbid.
                            SourceOperateHelper.saveMappingData("totf_embankment_account", sbbid,
                                    results.stream().collect(Collectors.toList()));
                        }else{
                            // With no embankment records only ysx is set to zero; the other fields
                            // keep their defaults or JSON values.
                            map.put("totf_sjfzsf_dtb#ysx",BigDecimal.ZERO);
                        }
                    }
                }
                for (ZspmEnum zspmEnum : ZspmEnum.values()) {
                    // The zero-declare parameter is read per enum value and per row, using the org
                    // id parsed to long.
                    boolean zeroDeclare = SystemParamUtil.getZeroDeclareParameter("totf",zspmEnum.getParamKey(), Long.parseLong(orgId));
                    // Matches only the enum whose name equals the row's zspm and whose template is
                    // qtsf_tysbb. Because this runs after the lookups, its listed zero or empty
                    // fields override fetched amounts.
                    if(zeroDeclare && zspmEnum.getName().equals(map.get("totf_sjfzsf_dtb#zspm")) && "qtsf_tysbb".equals(zspmEnum.getTemplateType())){
                        for(String field : zspmEnum.getZeroFields()){
                            String key = String.format("totf_sjfzsf_dtb#%s",field);
                            map.put(key,"0.00");
                        }
                        for(String emptyField : zspmEnum.getEmptyFields()){
                            String key = String.format("totf_sjfzsf_dtb#%s",emptyField);
                            map.put(key,"");
                        }
                    }
                }
            }
        }
        return maps;
    }

    /**
     * Adds the field over all records starting from zero, so an empty collection yields 0.
     */
    private static BigDecimal getSum(DynamicObjectCollection result, String field) {
        return result.stream().map(s -> s.getBigDecimal(field)).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    // 按开始日期倒序取第一个非空值
    private static Object getlastNotEmptyValue(DynamicObjectCollection result, String field) {
        // With records starting in months one, two and three and a null taxrate in month three,
        // the month-two rate is returned; when every record holds null, the result is null.
        return result.stream().
                sorted(Comparator.comparing((DynamicObject s) -> s.getDate("startdate")).reversed()).
                filter(s -> s.get(field)!=null)
                .map(s -> s.get(field)).
                findFirst().
                orElseGet(()->null);
    }
}
