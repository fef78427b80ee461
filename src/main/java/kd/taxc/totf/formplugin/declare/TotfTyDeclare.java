/*
 * Builds the fee-declaration data for one organization from the qtsfentity rows of its tax-main
 * record. getTaxTypeCard picks which collect-rate ids may still be declared. setZspmMessage turns
 * a '#'-separated list of chosen ids into rows keyed as totf_sjfzsf_dtb#field, sending the
 * qtsf_fsstysbb template to FssQtsrMessage and every other template to QtsrMessage. Each of those
 * keeps the rows valid in the month before the declare date, derives the period through
 * setDateMessage, then fills rows from account records or, when there are none, from setDataBlank.
 * The rows become a JSON string stored as the zspm business value, and setCommonMessage fills the
 * declarer fields; the request model, page cache and row list are shared and changed in place
 * along the way.
 */
package kd.taxc.totf.formplugin.declare;

import static kd.taxc.bdtaxr.common.constant.ZspmConstant.ID_CZLJCLF_ZPSM;
import static kd.taxc.bdtaxr.common.constant.ZspmConstant.ID_DFSLJSJJ_ZPSM;
import static kd.taxc.bdtaxr.common.constant.ZspmConstant.ID_DWFHF_ZPSM;
import static kd.taxc.bdtaxr.common.constant.ZspmConstant.ID_GHCBJ_ZPSM;
import static kd.taxc.bdtaxr.common.constant.ZspmConstant.ID_GHJH_ZPSM;
import static kd.taxc.bdtaxr.common.constant.ZspmConstant.ID_STBCBCF_JSQSR_ZPSM;
import static kd.taxc.bdtaxr.common.constant.ZspmConstant.ID_STBCBCF_KCQSR_ZPSM;
import static kd.taxc.bdtaxr.common.constant.ZspmConstant.ID_STBCBCF_QTSR_ZPSM;
import static kd.taxc.bdtaxr.common.constant.ZspmConstant.ID_STBCBCF_ZPSM;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.ZspmEnum;
import kd.taxc.bdtaxr.common.helper.SourceOperateHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.totf.business.account.OtherIncomeServiceHelper;
import kd.taxc.totf.business.account.WaterFundServiceHelper;
import kd.taxc.totf.business.declare.tysb.TysbServiceHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds only static helpers. Apart from the constant map and strings, all state lives in the
 * DeclareRequestModel, the IPageCache and the row list that callers pass in, and these are changed
 * in place.
 */
public class TotfTyDeclare {

    /**
     * Declarer business-value keys that setCommonMessage checks and fills on the QtsrMessage path.
     */
    private static final String QTSRLIST = "jbrysfzjlx,jbrphone,operatorno,operator";

    /**
     * The QTSRLIST keys plus remark. Used on the qtsf_fsstysbb path, and also by the empty-id
     * branch of setZspmMessage whatever the template.
     */
    private static final String FSSQTSRLIST = "jbrysfzjlx,jbrphone,operatorno,operator,remark";

    private static final String SPLIT = "_";

    /**
     * Maps a collect-rate id to the localized label written to the zsxm column; several ids share
     * one label and resource key. The row builders call loadKDString straight on the lookup
     * result, so any id they process needs an entry here, since a missing key yields null.
     */
    public static final Map<Long, MultiLangEnumBridge> CcTypeMap = new HashMap<Long, MultiLangEnumBridge>() {
        {
            put(ID_CZLJCLF_ZPSM, new MultiLangEnumBridge("建设行政事业性收费收入", "TotfTyDeclare_2", "taxc-totf"));
            put(ID_DFSLJSJJ_ZPSM, new MultiLangEnumBridge("水利建设专项收入", "TotfTyDeclare_1", "taxc-totf"));
            put(ID_DWFHF_ZPSM, new MultiLangEnumBridge("水利建设专项收入", "TotfTyDeclare_1", "taxc-totf"));
            put(ID_GHJH_ZPSM, new MultiLangEnumBridge("其他收入", "TotfTyDeclare_3", "taxc-totf"));
            put(ID_GHCBJ_ZPSM, new MultiLangEnumBridge("其他收入", "TotfTyDeclare_3", "taxc-totf"));
            put(ID_STBCBCF_ZPSM, new MultiLangEnumBridge("水土保持补偿费收入", "TotfTyDeclare_4", "taxc-totf"));
            put(ID_STBCBCF_JSQSR_ZPSM, new MultiLangEnumBridge("水土保持补偿费收入", "TotfTyDeclare_4", "taxc-totf"));
            put(ID_STBCBCF_KCQSR_ZPSM, new MultiLangEnumBridge("水土保持补偿费收入", "TotfTyDeclare_4", "taxc-totf"));
            put(ID_STBCBCF_QTSR_ZPSM, new MultiLangEnumBridge("水土保持补偿费收入", "TotfTyDeclare_4", "taxc-totf"));
        }
    };

