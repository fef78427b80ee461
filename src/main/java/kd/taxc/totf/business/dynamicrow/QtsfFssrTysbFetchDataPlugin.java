/*
 * Builds the dynamic rows of the non-tax-revenue generic declaration from a JSON list passed in
 * the extend params under zspm. For DFSLJSJJ rows, and only when zerodeclare is the string false,
 * yjfjs, jmse and deductioncode are filled from totf_water_fund records with the row's exact
 * dates. Each row is then checked against every ZspmEnum value. Where the org's zero-declare
 * parameter is on and the enum targets template qtsf_fsstysbb, that enum's zero fields become 0.00
 * and its empty fields become blank. Without zspm the list is empty.
 */
package kd.taxc.totf.business.dynamicrow;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.enums.ZspmEnum;
import kd.taxc.bdtaxr.common.helper.SourceOperateHelper;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

import org.apache.commons.lang3.StringUtils;

/**
 * 其他税费非税收入通用申报表动态行取数
 */
public class QtsfFssrTysbFetchDataPlugin extends AbstractDynamicListBasePlugin {
    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        List<Map<String, Object>> maps = new ArrayList<>(16);
        String zspm = (String) bussinessParamsVo.getExtendParams().get("zspm");
        String taxauthority = (String) bussinessParamsVo.getExtendParams().get("taxoffice");
        Long sbbId = (Long)bussinessParamsVo.getExtendParams().get("sbbid");
        String zerodeclare = (String)bussinessParamsVo.getExtendParams().get("zerodeclare");
        String orgId = bussinessParamsVo.getOrgId();
        if(StringUtils.isNotEmpty(zspm)){
            // The parsed list replaces the empty one and is edited in place; each row keeps its
            // totf_sjfzsf_dtb#-prefixed keys.
            maps = JSONObject.parseObject(zspm,List.class);
            for (Map<String, Object> map : maps) {
                String name = (String)map.get("totf_sjfzsf_dtb#zspm");
                // zerodeclare is compared as the string false, so a missing value or any other
                // text skips the fund lookup.
                if(ZspmEnum.DFSLJSJJ.getName().equals(name) && "false".equals(zerodeclare)){
                    String startdate = (String)map.get("totf_sjfzsf_dtb#startdate");
                    String enddate = (String)map.get("totf_sjfzsf_dtb#enddate");
                    if(null!=orgId && null!=startdate && null!=enddate) {
                        QFilter orgFilter = new QFilter("org", "=", Long.valueOf(orgId));
                        QFilter startFilter = new QFilter("startdate", "=", DateUtils.stringToDate(startdate));
                        QFilter endFilter = new QFilter("enddate", "=", DateUtils.stringToDate(enddate));
                        QFilter taxofficeFilter = new QFilter("taxoffice", "=", Long.valueOf(taxauthority));
                        // Records tied to no declaration (sbbid 0) and records already tied to
                        // this one are both taken, so fetching again for the same declaration
                        // finds its own records.
                        QFilter sbbIdFilter = new QFilter("sbbid", "=", 0L).or("sbbid", "=", sbbId);
                        DynamicObjectCollection waterFundAccounts = QueryServiceHelper.query("totf_water_fund",
                                "id,taxableitem,deductionamount,taxdeduction,billno",
                                new QFilter[]{orgFilter, startFilter, endFilter, taxofficeFilter, sbbIdFilter});
                        if(waterFundAccounts!=null && waterFundAccounts.size()>0){
                            // yjfjs and jmse are sums of taxableitem and deductionamount over all
                            // records; deductioncode is taken from the first record only.
                            map.put("totf_sjfzsf_dtb#yjfjs",waterFundAccounts.stream().map(s -> s.getBigDecimal("taxableitem")).reduce(BigDecimal.ZERO,BigDecimal::add));
                            map.put("totf_sjfzsf_dtb#jmse",waterFundAccounts.stream().map(s -> s.getBigDecimal("deductionamount")).reduce(BigDecimal.ZERO,BigDecimal::add));
                            map.put("totf_sjfzsf_dtb#deductioncode",waterFundAccounts.get(0).get("taxdeduction"));
                            SourceOperateHelper.saveMappingData("totf_water_fund",sbbId,waterFundAccounts);
                        }else{
                            // Only yjfjs is zeroed here; jmse and deductioncode keep whatever the
                            // JSON row held.
                            map.put("totf_sjfzsf_dtb#yjfjs",BigDecimal.ZERO);
                        }
                    }
                }
                for (ZspmEnum zspmEnum : ZspmEnum.values()) {
                    // The parameter is read once per enum value for every row, whether or not the
                    // row matches that value.
                    boolean zeroDeclare = SystemParamUtil.getZeroDeclareParameter("totf",zspmEnum.getParamKey(), Long.parseLong(orgId));
                    // A row is changed only by the enum whose name equals its zspm and whose
                    // template type is qtsf_fsstysbb. This runs after the fund lookup, so listed
                    // zero or empty fields overwrite fetched values.
                    if(zeroDeclare && zspmEnum.getName().equals(map.get("totf_sjfzsf_dtb#zspm")) && "qtsf_fsstysbb".equals(zspmEnum.getTemplateType())){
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
}
