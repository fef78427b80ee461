/*
 * Fills one row of the cjrjybzjdth table from totf_employment_fund records for the given org and
 * tax office that lie inside the declaration period. Salary, deduction and prepaid amounts are
 * summed over all records, while staff count, ratio and disabled count come from the record with
 * the latest end date. When records exist they are linked to the declaration id through
 * SourceOperateHelper. With no records a row of zeros is returned, and with an empty org or tax
 * authority the list stays empty.
 */
package kd.taxc.totf.business.dynamicrow;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.SourceOperateHelper;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

import org.apache.commons.lang3.StringUtils;

public class CjrjybzjFetchDataPlugin extends AbstractDynamicListBasePlugin {

    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        List<Map<String, Object>> maps = new ArrayList<>(16);
        String orgId = bussinessParamsVo.getOrgId();
        // sbbid and taxauthority are cast from the extend params, and skssqq and skssqz are read
        // with toString, so both period dates must be present.
        Long sbbid = (Long)bussinessParamsVo.getExtendParams().get("sbbid");
        String taxauthority = (String) bussinessParamsVo.getExtendParams().get("taxauthority");
        Date skssqq = DateUtils.stringToDate(bussinessParamsVo.getExtendParams().get("skssqq").toString());
        Date skssqz = DateUtils.stringToDate(bussinessParamsVo.getExtendParams().get("skssqz").toString());
        if(StringUtils.isNotEmpty(orgId) && StringUtils.isNotEmpty(taxauthority)){
            QFilter orgFilter = new QFilter("org", "=", Long.valueOf(orgId));
            QFilter taxofficeFilter = new QFilter("taxoffice", "=", Long.valueOf(taxauthority));
            // A record counts only if it starts on or after skssqq and ends on or before skssqz.
            QFilter startFilter = new QFilter("startdate", ">=", skssqq);
            QFilter endFilter = new QFilter("enddate", "<=", skssqz);
            DynamicObjectCollection account = QueryServiceHelper.query("totf_employment_fund",
                    "id,startdate,enddate,salary,staffnumbernew,ratio,disablednumbernew,averagesalary,bqynse,deductionamount,bqyjse,bqybtse",
                    new QFilter[]{orgFilter, taxofficeFilter, startFilter, endFilter});
            if(account.size()>0){
                BigDecimal salary = BigDecimal.ZERO;
                BigDecimal staffnumber = BigDecimal.ZERO;
                BigDecimal ratio = BigDecimal.ZERO;
                BigDecimal disablednumber = BigDecimal.ZERO;
                BigDecimal deductionamount = BigDecimal.ZERO;
                BigDecimal bqyjse = BigDecimal.ZERO;
                // Seeding with the period start means a record sets the copied counts only when
                // its end date is strictly later than every earlier one; if none is later, those
                // three values stay zero.
                Date latestEnddate = skssqq;
                for(DynamicObject object : account){
                    // Each record's salary, deductionamount and bqyjse are added to running totals
                    // that start at zero.
                    salary = salary.add(object.getBigDecimal("salary"));
                    deductionamount = deductionamount.add(object.getBigDecimal("deductionamount"));
                    bqyjse = bqyjse.add(object.getBigDecimal("bqyjse"));
                    Date enddate = object.getDate("enddate");
                    // For records ending at the end of month one and of month three, the
                    // month-three record supplies staffnumbernew, ratio and disablednumbernew
                    // whatever order the query returns them in.
                    if(latestEnddate!=null && enddate!=null && enddate.compareTo(latestEnddate)>0){
                        latestEnddate = enddate;
                        staffnumber = object.getBigDecimal("staffnumbernew");
                        ratio = object.getBigDecimal("ratio");
                        disablednumber = object.getBigDecimal("disablednumbernew");
                    }
                }
                HashMap<String, Object> resultMap = new HashMap<>(16);
                // Output keys differ from source fields: salary feeds snzzzggzze, staffnumbernew
                // feeds snzzzgrs, ratio feeds yapcjrjybl, disablednumbernew feeds snsjapcjrjyrs,
                // deductionamount feeds cjrbqjmse and bqyjse feeds cjrbqyjse.
                resultMap.put("cjrjybzjdth#snzzzggzze",salary);
                resultMap.put("cjrjybzjdth#snzzzgrs",staffnumber);
                resultMap.put("cjrjybzjdth#yapcjrjybl",ratio);
                resultMap.put("cjrjybzjdth#snsjapcjrjyrs",disablednumber);
                resultMap.put("cjrjybzjdth#cjrbqjmse",deductionamount);
                resultMap.put("cjrjybzjdth#cjrbqyjse",bqyjse);
                maps.add(resultMap);
                // Runs only when records were found and after the row is built, linking every
                // queried record to sbbid.
                SourceOperateHelper.saveMappingData("totf_employment_fund",sbbid,account);
            }else{
                // A row of zeros is still returned, so the table gets exactly one line even
                // without source records.
                HashMap<String, Object> resultMap = new HashMap<>(16);
                resultMap.put("cjrjybzjdth#snzzzggzze",BigDecimal.ZERO);
                resultMap.put("cjrjybzjdth#snzzzgrs",BigDecimal.ZERO);
                resultMap.put("cjrjybzjdth#yapcjrjybl",BigDecimal.ZERO);
                resultMap.put("cjrjybzjdth#snsjapcjrjyrs",BigDecimal.ZERO);
                resultMap.put("cjrjybzjdth#cjrbqjmse",BigDecimal.ZERO);
                resultMap.put("cjrjybzjdth#cjrbqyjse",BigDecimal.ZERO);
                maps.add(resultMap);
            }
        }
        return maps;
    }
}