    /**
     * 返回当前组织可申报的征收品目（已申报过相同所属期的除外）
     */
    public static List<Long> getTaxTypeCard(String sbbid, Long orgid, Long taxofficeid, Date declaredate, List<Long> templateZspmIds) {
        //返回的税源认定的征收品目
        List<Long> objects = Lists.newArrayList();
        //上个月的日期
        Date date = DateUtils.addMonth(declaredate, -1);

        // Only the first returned tax-main record is used. A failed or empty result leaves the
        // list empty before the license filter below.
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainQtsfByOrgId(Collections.singletonList(orgid));
        if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
            DynamicObject taxMain = result.getData().get(0);
            DynamicObjectCollection qtsfentity = taxMain.getDynamicObjectCollection("qtsfentity");
            // Keeps rows whose collect-rate id is in templateZspmIds and whose effective range
            // covers date, the day one month before declaredate. That means effectivestart is on
            // or before date, and effectiveend is null or on or after it.
            List<DynamicObject> collect = qtsfentity.stream().filter(s -> templateZspmIds.contains(s.getLong("collectrate.id"))).filter(s -> date.compareTo(s.getDate("effectivestart")) >= 0).filter(s -> s.getDate("effectiveend") == null || date.compareTo(s.getDate("effectiveend")) <= 0).collect(Collectors.toList());
            for (DynamicObject object : collect) {
                // taxperiod decides both the skip rules below and the period that
                // DateUtils.getSkssqzMap computes for the duplicate check.
                String taxperiod = object.getString("taxperiod");
                //按次征收，无需判断
                if ("count".equals(taxperiod)) {
                    objects.add(object.getLong("collectrate.id"));
                    continue;
                }
                //该征收品目无需判断
                if (ID_CZLJCLF_ZPSM.equals(object.getLong("collectrate.id"))) {
                    objects.add(object.getLong("collectrate.id"));
                    continue;
                }
                //本次申报的所属期
                Map<String, Date> skssqzMap = DateUtils.getSkssqzMap(declaredate, taxperiod);
                // An empty period map drops this id without notice: it is neither checked nor
                // added.
                if (EmptyCheckUtils.isNotEmpty(skssqzMap)) {
                    List<QFilter> qFilters = new ArrayList<>();
                    qFilters.add(new QFilter("org", "=", orgid));
                    qFilters.add(new QFilter("taxauthority", "=", taxofficeid));
                    // Another declaration blocks the item only when org, tax authority, entry
                    // start and end dates and the entry's collect-rate name all match. The name is
                    // compared here, not the id.
                    qFilters.add(new QFilter("entryentity.startdate", "=", skssqzMap.get("skssqq")));
                    qFilters.add(new QFilter("entryentity.enddate", "=", skssqzMap.get("skssqz")));
                    qFilters.add(new QFilter("entryentity.zspm", "=", object.getString("collectrate.name")));
                    //排除当前申报表，判断相同所属期是否已有申报表
                    if (EmptyCheckUtils.isNotEmpty(sbbid)) {
                        // When an existing declaration is being edited, its own id is excluded so
                        // its saved period does not hide items it already holds. sbbid must then
                        // parse as a long.
                        qFilters.add(new QFilter("id", "!=", Long.parseLong(sbbid)));
                    }
                    // Only ids with no other declaration for the same period are offered.
                    boolean exists = QueryServiceHelper.exists("totf_tysb_declare_main", qFilters.toArray(new QFilter[0]));
                    if (!exists) {
                        objects.add(object.getLong("collectrate.id"));
                    }
                }
            }
        }
        //校验零申报设置
        TaxResult<Boolean> licenseResult = TaxcLicenseCheckDataServiceHelper.check(orgid, "totf");
        // hasLicense is true only when the check returns Boolean.FALSE. For TRUE or null data, the
        // zero-declare filter below runs.
        boolean hasLicense = Boolean.FALSE.equals(licenseResult.getData());
        if (!hasLicense) {
            // In this branch an id survives only if its ZspmEnum has a parameter key and the org's
            // totf parameter under that key is not Boolean.FALSE. Ids with no enum or no key are
            // removed; for example, a parameter of TRUE or null keeps the id, while FALSE removes
            // it.
            objects.removeIf(zspmId -> {
                ZspmEnum zspmEnum = ZspmEnum.valueOfZspmId(zspmId);
                if (zspmEnum != null && EmptyCheckUtils.isNotEmpty(zspmEnum.getParamKey())) {
                    Object zeroDeclare = SystemParamUtil.getAppParameter("totf", zspmEnum.getParamKey(), orgid);
                    return Boolean.FALSE.equals(zeroDeclare);
                }
                return true;
            });
        }

