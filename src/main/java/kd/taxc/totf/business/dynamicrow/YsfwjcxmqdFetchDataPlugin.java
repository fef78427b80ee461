/*
 * Builds the rows of the taxable-service deduction item list for a declaration and records which
 * source data fed them. query reads org, period, tax office and declaration id from the extended
 * params and queries deduction items that match all of them. It copies six fields of each item
 * into a map keyed with the list's prefix. It then saves the source mapping for the items and,
 * when one is found, for the single ledger record that matches the same filters.
 */
package kd.taxc.totf.business.dynamicrow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.SourceOperateHelper;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

/**
 * 应税服务扣除项目清单取数
 */
public class YsfwjcxmqdFetchDataPlugin extends AbstractDynamicListBasePlugin {
    private static final String TOTF_TAXABLE_DEDUCT_ITEM = "totf_taxable_deduct_item";
    private static final String TOTF_WHSYJSF_ACCOUNT = "totf_whsyjsf_account";

    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        Map<String, Object> extendParams = bussinessParamsVo.getExtendParams();

        // The declaration id has no default: without sbbid, the map lookup yields null and
        // toString throws, and a non-numeric value fails parsing.
        Long sbbid = Long.parseLong(bussinessParamsVo.getExtendParams().get("sbbid").toString());

        // 过滤条件
        QFilter orgFilter = new QFilter("org", "=", Long.valueOf((String) extendParams.getOrDefault("orgid", "-1")));
        // As with the org filter, missing params get defaults (id -1, date 1900-01-01), so every
        // filter can still be built; present values must be strings, because they are cast.
        QFilter startFilter = new QFilter("startdate", ">=", DateUtils.stringToDate((String) extendParams.getOrDefault("startdate", "1900-01-01"), "yyyy-MM-dd"));
        QFilter endFilter = new QFilter("enddate", "<=", DateUtils.stringToDate((String) extendParams.getOrDefault("enddate", "1900-01-01"), "yyyy-MM-dd"));
        QFilter taxofficeFilter = new QFilter("taxoffice", "=", Long.valueOf((String) extendParams.getOrDefault("taxoffice", "-1")));
        // A record matches when it is not yet bound to a declaration (sbbid 0 or null) or is
        // already bound to this one.
        QFilter sbbIdFilter = new QFilter("sbbid", "=", 0L).or("sbbid", "=", sbbid).or("sbbid", "is null", null);
        //获取应税服务扣除项目数据
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(TOTF_TAXABLE_DEDUCT_ITEM,
                "id,kpfnsrsbh,kpfdwmc,itemname,vouchertype,vouchernumber,amount",
                new QFilter[]{orgFilter, startFilter, endFilter, taxofficeFilter, sbbIdFilter});
        //获取台账记录
        DynamicObject whsyjsfObject = BusinessDataServiceHelper.loadSingle(TOTF_WHSYJSF_ACCOUNT,new QFilter[]{orgFilter, startFilter, endFilter, taxofficeFilter, sbbIdFilter});
        List<Map<String, Object>> list = new ArrayList<>();
        // Each queried item gives one map, in query order; amount keeps its raw value, while the
        // other fields are read as strings.
        for (DynamicObject dynamicObject : dynamicObjects) {
            HashMap<String, Object> map = new HashMap<>();

            map.put("totf_whsyjsf_ysfwjcxmqd#kpfnsrsbh", dynamicObject.getString("kpfnsrsbh"));
            map.put("totf_whsyjsf_ysfwjcxmqd#kpfdwmc", dynamicObject.getString("kpfdwmc"));
            map.put("totf_whsyjsf_ysfwjcxmqd#itemname", dynamicObject.getString("itemname"));
            map.put("totf_whsyjsf_ysfwjcxmqd#vouchertype", dynamicObject.getString("vouchertype"));
            map.put("totf_whsyjsf_ysfwjcxmqd#vouchernumber", dynamicObject.getString("vouchernumber"));
            map.put("totf_whsyjsf_ysfwjcxmqd#amount", dynamicObject.get("amount"));
            list.add(map);
        }
        // 保存源数据
        SourceOperateHelper.saveMappingData(TOTF_TAXABLE_DEDUCT_ITEM, sbbid, dynamicObjects);
        // 台账数据可能不存在
        if (Objects.nonNull(whsyjsfObject)){
            // The ledger record is wrapped in a one-element list, so both sources are saved
            // through the same collection-based call under this declaration id.
            SourceOperateHelper.saveMappingData(TOTF_WHSYJSF_ACCOUNT, sbbid, Collections.singletonList(whsyjsfObject));
        }
        // When no items match, the list is empty, but the item mapping above has still been saved
        // with the empty collection.
        return list;
    }

}
