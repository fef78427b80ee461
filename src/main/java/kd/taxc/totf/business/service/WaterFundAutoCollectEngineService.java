/*
 * Builds water fund summary bills from grouped prepayment account rows and saves them with at most
 * one detail row per group. PrepayAccountCalculate walks each group and allocates one id for it.
 * It has getSummaryObject fill a new summary with rate, period and bill number. It then has
 * setPrepayDetailList adjust the rate and add a detail row whose amount is the summed prepay base.
 * The detail total goes to WaterFundHelper.calculateAmounts, and all details and summaries are
 * saved in two batch calls at the end.
 */
package kd.taxc.totf.business.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.ZspmConstant;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.totf.business.engine.WaterFundHelper;

public class WaterFundAutoCollectEngineService {


    private static final String TOTF_WATER_FUND = "totf_water_fund";

    /**
     * 核算
     *
     * @param rootOrgId
     * @param startDate
     * @param endDate
     */
    public static void PrepayAccountCalculate(Long rootOrgId, Date startDate, Date endDate, EngineModel engineModel, String declaration, Map<String, List<DynamicObject>> accountGroupByMap) {
        // Both lists are sized to the group count because each group yields one summary and zero
        // or one detail row.
        List<DynamicObject> summaryAccountingList = new ArrayList<>(accountGroupByMap.size());
        List<DynamicObject> summaryList = new ArrayList<>(accountGroupByMap.size());
        for (List<DynamicObject> accountList : accountGroupByMap.values()) {
            // The list is fresh for each group, so the sum below covers only this group's detail.
            List<DynamicObject> prepayDetailList = new ArrayList<>(1);
            List<String> declareserialnoList = accountList.stream().map(a -> a.getString("declareserialno")).collect(Collectors.toList());
            // The summary, its detail row and the detail's taxaccountserialno all get this one id,
            // which ties the two records together.
            long id = DBUtils.getLongId(TOTF_WATER_FUND);
            DynamicObject summary = getSummaryObject(id, rootOrgId, startDate, endDate, engineModel, declaration);
            //设置分局明细
            setPrepayDetailList(rootOrgId, startDate, endDate, prepayDetailList, accountList, declareserialnoList, id, summary);
            // Tax office and prepay type are taken from the group's first row, so every group must
            // be non-empty, and its rows are expected to share these values.
            summary.set("taxoffice", accountList.get(0).getLong("taxoffice"));
            summary.set("prepaytype", accountList.get(0).getString("prepaytype"));
            // This overrides the "autocollect" set in getSummaryObject: a group whose first row
            // has a prepay type is marked zzsprepay.
            summary.set("sourcedata", StringUtil.isNotEmpty(accountList.get(0).getString("prepaytype"))?"zzsprepay":"autocollect");
            BigDecimal  totalTaxableitem = BigDecimalUtil.sumDynamicObjectAmount(prepayDetailList, "amount");
            WaterFundHelper.calculateAmounts(summary, totalTaxableitem);
            summaryAccountingList.addAll(prepayDetailList);
            summaryList.add(summary);
        }
        // Details are saved before summaries, and both saves run only after every group is built,
        // so an exception in any group leaves nothing saved.
        SaveServiceHelper.save(summaryAccountingList.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(summaryList.toArray(new DynamicObject[0]));
    }


    /**
     * The caller passes an empty list as summaryAccountingList for each group. This method may
     * overwrite the summary's rate and appends at most one detail row carrying id.
     */
    public static void setPrepayDetailList(Long rootOrgId, Date startDate, Date endDate, List<DynamicObject> summaryAccountingList, List<DynamicObject> accountList, List<String> declareserialnoList, long id, DynamicObject summary) {
        DynamicObjectCollection prepayDeclareQuery = QueryServiceHelper.query("tcvat_prepay_declare_bill", "sbbid,modifytime,declareserialno",
                new QFilter[]{new QFilter("declareserialno", "in", declareserialnoList)});
        // Sorting by modifytime ascending puts the earliest-modified declare bill first.
        List<DynamicObject> modifytimeList = prepayDeclareQuery.stream().sorted(Comparator.comparing(s -> s.getDate("modifytime"))).collect(Collectors.toList());
        // Takes the account row whose serial number matches the earliest-modified declare bill and
        // whose tax type is the localized water fund label. When no bill matches, no row is taken
        // and the rate stays.
        Optional<DynamicObject> first = accountList.stream().filter(s -> !modifytimeList.isEmpty()
                && Objects.equals(s.get("declareserialno"), modifytimeList.get(0).get("declareserialno"))
                && s.get("entryentity.taxtype").equals(ResManager.loadKDString("水利建设基金", "WaterFundAutoCollectEngineService_0", "taxc-totf"))).findFirst();
        if (first.isPresent()){
            summary.set("rate", BigDecimalUtil.toBigDecimal(first.get().get("entryentity.prepayrate")));
        }
        // Only rows whose own period lies wholly inside [startDate, endDate] count. With a Jan–Jun
        // query, rows for Jan–Mar with base 100 and Apr–Jun with base 200 give 300, while a
        // Dec–Feb row is left out.
        Optional<BigDecimal> prepayBaseTotal = accountList.stream().filter(s -> startDate.compareTo(s.getDate("startdate")) <= 0 &&
                endDate.compareTo(s.getDate("enddate")) >= 0).map(e -> e.getBigDecimal("entryentity.prepaybase")).reduce(BigDecimal::add);
        // When no row falls in the period, no detail is added and the group's summary is saved
        // without one.
        if(prepayBaseTotal.isPresent()){
            DynamicObject detailObject = BusinessDataServiceHelper.newDynamicObject("totf_wafund_accunt_detail");
            detailObject.set("id", id);
            detailObject.set("taxaccountserialno", String.valueOf(id));
            detailObject.set("prepaytype", accountList.get(0).getString("prepaytype"));
            detailObject.set("org", rootOrgId);
            detailObject.set("skssqq", startDate);
            detailObject.set("skssqz", endDate);
            detailObject.set("taxorg", rootOrgId);
            detailObject.set("amount", prepayBaseTotal.get());
            summaryAccountingList.add(detailObject);
        }
    }

    /**
     * Builds an unsaved summary. Rate and payperiod come from the engine model's custom "entity"
     * object when it is present, otherwise from the custom map's own "rate" and "payperiod" keys.
     */
    public static DynamicObject getSummaryObject(long id, Long rootOrgId, Date startDate, Date endDate, EngineModel engineModel, String declaration) {
        DynamicObject summary = BusinessDataServiceHelper.newDynamicObject(TOTF_WATER_FUND);
        if (null != engineModel.getCustom().get("entity")) {
            DynamicObject entity = (DynamicObject) engineModel.getCustom().get("entity");
            summary.set("rate", entity.get("rate"));
            summary.set("payperiod", entity.get("payperiod"));
        }else{
            summary.set("rate", engineModel.getCustom().get("rate"));
            summary.set("payperiod", engineModel.getCustom().get("payperiod"));
        }
        summary.set("id", id);
        summary.set("org", rootOrgId);
        summary.set("zspm",ZspmConstant.ID_DFSLJSJJ_ZPSM);
        summary.set("collectionitem", ResManager.loadKDString("水利建设基金", "WaterFundAutoCollectEngineService_0", "taxc-totf"));
        summary.set("startdate", startDate);
        summary.set("enddate", endDate);
        // New summaries start in billstatus "A" with sourcedata "autocollect";
        // PrepayAccountCalculate may change sourcedata afterwards.
        summary.set("billstatus", "A");
        summary.set("declaration", declaration);
        summary.set("sourcedata", "autocollect");
         // The bill number is generated only after the other fields are set, and it is given the
         // populated summary and the org id as text.
         String billno = DeclareServiceHelper.generateSBBNo(TOTF_WATER_FUND, summary, rootOrgId.toString());
         summary.set("billno", billno);
        return summary;
    }
}