        return objects;
    }

    /**
     * Rebuilds the declaration rows for the chosen ids, stores them as the zspm business value and
     * returns the same JSON array string. The source mapping for this template type and request id
     * is deleted first, before the per-item saveMappingData calls in the helpers write new ones.
     */
    public static String setZspmMessage(
        DeclareRequestModel requestModel, String zspmIds, String orgid, Long taxofficeId, Date declaredate, IPageCache pageCache) {
        SourceOperateHelper.deleteSourceTpEntity(requestModel.getTemplateType(), requestModel.getId());
        // The helpers append rows in id order. An empty id string or a failed tax-main query
        // leaves the list empty, so the JSON text is [].
        List<Map<String, Object>> maps = new ArrayList<>(16);
        if (StringUtils.isNotEmpty(zspmIds)) {
            // Uses the same previous-month reference date as getTaxTypeCard, and the helpers
            // derive each item's period from it.
            Date date = DateUtils.addMonth(declaredate, -1);
            TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainQtsfByOrgId(Collections.singletonList(Long.parseLong(orgid)));
            if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
                DynamicObject taxMain = result.getData().get(0);
                DynamicObjectCollection qtsfentity = taxMain.getDynamicObjectCollection("qtsfentity");
                // The qtsf_fsstysbb template goes through FssQtsrMessage with the FSSQTSRLIST
                // keys; every other template uses QtsrMessage with QTSRLIST.
                if ("qtsf_fsstysbb".equals(requestModel.getTemplateType())) {
                    FssQtsrMessage(qtsfentity, requestModel, zspmIds, orgid, date, pageCache, maps, taxofficeId);
                } else {
                    QtsrMessage(qtsfentity, requestModel, zspmIds, orgid, date, pageCache, maps, taxofficeId);
                }
            }
        } else {
            //处理全零申报时申报人信息
            setCommonMessage(requestModel, FSSQTSRLIST, false, null);
        }
        String jsonString = JSONObject.toJSONString(maps);
        // The period bounds computed from the finished rows replace those that setDateMessage put
        // on the request, but only when both bounds are non-null.
        Map<String, Date> skssqMap = TysbServiceHelper.getSkssqMap(maps);
        if (skssqMap.get("skssqq") != null && skssqMap.get("skssqz") != null) {
            requestModel.setSkssqq(DateUtils.format(skssqMap.get("skssqq")));
            requestModel.setSkssqz(DateUtils.format(skssqMap.get("skssqz")));
        }
        requestModel.addBusinessValue("zspm", jsonString);
        // billno is copied from the request into its business values alongside zspm.
        requestModel.addBusinessValue("billno", requestModel.getBillNo());
        return jsonString;
    }

    /**
     * Builds rows for every template except qtsf_fsstysbb. Only ID_GHJH_ZPSM and ID_GHCBJ_ZPSM
     * read account records; every other id gets one blank row from setDataBlank.
     */
    private static void QtsrMessage(
        DynamicObjectCollection qtsfentity, DeclareRequestModel requestModel, String zspmIds,
        String orgid, Date date, IPageCache pageCache, List<Map<String, Object>> maps, Long taxofficeId) {
        //处理全零申报时申报人信息
        setCommonMessage(requestModel, QTSRLIST, false, null);
        // zspmIds is a '#'-separated list of collect-rate ids, compared as strings against
        // collectrate.id.
        String[] split = zspmIds.split("#");
        // 读取账面零申报参数
        SystemParamUtil.getZeroDeclareParameter("totf", "zerodeclare", Long.parseLong(orgid));
        // A true flag means the book zero-declare parameter is set for that item. The account
        // query for it is then skipped, so a blank row is produced.
        boolean zerodeclareGhjf = SystemParamUtil.getZeroDeclareParameter("totf", "zerodeclare_ghjf", Long.parseLong(orgid));
        boolean zerodeclareGhcbj = SystemParamUtil.getZeroDeclareParameter("totf", "zerodeclare_ghcbj", Long.parseLong(orgid));
        // Each id is handled on its own, but setDateMessage may move the request's period earlier
        // on each pass.
        for (String zspmId : split) {
            // Rows for this id that are valid on the reference date. Ids are compared as strings,
            // so each split piece must match the collectrate.id text exactly.
            List<DynamicObject> collect = qtsfentity.stream().filter(s -> zspmId.equals(s.getString("collectrate.id"))).filter(s -> date.compareTo(s.getDate("effectivestart")) >= 0).filter(
                s -> s.getDate("effectiveend") == null || date.compareTo(s.getDate("effectiveend")) <= 0).collect(Collectors.toList());
            // The first matching row's taxperiod, or an empty string when none match. It chooses
            // per-record or summed rows below and is also passed to the account query.
            String limit = CollectionUtils.isNotEmpty(collect) ? collect.get(0).getString("taxperiod") : "";
            // setDateMessage returns the formatted start and end joined by '#', and the next two
            // lines split them at the first '#'. With no valid rows, both bounds are the current
            // time.
            String dateContact = setDateMessage(collect, requestModel, date);
            Date start = DateUtils.stringToDate(dateContact.substring(0, dateContact.indexOf("#")));
            Date end = DateUtils.stringToDate(dateContact.substring(dateContact.indexOf("#") + 1));
            if(!String.valueOf(ID_GHJH_ZPSM).equals(zspmId) && !String.valueOf(ID_GHCBJ_ZPSM).equals(zspmId)){
                // The blank row takes its name and rate from collect.get(0), so this path relies
                // on at least one valid row for the id.
                setDataBlank(orgid,taxofficeId,collect,maps,start,end,null);
            }else {
                DynamicObjectCollection accountList = new DynamicObjectCollection();
                // 未设置账面零申报时查询台账
                if ((!zerodeclareGhjf && String.valueOf(ID_GHJH_ZPSM).equals(zspmId)) || (!zerodeclareGhcbj && String.valueOf(ID_GHCBJ_ZPSM).equals(zspmId))){
                    accountList = OtherIncomeServiceHelper.queryGhjfAccount(orgid, start, end, zspmId, taxofficeId, requestModel.getId(), limit);
                }
                // No records, whether the query was skipped or found nothing, falls back to one
                // blank row.
                if(CollectionUtils.isEmpty(accountList)){
                    setDataBlank(orgid,taxofficeId,collect,maps,start,end,null);
                }else {
                    // For per-count items, each record becomes its own row with the record's own
                    // dates. The page cache keys zspmId+start and zspmId+end are rewritten with
                    // the same period on every pass.
                    if ("count".equals(limit)) {
                        for (DynamicObject result : accountList) {
                            pageCache.put(zspmId + "start", DateUtils.format(start));
                            pageCache.put(zspmId + "end", DateUtils.format(end));
                            setQtsrMessage(collect, result, requestModel, start, end, maps);
                        }
                    } else {
                        // Periodic items collapse all records into one summed row that carries the
                        // computed period.
                        setQtsrMessageBySum(collect, accountList, requestModel, start, end, maps);
                    }
                    //写入税源凭证关联信息
                    SourceOperateHelper.saveMappingData("totf_otherincome_account", requestModel.getId(), accountList);
                }
            }
        }
    }
    /**
     * Builds rows for the qtsf_fsstysbb template, skipping ids with no row valid on the reference
     * date. The ID_CZLJCLF_ZPSM item reads its own accounts unless its zero-declare flag is set,
     * and the four ID_STBCBCF ids always read water-soil accounts. All other ids get blank rows,
     * one per collect-item project name when any exist.
     */
    private static void FssQtsrMessage(
        DynamicObjectCollection qtsfentity, DeclareRequestModel requestModel, String zspmIds,
        String orgid, Date date, IPageCache pageCache, List<Map<String, Object>> maps, Long taxofficeId) {
        //处理全零申报时申报人信息
        setCommonMessage(requestModel, FSSQTSRLIST, false, null);
        String[] split = zspmIds.split("#");
        // 读取账面零申报参数
        boolean zerodeclare_czljcl = SystemParamUtil.getZeroDeclareParameter("totf", "zerodeclare_czljcl", Long.parseLong(orgid));
        for (String zspmId : split) {
            List<DynamicObject> collect = qtsfentity.stream().filter(s -> zspmId.equals(s.getString("collectrate.id"))).filter(s -> date.compareTo(s.getDate("effectivestart")) >= 0).filter(
                    s -> s.getDate("effectiveend") == null || date.compareTo(s.getDate("effectiveend")) <= 0)
                    .collect(Collectors.toList());
            if(CollectionUtils.isEmpty(collect)){
                continue;
            }
            // Collect-item ids of the valid rows, skipping rows without a collect item. They
            // narrow the ID_CZLJCLF_ZPSM account query and are cached under zszmList.
            List<Long> zszmList = collect.stream().filter(s -> s.getDynamicObject("collectitem") != null).map(s -> s.getDynamicObject("collectitem").getLong("id")).collect(Collectors.toList());
            String limit = CollectionUtils.isNotEmpty(collect) ? collect.get(0).getString("taxperiod") : "";
            //处理申报时所属期
            String dateContact = setDateMessage(collect, requestModel, date);
            Date start = DateUtils.stringToDate(dateContact.substring(0, dateContact.indexOf("#")));
            Date end = DateUtils.stringToDate(dateContact.substring(dateContact.indexOf("#") + 1));
            // Non-empty project names. When any are present, setDataBlank emits one blank row per
            // name instead of a single row.
            List<String> zszmNameList = collect.stream().filter(s-> StringUtils.isNotEmpty(s.getString("collectitem.projectname"))).map(s-> s.getString("collectitem.projectname")).collect(Collectors.toList());
            if(String.valueOf(ID_CZLJCLF_ZPSM).equals(zspmId)){
                if( CollectionUtils.isNotEmpty(zszmList)){
                    // The id list is cached as a JSON string; otherwise null is put under the same
                    // key.
                    pageCache.put("zszmList", SerializationUtils.toJsonString(zszmList));
                }else {
                    pageCache.put("zszmList",null);
                }
                //未设置账面零申报时查询台账
                DynamicObjectCollection accountList = new DynamicObjectCollection();
                if(!zerodeclare_czljcl){
                    accountList = OtherIncomeServiceHelper.queryLjclfAccount(orgid, taxofficeId, start, end, zszmList, requestModel.getId(), zspmId,limit);
                }
                if (CollectionUtils.isNotEmpty(accountList)) {
                    // Per-count: one row per record, and the fixed cache keys 0091start and
                    // 0091end receive the period.
                    if ("count".equals(limit)) {
                        for (DynamicObject result : accountList) {
                            pageCache.put("0091start", DateUtils.format(start));
                            pageCache.put("0091end", DateUtils.format(end));
                            setFssQtsrMessage(requestModel, collect, result, maps);
                        }
                    } else {
                        // Periodic: one row summing all records, dated with the computed period
                        // strings.
                        setFssQtsrMessage(requestModel, collect, accountList, maps, DateUtils.format(start), DateUtils.format(end));
                    }
                }
                //写入税源凭证关联信息
                SourceOperateHelper.saveMappingData("totf_jsxzsyxsf_account", requestModel.getId(), accountList);
                // The mapping save above runs even when the list is empty. Blank rows are then
                // added, one per project name when there are any.
                if (CollectionUtils.isEmpty(accountList)) {
                    setDataBlank(orgid,taxofficeId,collect,maps,start,end,zszmNameList);
                }
            }else if(String.valueOf(ID_STBCBCF_ZPSM).equals(zspmId)
                    ||String.valueOf(ID_STBCBCF_JSQSR_ZPSM).equals(zspmId) ||String.valueOf(ID_STBCBCF_KCQSR_ZPSM).equals(zspmId) ||String.valueOf(ID_STBCBCF_QTSR_ZPSM).equals(zspmId) ){
                // Water-soil items have no zero-declare check, and each returned account becomes
                // one row built from that account alone.
                DynamicObject[] accounts = OtherIncomeServiceHelper.queryWaterSoilAccount(orgid, taxofficeId, start, end, zspmId, requestModel.getId());
                if(accounts.length>0){
                    for (DynamicObject account : accounts) {
                        setFssStbcbcfMessage(account, maps);
                    }
                }else{
                    setDataBlank(orgid,taxofficeId,collect,maps,start,end,zszmNameList);
                }
                //写入税源凭证关联信息
                SourceOperateHelper.saveMappingData("totf_stbcbcf_account", requestModel.getId(), Arrays.asList(accounts));
            }else{
                // All other ids get blank rows only, with no account query.
                setDataBlank(orgid,taxofficeId,collect,maps,start,end, zszmNameList);
            }
        }
    }

    /**
     * Turns the first row's taxperiod into a period around date and returns it as start#end. With
     * no rows, or a taxperiod the switch does not list, both bounds stay at the current time.
     */
    private static String setDateMessage(List<DynamicObject> collect, DeclareRequestModel requestModel, Date date) {
        Date start = new Date();
        Date end = new Date();
        if (CollectionUtils.isNotEmpty(collect)) {
            DynamicObject object = collect.get(0);
            String taxperiod = object.getString("taxperiod");
            switch (taxperiod) {
                case "month":
                    start = DateUtils.getFirstDateOfMonth(date);
                    end = DateUtils.getLastDateOfMonth(date);
                    break;
                case "season":
                    start = DateUtils.getFirstDateOfSeason(date);
                    end = DateUtils.getLastDateOfSeason(date);
                    break;
                case "halfyear":
                    start = DateUtils.getFirstDateOfHalfYear(date);
                    end = DateUtils.getLastDateOfHalfYear(date);
                    break;
                case "year":
                    start = DateUtils.getFirstDateOfYear(date);
                    end = DateUtils.getLastDateOfYear(date);
                    break;
                case "count":
                    // date is one month before the declare date, so adding a month puts both
                    // bounds back in the declare date's month.
                    start = DateUtils.addMonth(date, 1);
                    end = DateUtils.addMonth(date, 1);
                    break;
                default:
                    break;
            }
            // Keeps the earliest start seen across items: the request period is replaced only when
            // it is unset or this start is earlier, and skssqz is written together with it. For
            // example, a monthly item followed by a seasonal item with an earlier start leaves the
            // seasonal start and end on the request.
            if (requestModel.getSkssqq() == null || start.compareTo(DateUtils.stringToDate(requestModel.getSkssqq())) < 0) {
                requestModel.setSkssqq(DateUtils.format(start));
                requestModel.setSkssqz(DateUtils.format(end));
            }
        }
        return (DateUtils.format(start) + "#" + DateUtils.format(end));

    }

    /**
     * Builds one row from a single account record on top of the initResultMap base, and the
     * record's own startdate and enddate overwrite the period dates. Returns the number of rows
     * added, which is one.
     */
    private static int setQtsrMessage(
        List<DynamicObject> collect, DynamicObject result, DeclareRequestModel requestModel, Date start, Date end, List<Map<String, Object>> maps) {
        int size = maps.size();
        HashMap<String, Object> resultMap = initResultMap(collect, start, end);
        if (null != result) {
            resultMap.put("zspmId", collect.get(0).getString("collectrate.id"));
            resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "startdate"), DateUtils.format(result.getDate("startdate")));
            resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "enddate"), DateUtils.format(result.getDate("enddate")));
            resultMap.put("totf_sjfzsf_dtb#ysx", result.getBigDecimal("taxableitem"));
            resultMap.put("totf_sjfzsf_dtb#jcx", result.getBigDecimal("deductitem"));
            resultMap.put("totf_sjfzsf_dtb#yssdl", result.getBigDecimal("taxrate"));
            resultMap.put("totf_sjfzsf_dtb#sskcs", result.getBigDecimal("quickdeduction"));
            resultMap.put("totf_sjfzsf_dtb#jmse", result.getBigDecimal("deductionamount"));
            resultMap.put("totf_sjfzsf_dtb#deductioncode", result.getLong("taxdeduction"));
            resultMap.put("totf_sjfzsf_dtb#xgmjmxz", result.getLong("zzsdeducttype"));
            resultMap.put("totf_sjfzsf_dtb#xgmjzbl", result.getBigDecimal("zzsdeductrate"));
            resultMap.put("totf_sjfzsf_dtb#yjse", result.getBigDecimal("bqyjse"));
            // Fills the QTSRLIST declarer keys from this record only where they are still empty,
            // so the first record processed supplies them.
            setCommonMessage(requestModel, QTSRLIST, true, result);
        }
        maps.add(resultMap);
        return maps.size() - size;
    }

    private static BigDecimal getSum(DynamicObjectCollection result, String field) {
        // Adds each record's value to BigDecimal.ZERO, so an empty collection gives 0; for
        // example, 100 and 50.5 give 150.5.
        return result.stream().map(s -> s.getBigDecimal(field)).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    private static Object getlastNotEmptyValue(DynamicObjectCollection result, String field) {
        // Orders records by startdate, newest first, and returns the first non-null value of the
        // field, or null when every record lacks it. For example, if taxrate is set only on the
        // first and second of three monthly records, the second record's rate is used.
        return result.stream().sorted(Comparator.comparing((DynamicObject s) -> s.getDate("startdate")).reversed()).filter(s -> s.get(field) != null).map(s -> s.get(field)).findFirst().orElseGet(() -> null);

    }

    /**
     * Base row for both QTSR builders: name, zsxm label, unit rate and computed period, with symc,
     * sybh and xgmjmxz blank. The rate is scaled to six places rounding half up, so 0.0123456
     * becomes 0.012346; collect must not be empty.
     */
    private static HashMap<String, Object> initResultMap(List<DynamicObject> collect, Date start, Date end) {
        HashMap<String, Object> resultMap = new HashMap<>(16);
        DynamicObject object = collect.get(0);
        String name = object.getString("collectrate.name");
        resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "zspm"), name);
        resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "zsxm"), CcTypeMap.get(object.getLong("collectrate.id")).loadKDString());
        resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "flhdwse"), object.getBigDecimal("amountrate").setScale(6, BigDecimal.ROUND_HALF_UP));
        resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "startdate"), DateUtils.format(start));
        resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "enddate"), DateUtils.format(end));
        resultMap.put("totf_sjfzsf_dtb#symc", "");
        resultMap.put("totf_sjfzsf_dtb#sybh", "");
        resultMap.put("totf_sjfzsf_dtb#xgmjmxz", "");
        return resultMap;
    }

    /**
     * Collapses all records of a periodic item into one row. The period from initResultMap is
     * kept, amounts are summed, and declarer fields come from the first record. Returns the number
     * of rows added, which is one.
     */
    private static int setQtsrMessageBySum(
        List<DynamicObject> collect, DynamicObjectCollection result, DeclareRequestModel requestModel, Date start, Date end, List<Map<String, Object>> maps) {
        int size = maps.size();
        HashMap<String, Object> resultMap = initResultMap(collect, start, end);
        if (result != null && result.size() > 0) {
            resultMap.put("zspmId", collect.get(0).getString("collectrate.id"));
            resultMap.put("totf_sjfzsf_dtb#ysx", getSum(result, "taxableitem"));
            resultMap.put("totf_sjfzsf_dtb#jcx", getSum(result, "deductitem"));
            // Amounts are summed over the records. Rates, deduction code and deduction type come
            // from the latest record instead.
            resultMap.put("totf_sjfzsf_dtb#yssdl", getlastNotEmptyValue(result, "taxrate"));
            // quickdeduction is summed like the amounts, not taken from the latest record.
            resultMap.put("totf_sjfzsf_dtb#sskcs", getSum(result, "quickdeduction"));
            resultMap.put("totf_sjfzsf_dtb#jmse", getSum(result, "deductionamount"));
            resultMap.put("totf_sjfzsf_dtb#deductioncode", getlastNotEmptyValue(result, "taxdeduction"));
            resultMap.put("totf_sjfzsf_dtb#xgmjmxz", getlastNotEmptyValue(result, "zzsdeducttype"));
            resultMap.put("totf_sjfzsf_dtb#xgmjzbl", getlastNotEmptyValue(result, "zzsdeductrate"));
            resultMap.put("totf_sjfzsf_dtb#yjse", getSum(result, "bqyjse"));

            setCommonMessage(requestModel, QTSRLIST, true, result.get(0));
        }
        maps.add(resultMap);
        return maps.size() - size;
    }


    /**
     * Per-record row for the ID_CZLJCLF_ZPSM item: base fields come from the first valid row, and
     * period and amounts come from the record. With a null record the row holds only name, label
     * and rate, with no dates.
     */
    private static void setFssQtsrMessage(
        DeclareRequestModel requestModel, List<DynamicObject> collect, DynamicObject result, List<Map<String, Object>> maps) {
        HashMap<String, Object> resultMap = new HashMap<>(16);
        DynamicObject object = collect.get(0);
        String name = object.getString("collectrate.name");
        resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "zspm"), name);
        resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "zsxm"), CcTypeMap.get(object.getLong("collectrate.id")).loadKDString());
        resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "flhdwse"), object.getBigDecimal("amountrate").setScale(6, BigDecimal.ROUND_HALF_UP));
        if (null != result) {
            resultMap.put("zspmId", object.getString("collectrate.id"));
            // zszmId holds the record's zszm value as text, while the zszm column gets its display
            // name from OtherIncomeServiceHelper.
            resultMap.put("zszmId", result.getString("zszm"));
            resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "startdate"), DateUtils.format(result.getDate("startdate")));
            resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "enddate"), DateUtils.format(result.getDate("enddate")));
            resultMap.put("totf_sjfzsf_dtb#zszm", OtherIncomeServiceHelper.getZszmName(result.getLong("zszm")));
            resultMap.put("totf_sjfzsf_dtb#yjfjs", result.getBigDecimal("taxableitem"));
            resultMap.put("totf_sjfzsf_dtb#yjfjscke", result.getBigDecimal("deductitem"));
            resultMap.put("totf_sjfzsf_dtb#sskcs", result.getBigDecimal("quickdeduction"));
            resultMap.put("totf_sjfzsf_dtb#jmse", result.getBigDecimal("deductionamount"));
            resultMap.put("totf_sjfzsf_dtb#zsbl", result.getBigDecimal("taxrate"));
            resultMap.put("totf_sjfzsf_dtb#deductioncode", result.getLong("taxdeduction"));
            resultMap.put("totf_sjfzsf_dtb#yjse", result.getBigDecimal("bqyjse"));
            setCommonMessage(requestModel, FSSQTSRLIST, true, result);
        }
        maps.add(resultMap);
    }


    /**
     * Builds a water-soil row from one account only, taking name, label and rate from its zspm
     * reference. Unlike the other builders, the rate is not rescaled; zsbl is fixed at 1, and zszm
     * falls back to an empty string when the account has none.
     */
    public static void setFssStbcbcfMessage(DynamicObject account, List<Map<String, Object>> maps) {
        HashMap<String, Object> resultMap = new HashMap<>(16);
        String name = account.getString("zspm.name");
        resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "zspm"), name);
        resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "zsxm"), CcTypeMap.get(account.getLong("zspm.id")).loadKDString());
        resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "flhdwse"), account.getBigDecimal("rate"));
        resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "startdate"), DateUtils.format(account.getDate("startdate")));
        resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "enddate"), DateUtils.format(account.getDate("enddate")));
        resultMap.put("totf_sjfzsf_dtb#zszm", account.get("zszm") != null ? account.getString("zszm.projectname") : StringUtils.EMPTY);
        resultMap.put("totf_sjfzsf_dtb#yjfjs", account.getBigDecimal("yjfjs"));
        resultMap.put("totf_sjfzsf_dtb#jmse", account.getBigDecimal("deductionamount"));
        resultMap.put("totf_sjfzsf_dtb#deductioncode", account.get("taxdeduction.id"));
        resultMap.put("totf_sjfzsf_dtb#yjfjscke", account.getBigDecimal("yjfjsjme"));
        resultMap.put("totf_sjfzsf_dtb#sskcs", account.getBigDecimal("quickdeduction"));
        resultMap.put("totf_sjfzsf_dtb#yjse", account.getBigDecimal("bqyjse"));
        resultMap.put("totf_sjfzsf_dtb#zsbl", BigDecimal.valueOf(1L));
        maps.add(resultMap);
    }

    /**
     * Summed row for a periodic ID_CZLJCLF_ZPSM item, dated with the passed start and end strings.
     * zszm and declarer fields come from the first account. Taxrate and deduction code come from
     * the account whose enddate is latest, counting only dates strictly after startDate.
     */
    public static void setFssQtsrMessage(
        DeclareRequestModel requestModel, List<DynamicObject> collect, DynamicObjectCollection accountObjects, List<Map<String, Object>> maps,String startDate,String endDate) {
        HashMap<String, Object> resultMap = new HashMap<>(16);
        DynamicObject object = collect.get(0);
        String name = object.getString("collectrate.name");
        resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "zspm"), name);
        resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "zsxm"), CcTypeMap.get(object.getLong("collectrate.id")).loadKDString());
        resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "flhdwse"), object.getBigDecimal("amountrate").setScale(6, BigDecimal.ROUND_HALF_UP));
        if (EmptyCheckUtils.isNotEmpty(accountObjects)) {
            resultMap.put("zspmId", object.getString("collectrate.id"));
            resultMap.put("zszmId", accountObjects.get(0).getString("zszm"));
            resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "startdate"), startDate);
            resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "enddate"), endDate);
            resultMap.put("totf_sjfzsf_dtb#zszm", OtherIncomeServiceHelper.getZszmName( accountObjects.get(0).getLong("zszm")));
            // Each total starts at zero. Taxrate and taxdeduction stay 0 when no account ends
            // after startDate.
            BigDecimal taxableitem = BigDecimal.ZERO, deductitem = BigDecimal.ZERO, quickdeduction = BigDecimal.ZERO, deductionamount = BigDecimal.ZERO, bqyjse = BigDecimal.ZERO, taxrate = BigDecimal.ZERO;
            Long taxdeduction = 0L;
            Date enddate = null , date = DateUtils.stringToDate2(startDate) ;
            for(DynamicObject account : accountObjects) {
                taxableitem = taxableitem.add(account.getBigDecimal("taxableitem"));
                deductitem = deductitem.add(account.getBigDecimal("deductitem"));
                quickdeduction = quickdeduction.add(account.getBigDecimal("quickdeduction"));
                deductionamount = deductionamount.add(account.getBigDecimal("deductionamount"));
                bqyjse = bqyjse.add(account.getBigDecimal("bqyjse"));
                enddate = account.getDate("enddate");
                // date starts at the period start and only moves forward. For example, with
                // accounts ending at e1 and then e2, both after the start and e2 the later, e2's
                // rate is used; an account ending exactly on the current date changes nothing.
                if(date!=null && enddate!=null && enddate.compareTo(date)>0){
                    date = enddate ;
                    taxrate = account.getBigDecimal("taxrate") ;
                    taxdeduction = account.getLong("taxdeduction") ;
                }
            }
            resultMap.put("totf_sjfzsf_dtb#yjfjs", taxableitem);
            resultMap.put("totf_sjfzsf_dtb#yjfjscke", deductitem);
            resultMap.put("totf_sjfzsf_dtb#sskcs", quickdeduction);
            resultMap.put("totf_sjfzsf_dtb#jmse", deductionamount);
            resultMap.put("totf_sjfzsf_dtb#zsbl", taxrate);
            resultMap.put("totf_sjfzsf_dtb#deductioncode", taxdeduction);
            resultMap.put("totf_sjfzsf_dtb#yjse", bqyjse);
            setCommonMessage(requestModel, FSSQTSRLIST, true, accountObjects.get(0));
        }
        maps.add(resultMap);
    }

    /**
     * Fills the declarer business values named in typeList. With isInsert false, each empty key
     * gets a default: 1 for jbrysfzjlx and an empty string for the rest. With isInsert true, each
     * empty key takes the same-named field from result; StringUtils.isEmpty treats the seeded
     * empty strings as empty, so record values still replace them, but a jbrysfzjlx already set to
     * 1 keeps that value.
     */
    public static void setCommonMessage(DeclareRequestModel requestModel, String typeList, Boolean isInsert, DynamicObject result) {
        String[] typeArray = typeList.split(",");
        if (isInsert) {
            for (String type : typeArray) {
                String businessValue = requestModel.getBusinessValue(type);
                if (StringUtils.isEmpty(businessValue) && result != null) {
                    requestModel.addBusinessValue(type, result.getString(type));
                }
            }
        } else {
            for (String type : typeArray) {
                String businessValue = requestModel.getBusinessValue(type);
                if (StringUtils.isEmpty(businessValue)) {
                    if ("jbrysfzjlx".equals(type)) {
                        requestModel.addBusinessValue("jbrysfzjlx", "1");
                    } else {
                        requestModel.addBusinessValue(type, "");
                    }

                }

            }
        }
    }

    /**
     * Builds zero-amount rows for an item without account data, with yssdl and zsbl set to 1 and
     * the computed period. With project names, it builds one row per name and pairs the i-th name
     * with the i-th entry of collect by position. Otherwise it builds one row from the first entry
     * with an empty zszm.
     */
    public static void setDataBlank(String orgid,Long taxofficeId,List<DynamicObject> collect,List<Map<String, Object>> maps,Date start,Date end,List<String> zszmList){
        if(!CollectionUtils.isEmpty(zszmList)){
            int i = 0 ;
            for(String zszmName:zszmList){
                HashMap<String, Object> resultMap = new HashMap<>(16);
                DynamicObject object = collect.get(i);
                String name = object.getString("collectrate.name");
                resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "zspm"), name);
                resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "zsxm"), CcTypeMap.get(object.getLong("collectrate.id")).loadKDString());
                resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "flhdwse"), object.getBigDecimal("amountrate").setScale(6, BigDecimal.ROUND_HALF_UP));
                resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "startdate"), DateUtils.format(start));
                resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "enddate"), DateUtils.format(end));
                resultMap.put("totf_sjfzsf_dtb#yssdl", BigDecimal.valueOf(1L));
                resultMap.put("totf_sjfzsf_dtb#zsbl", BigDecimal.valueOf(1L));
                resultMap.put("totf_sjfzsf_dtb#zszm", zszmName);
                resultMap.put("totf_sjfzsf_dtb#symc", "");
                resultMap.put("totf_sjfzsf_dtb#sybh", "");
                resultMap.put("totf_sjfzsf_dtb#xgmjmxz", "");
                maps.add(resultMap);
                i++;
            }
        }else{
            HashMap<String, Object> resultMap = new HashMap<>(16);
            DynamicObject object = collect.get(0);
            String name = object.getString("collectrate.name");
            // Only ID_DFSLJSJJ_ZPSM triggers a water-fund account lookup. When an account exists,
            // the row carries zspmId, which the other blank rows built here lack.
            if(String.valueOf(ID_DFSLJSJJ_ZPSM).equals(object.getString("collectrate.id"))) {
                DynamicObject waterFundAccount = WaterFundServiceHelper.querySljjAccount(orgid, start, end, object.getString("collectrate.id"), taxofficeId, null);
                if (Objects.nonNull(waterFundAccount)) {
                    resultMap.put("zspmId", object.getString("collectrate.id"));
                }
            }
            resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "zspm"), name);
            resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "zsxm"), CcTypeMap.get(object.getLong("collectrate.id")).loadKDString());
            resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "flhdwse"), object.getBigDecimal("amountrate").setScale(6, BigDecimal.ROUND_HALF_UP));
            resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "startdate"), DateUtils.format(start));
            resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "enddate"), DateUtils.format(end));
            resultMap.put("totf_sjfzsf_dtb#yssdl", BigDecimal.valueOf(1L));
            resultMap.put("totf_sjfzsf_dtb#zsbl", BigDecimal.valueOf(1L));
            resultMap.put("totf_sjfzsf_dtb#symc", "");
            resultMap.put("totf_sjfzsf_dtb#sybh", "");
            resultMap.put("totf_sjfzsf_dtb#zszm", "");
            resultMap.put("totf_sjfzsf_dtb#xgmjmxz", "");
            maps.add(resultMap);
        }

    }
}
