/*
 * Builds the list of tax-and-fee obligations that a set of organizations must declare for a given
 * declare date. It merges rows generated from tax master data with returns that were already
 * filed. Period ranges come from the tax-limit map plus a "count" range. Master-data fee rows that
 * are valid one month before the declare date, and whose levy item belongs to the requested
 * categories, become rows with default unfiled status. Filed returns for the same orgs and ranges
 * are then keyed the same way and either overwrite a generated row with the same key or add a new
 * one. The static maps are filled once in the static initializer and only read afterwards.
 */
package kd.taxc.totf.business.taxablelist;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.constant.RuleFetchConstant;
import kd.taxc.bdtaxr.common.constant.ZspmConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.TaxableListEnum;
import kd.taxc.bdtaxr.common.enums.ZspmEnum;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;
import kd.taxc.bdtaxr.common.taxdeclare.dto.TaxableListDto;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;

public class TaxableListQueryServiceHelper {

    /**
     * Matching key made of org id, tax category id, tax office id, and the formatted period start
     * and end. For example org 101, category 5 and office 7 give "101_5_7_" followed by the two
     * formatted dates joined by an underscore. Generated and filed rows must fill these fields in
     * this order, or they never match.
     */
    public static final String KEY_FORMAT = "%d_%d_%d_%s_%s";
    /**
     * Maps the display text of a levy item to its base tax category, so getTaxcatetory can turn
     * the taxtype text of a filed general return into a category. The two union entries share one
     * category, and so do the water fund and embankment entries.
     */
    private static Map<MultiLangEnumBridge, Long> taxcatetoryMap = new HashMap<>();
    /**
     * Maps a levy item id to the account entity that queryAccount reads tax offices from.
     * Membership here decides whether an item gets one row per account tax office or a single row
     * for the main tax office.
     */
    private static Map<Long, String> accountMap = new HashMap<>();
    static {
        taxcatetoryMap.put(new MultiLangEnumBridge("工会经费", "TaxableListQueryServiceHelper_0","taxc-totf"), BaseTaxCategory.QTSR);
        taxcatetoryMap.put(new MultiLangEnumBridge("工会筹备金","TaxableListQueryServiceHelper_3","taxc-totf"), BaseTaxCategory.QTSR);
        taxcatetoryMap.put(new MultiLangEnumBridge("地方水利建设基金","TaxableListQueryServiceHelper_1","taxc-totf"), BaseTaxCategory.SLHSZXSR);
        taxcatetoryMap.put(new MultiLangEnumBridge("堤围防护费","TaxableListQueryServiceHelper_4","taxc-totf"), BaseTaxCategory.SLHSZXSR);
        taxcatetoryMap.put(new MultiLangEnumBridge("城镇垃圾处理费","TaxableListQueryServiceHelper_2","taxc-totf"), BaseTaxCategory.JSXZSYXSFSR);

        accountMap.put(ZspmConstant.ID_DFSLJSJJ_ZPSM, "totf_water_fund");
        accountMap.put(ZspmConstant.ID_WHSYJSF_ZPSM, "totf_whsyjsf_account");
        accountMap.put(ZspmConstant.ID_GHJH_ZPSM, "totf_otherincome_account");
        accountMap.put(ZspmConstant.ID_GHCBJ_ZPSM, "totf_otherincome_account");
        accountMap.put(ZspmConstant.ID_DWFHF_ZPSM, "totf_embankment_account");
        accountMap.put(ZspmConstant.ID_CZLJCLF_ZPSM, "totf_jsxzsyxsf_account");
    }

    /**
     * Returns an empty list when declareDate is null. An empty or failed master-data result still
     * falls through to the filed-return query, so filed returns alone can fill the list.
     */
    public static List<Map<String, Object>> queryDeclareTaxableList(List<Long> orgList, List<String> declareCategories, Date declareDate) {
        if (declareDate == null) {
            return new ArrayList<>();
        }
        // Master-data rows are tested for validity on the same day one month earlier, e.g. a
        // declare date on the 10th tests the 10th of the previous month.
        Date date = DateUtils.addMonth(declareDate,-1);
        Set<Long> zspmIds = getZspmIds(declareCategories);
        Map<String, Map<String, Date>> skssqzMap = getSkssqzMap(declareDate);
        // One status map per period key, built up front. The filter below keeps only rows whose
        // period key is in skssqzMap, so the lookup for a kept row always finds a map.
        Map<String, Map<Long, String>> declarationMap = getDeclarationMap(skssqzMap,orgList);
        Map<Long, Long> taxauthorityMap = getTaxauthority(orgList);
        List<Map<String, Object>> taxableListDtos = new ArrayList<>();
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainQtsfByOrgId(orgList);
        if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
            List<DynamicObject> qtsfentity = new ArrayList<>();
            // Flattens the fee entry rows of every returned master record. Each row's parent
            // record is later used to read its org.
            result.getData().forEach(d -> qtsfentity.addAll(d.getDynamicObjectCollection("qtsfentity")));
            List<DynamicObject> collect = qtsfentity.stream().filter(s -> {
                // A row is kept when its start is on or before the test date, its end is empty or
                // on or after it, its levy item was requested, and its period key is a known
                // range, "count" included.
                return date.compareTo(s.getDate("effectivestart")) >= 0 && ((s.getDate("effectiveend") == null || date.compareTo(s.getDate("effectiveend")) <= 0) && zspmIds.contains(s.getLong("collectrate.id")) && skssqzMap.get(s.getString("taxperiod")) !=null);
            }).collect(Collectors.toList());
            // License flag per org for the "totf" app, read only by orgNeedDeclare.
            Map<Long, Boolean>  licenseMap = (Map<Long, Boolean>) TaxcLicenseCheckDataServiceHelper.checkBatch(orgList, "totf").getData();
            for (DynamicObject entity : collect) {
                String taxlimit = entity.getString("taxperiod");
                Map<String, Date> dateMap = skssqzMap.get(taxlimit);
                DynamicObject taxmain = (DynamicObject) entity.getParent();
                Long orgid = taxmain.getLong("taxorg.id");
                Long zspmId = entity.getLong("collectrate.id");
                Long taxauthorityid = taxauthorityMap.get(orgid);
                Map<Long, String> orgDeclarationMap = declarationMap.get(taxlimit);
                // Several master records with the same org, item and period produce rows with
                // equal keys; combineCollection keeps only the last of them.
                if (orgNeedDeclare(orgid, zspmId, orgDeclarationMap,licenseMap)) {
                    // For account-backed items, each distinct tax office returned by
                    // queryAccountTaxoffice yields its own row. For a "count" range only offices
                    // found in accounts are returned, so no account rows means no generated row.
                    if (accountMap.containsKey(zspmId)) {
                        Set<Object> taxOffice = queryAccountTaxoffice(orgid, dateMap, taxauthorityid, declareDate, zspmId, taxlimit);
                        for (Object taxoffice : taxOffice) {
                            TaxableListDto taxableListDto = generateDto(orgid, dateMap, declareDate, zspmId);
                            taxableListDto.setTaxauthority((Long) taxoffice);
                            taxableListDtos.add(taxableListDto.transformToMap());
                        }
                    } else if (!"count".equals(taxlimit)) {
                        TaxableListDto taxableListDto = generateDto(orgid, dateMap, declareDate, zspmId);
                        taxableListDto.setTaxauthority(taxauthorityid);
                        taxableListDtos.add(taxableListDto.transformToMap());
                    }
                }
            }
        }
        // Filed returns are read for the same orgs and ranges and merged last, so they take
        // priority over generated rows.
        Map<String,List<DynamicObject>> declareEntryMap = queryDeclareEntry(orgList, declareCategories, skssqzMap);
        return combineCollection(taxableListDtos, declareEntryMap);
    }

    /**
     * Runs one query per category group and returns the raw rows keyed by group. The cultural fee
     * group reads tcvat_nsrxx by its own period fields. Every other category shares one
     * general-return query whose entry dates and levy item are aliased to skssqq, skssqz and
     * taxtype, so both groups can be read with the same field names. An empty category list runs
     * no query.
     */
    private static Map<String,List<DynamicObject>> queryDeclareEntry(List<Long> orgList, List<String> declareCategories,Map<String, Map<String, Date>> skssqzMap) {
        QFilter orgFilter = new QFilter("org", QCP.in, orgList);
        Map<String, List<String>> declareCategoryMap = declareCategories.stream().collect(Collectors.groupingBy(declareCategoryGroupFunction()));
        Map<String,List<DynamicObject>> declareEntryMap = new HashMap<>();
        for (Map.Entry<String, List<String>> entry : declareCategoryMap.entrySet()) {
            if (TaxableListEnum.WHSYJSF.getSbbCategory().equals(entry.getKey())) {
                QFilter periodFilter = null;
                // The filter ORs every period range, including the count range, where start and
                // end both equal the declare date. getSkssqzMap always adds that entry, so
                // periodFilter is never null here.
                for (Map<String, Date>  skssqqz : skssqzMap.values()) {
                    if (periodFilter == null) {
                        periodFilter = new QFilter("skssqq", QCP.equals, skssqqz.get("skssqq")).and(new QFilter("skssqz", QCP.equals, skssqqz.get("skssqz")));
                    } else {
                        periodFilter = periodFilter.or(new QFilter("skssqq", QCP.equals, skssqqz.get("skssqq")).and(new QFilter("skssqz", QCP.equals, skssqqz.get("skssqz"))));
                    }
                }
                QFilter typeFilter = new QFilter("type", QCP.equals, "whsyjsf");
                DynamicObjectCollection declareEntries = QueryServiceHelper.query("tcvat_nsrxx", "id,org,billno,type,declaredate,taxauthority,skssqq,skssqz,declarestatus,paystatus", new QFilter[]{orgFilter, periodFilter, typeFilter});
                declareEntryMap.put(entry.getKey(), declareEntries);
            }else {
                // Same OR of every period range as in the branch above, but matched against the
                // entry rows of the general return.
                QFilter periodFilter = null;
                for (Map<String, Date>  skssqqz : skssqzMap.values()) {
                    if (periodFilter == null) {
                        periodFilter = new QFilter("entryentity.startdate", QCP.equals, skssqqz.get("skssqq")).and(new QFilter("entryentity.enddate", QCP.equals, skssqqz.get("skssqz")));
                    } else {
                        periodFilter = periodFilter.or(new QFilter("entryentity.startdate", QCP.equals, skssqqz.get("skssqq")).and(new QFilter("entryentity.enddate", QCP.equals, skssqqz.get("skssqz"))));
                    }
                }
                // Both general-return template types are read no matter which other categories
                // were requested; the category list only decides whether this query runs.
                QFilter typeFilter = new QFilter("type", QCP.in, Arrays.asList("qtsf_tysbb","qtsf_fsstysbb"));
                // The period filter and the aliased fields are on entry rows, so a return with
                // several matching entries yields several rows.
                DynamicObjectCollection declareEntries = QueryServiceHelper.query("totf_tysb_declare_main", "id,org,billno,type,declaredate,taxauthority,declarestatus,paystatus,entryentity.startdate as skssqq,entryentity.enddate as skssqz,entryentity.zspm as taxtype", new QFilter[]{orgFilter, periodFilter, typeFilter});
                declareEntryMap.put(entry.getKey(), declareEntries);
            }
        }
        return declareEntryMap;
    }

    /**
     * Generated rows are indexed by key first, with a duplicate key keeping the last row. Then
     * each filed-return group updates or adds rows. The result follows HashMap order, not input
     * order.
     */
    private static List<Map<String,Object>> combineCollection(List<Map<String, Object>> taxableListDtos, Map<String, List<DynamicObject>> declareEntryMap) {
        Map<String,Map<String,Object>> map = taxableListDtos.stream().collect(Collectors.toMap(dto -> String
                .format(KEY_FORMAT, dto.get("org"), dto.get("taxcatetory"), dto.get("taxauthority"), DateUtils.format(dto.get("skssqq")), DateUtils.format(dto.get("skssqz"))), Function.identity(), (oldValue, newValue) -> {
            return newValue;
        }));
        for (Map.Entry<String, List<DynamicObject>> entry : declareEntryMap.entrySet()) {
            String type = entry.getKey();
            List<DynamicObject> dynamicObjects = entry.getValue();
            if (TaxableListEnum.WHSYJSF.getSbbCategory().equals(type)) {
                populateWhsyjsfDto(map, dynamicObjects);
            } else {
                populateTyDto(map, dynamicObjects);
            }
        }
        return new ArrayList<>(map.values());
    }

    /**
     * Rebuilds the key for each general-return row from the aliased fields, with the category
     * derived from the taxtype text. A matching generated map is updated in place with the
     * return's bill number, dates and statuses; otherwise a new map is stored. A taxtype that is
     * not in taxcatetoryMap gives category 0, and that 0 then decides both the key and whether
     * sbbcategory is set.
     */
    private static void populateTyDto(Map<String, Map<String,Object>> map, List<DynamicObject> dynamicObjects) {
        Map<String, DynamicObject> dynamicObjectMap = dynamicObjects.stream().collect(Collectors.toMap(object -> String
                .format(KEY_FORMAT, object.getLong("org"), getTaxcatetory(object.getString("taxtype")), object.getLong("taxauthority"), DateUtils.format(object.getDate("skssqq")), DateUtils.format(object.getDate("skssqz"))), Function.identity(), (oldValue, newValue) -> {
            return newValue;
        }));
        for (Map.Entry<String, DynamicObject> objectEntry : dynamicObjectMap.entrySet()) {
            String key = objectEntry.getKey();
            DynamicObject nsrxx = objectEntry.getValue();
            // Updating the existing map keeps any fields the return does not set, such as the
            // draft status, tax system and area group from generateDto.
            Map<String,Object> taxableListDto = map.get(key);
            if(taxableListDto == null) {
                taxableListDto = new HashMap<>();
            }
            taxableListDto.put("org", nsrxx.getLong("org"));
            taxableListDto.put("sbbno", nsrxx.getString("billno"));
            Long taxcatetory = getTaxcatetory(nsrxx.getString("taxtype"));
            taxableListDto.put("taxcatetory", taxcatetory);
            taxableListDto.put("skssqq", nsrxx.getDate("skssqq"));
            taxableListDto.put("skssqz", nsrxx.getDate("skssqz"));
            taxableListDto.put("month", nsrxx.getDate("declaredate"));
            taxableListDto.put("declarestatus",nsrxx.getString("declarestatus"));
            taxableListDto.put("paystatus",nsrxx.getString("paystatus"));
            taxableListDto.put("taxauthority",nsrxx.getLong("taxauthority"));
            TaxableListEnum taxableListEnum = TaxableListEnum.valueOfTaxid(taxcatetory);
            if(taxableListEnum !=null) {
                taxableListDto.put("sbbcategory", taxableListEnum.getSbbCategory());
            }
            taxableListDto.put("templatetype", nsrxx.getString("type"));
            map.put(key, taxableListDto);
        }

    }

    /**
     * Performs the same merge for cultural fee returns. Because these rows carry no levy item, the
     * category is always BaseTaxCategory.WHSYJSF and sbbcategory is always the WHSYJSF one.
     */
    private static void populateWhsyjsfDto(Map<String, Map<String,Object>> map, List<DynamicObject> dynamicObjects) {

        Map<String, DynamicObject> dynamicObjectMap = dynamicObjects.stream().collect(Collectors.toMap(object -> String
                .format(KEY_FORMAT, object.getLong("org"), BaseTaxCategory.WHSYJSF,  object.getLong("taxauthority"), DateUtils.format(object.getDate("skssqq")), DateUtils.format(object.getDate("skssqz"))), Function.identity(), (oldValue, newValue) -> {
            return newValue;
        }));
        for (Map.Entry<String, DynamicObject> objectEntry : dynamicObjectMap.entrySet()) {
            String key = objectEntry.getKey();
            DynamicObject nsrxx = objectEntry.getValue();
            Map<String,Object> taxableListDto = map.get(key);
            if(taxableListDto == null) {
                taxableListDto = new HashMap<>();
            }
            taxableListDto.put("org", nsrxx.getLong("org"));
            taxableListDto.put("sbbno", nsrxx.getString("billno"));
            taxableListDto.put("taxcatetory", BaseTaxCategory.WHSYJSF);
            taxableListDto.put("skssqq", nsrxx.getDate("skssqq"));
            taxableListDto.put("skssqz", nsrxx.getDate("skssqz"));
            taxableListDto.put("month", nsrxx.getDate("declaredate"));
            taxableListDto.put("declarestatus",nsrxx.getString("declarestatus"));
            taxableListDto.put("paystatus",nsrxx.getString("paystatus"));
            taxableListDto.put("sbbcategory", TaxableListEnum.WHSYJSF.getSbbCategory());
            taxableListDto.put("templatetype", nsrxx.getString("type"));
            taxableListDto.put("taxauthority",nsrxx.getLong("taxauthority"));
            map.put(key, taxableListDto);
        }
    }

    /**
     * Compares taxtype with the text each bridge loads for the current language and returns the
     * category of the first match. A null or unmatched taxtype returns 0; for example, the loaded
     * text of the embankment fee entry returns SLHSZXSR.
     */
    private static Long getTaxcatetory(String taxtype){
        for (Map.Entry<MultiLangEnumBridge, Long> entry : taxcatetoryMap.entrySet()) {
            if (entry.getKey().loadKDString().equals(taxtype)) {
                return entry.getValue();
            }
        }
        return 0L;
    }

    /**
     * Keeps the WHSYJSF category under its own key and collapses every other category into
     * "qtsf_tysbb", so queryDeclareEntry runs at most two queries.
     */
    private static Function<String, String > declareCategoryGroupFunction() {
        return declareCategory -> {
            if (TaxableListEnum.WHSYJSF.getSbbCategory().equals(declareCategory)) {
                return  TaxableListEnum.WHSYJSF.getSbbCategory();
            }
            return "qtsf_tysbb";
        };
    }

    /**
     * 根据申报税款所属期，查询不同的企业是否申报
     * @param skssqzMap
     * @param orgList
     * @return
     */
    private static Map<String, Map<Long, String>> getDeclarationMap(Map<String, Map<String, Date>> skssqzMap,List<Long> orgList) {
        Map<String,Map<Long, String>> declarationMap = new HashMap<>(skssqzMap.size());
        for (Map.Entry<String, Map<String, Date>> entry : skssqzMap.entrySet()) {
            Map<String, Date> dateMap = entry.getValue();
            // Reads each org's status for this range, always with the "sljsjj" key whatever the
            // levy item; orgNeedDeclare consults it only for the water fund item.
            Map<Long, String> map = OrgUtils.getOrgGroupDeclaration(orgList, "sljsjj", dateMap.get("skssqq"), dateMap.get("skssqz"));
            declarationMap.put(entry.getKey(), map);
        }
        return declarationMap;
    }

    /**
     * For items whose enum has a parameter key, the org is excluded when the parameter is false
     * and the license flag is TRUE. The water fund item is also excluded when the parameter is
     * false and its status in that period is "3". Any other case, including a null parameter,
     * includes the org. Items with no enum or no parameter key are included only when the license
     * flag is exactly FALSE. Example: parameter false with license TRUE returns false; parameter
     * TRUE returns true.
     */
    private static boolean orgNeedDeclare(Long orgid, Long zspmId, Map<Long, String> orgDeclarationMap, Map<Long, Boolean> licenseMap) {
        ZspmEnum zspmEnum = ZspmEnum.valueOfZspmId(zspmId);
        if(zspmEnum != null && EmptyCheckUtils.isNotEmpty(zspmEnum.getParamKey())){
            Object zerodecalre = SystemParamUtil.getAppParameter("totf", zspmEnum.getParamKey(), orgid);
            if(Boolean.FALSE.equals(zerodecalre) && Boolean.TRUE.equals(licenseMap.get(orgid))){ return false; }
            if (ZspmConstant.ID_DFSLJSJJ_ZPSM.equals(zspmId) && "3".equals(orgDeclarationMap.get(orgid)) && Boolean.FALSE.equals(zerodecalre) ) { return false; }
            return true;
        }
        return Boolean.FALSE.equals(licenseMap.get(orgid));
    }

    /**
     * 获取申报税款所属期，并追加按次申报的所属期
     * @return
     */
    private static Map<String, Map<String, Date>> getSkssqzMap(Date declareDate){
        // Adds the "count" range, whose start and end are both the declare date. queryAccount
        // recognizes it by start equal to end; the other methods recognize it by its key. The map
        // returned by DateUtils is written to here, so it must be mutable.
        Map<String, Map<String, Date>> map = DateUtils.getTaxLimitSkssqzMap(declareDate);
        Map<String, Date> countMap = new HashMap<>();
        countMap.put("skssqq", declareDate);
        countMap.put("skssqz", declareDate);
        map.put("count", countMap);
        return map;
    }

    /**
     * 根据模板类型获取征收品目ids
     * @param templateTypes 模板类型集合
     * @return ids
     */
    private static Set<Long> getZspmIds(List<String> templateTypes){
        // Returns the union of levy item ids over all template types; an id shared by several
        // types appears once.
        Set<Long> zspmIdList = new HashSet<>();
        for (String  declareCategory : templateTypes) {
            List<Long> zspmIds = ZspmEnum.getZspmIdsByTemplateType(declareCategory);
            zspmIdList.addAll(zspmIds);
        }
        return zspmIdList;
    }

    /**
     * Every generated row starts as not declared, unpaid and undrafted, with the default tax
     * system and area group, and with the declare date as its month. Category, template type and
     * sbbcategory are set only when the levy item has a ZspmEnum. The tax office is left for the
     * caller to set.
     */
    private static TaxableListDto generateDto(Long orgid,Map<String, Date> dateMap, Date declareDate, Long zspmId){
        TaxableListDto taxableListDto = new TaxableListDto();
        taxableListDto.setOrg(orgid);
        taxableListDto.setSkssqq(dateMap.get("skssqq"));
        taxableListDto.setSkssqz(dateMap.get("skssqz"));
        taxableListDto.setMonth(declareDate);
        taxableListDto.setDeclarestatus(TaxableListDto.DECLARESTATUS_WBZ);
        taxableListDto.setPaystatus(TaxableListDto.PAYSTATUS_WJK);
        taxableListDto.setDraftstatus(TaxableListDto.DRAFTSTATUS_WXBZ);
        taxableListDto.setTaxationsys(RuleFetchConstant.DEFALUT_TAXSYSTEM);
        taxableListDto.setTaxareagroup(RuleFetchConstant.DEFALUT_TAXAREAGROUP);
        ZspmEnum zspmEnum = ZspmEnum.valueOfZspmId(zspmId);
        if(zspmEnum != null){
            taxableListDto.setTaxcatetory(zspmEnum.getTaxcatetory());
            taxableListDto.setTemplatetype(zspmEnum.getTemplateType());
            taxableListDto.setSbbcategory(zspmEnum.getTemplateType());
        }
        return taxableListDto;
    }
    /**
     * Maps org id to main tax office id, keeping the first record when several share an org. A
     * failed or empty result gives an empty map, so every later lookup returns null.
     */
    private static Map<Long, Long> getTaxauthority(List<Long> orgList) {
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgIds(orgList);
        if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
            return result.getData().stream().collect(Collectors.toMap(d -> d.getLong("taxorg.id"), d -> d.getLong("taxoffice.id"),(k,v)->k));
        }
        return new HashMap<>();
    }

    /**
     * Collects the distinct tax offices that have account rows for this org, item and range. The
     * water fund item also reads prepay declare bills with billstatus "C" for the org and range,
     * and adds offices from project accounts linked to them by serial number. For a periodic range
     * the main tax office is added as well.
     */
    private static Set<Object> queryAccountTaxoffice(Long orgId, Map<String, Date> dateMap, Long taxauthorityid,Date declareDate, Long basetaxid,String taxlimit) {
        DynamicObjectCollection dynamicObjectCollection = queryAccount(basetaxid, orgId, dateMap.get("skssqq"), dateMap.get("skssqz"), taxlimit);
        Set<Object> taxoffice = dynamicObjectCollection.stream().map(s -> s.get("taxoffice")).collect(Collectors.toSet());

        if (basetaxid.equals(ZspmConstant.ID_DFSLJSJJ_ZPSM)) {
            List<String> monthBetween = DateUtils.getMonthBetween(dateMap.get("skssqq"), dateMap.get("skssqz"), "yyyy-MM-dd");
            List<Date> monthList = monthBetween.stream().map(m -> DateUtils.stringToDate(m)).collect(Collectors.toList());
            QFilter filter = new QFilter("org", QCP.equals, orgId).and(new QFilter("billstatus", QCP.equals, "C"));
            QFilter timefilter = new QFilter("skssqq", QCP.equals, dateMap.get("skssqq")).and(new QFilter("skssqz", QCP.equals, dateMap.get("skssqz")));
            monthList.forEach(s -> timefilter.or(new QFilter("skssqq", QCP.equals, s).and(new QFilter("skssqz", QCP.equals, DateUtils.getLastDateOfMonth2(s)))));
            DynamicObjectCollection prepayDeclareQuery = QueryServiceHelper.query("tcvat_prepay_declare_bill", "sbbid,declareserialno", new QFilter[]{filter,timefilter});
            if(prepayDeclareQuery !=null && prepayDeclareQuery.size()>0){
                List<String> declareserialnoList = prepayDeclareQuery.stream().map(p -> p.getString("declareserialno")).collect(Collectors.toList());
                // Uses only project account entries whose tax type equals the current-language
                // text for the water fund.
                QFilter accountFilter = new QFilter("orgid", QCP.equals, orgId).and(new QFilter("declareserialno", QCP.in, declareserialnoList))
                        .and(new QFilter("entryentity.taxtype", QCP.equals, ResManager.loadKDString("水利建设基金", "TaxableListQueryServiceHelper_5","taxc-totf")));
                DynamicObjectCollection prepayAccount = QueryServiceHelper.query("tcvat_project_account", "orgid,taxoffice,prepaytype,declareserialno", new QFilter[]{accountFilter});
                if(prepayAccount!=null && prepayAccount.size() > 0) {
                    Set<Object> waterfundtaxoffice = prepayAccount.stream().map(s -> s.get("taxoffice")).collect(Collectors.toSet());
                    taxoffice.addAll(waterfundtaxoffice);
                }
            }
        }
        if(!"count".equals(taxlimit)) {
            taxoffice.add(taxauthorityid);
        }
        return taxoffice;
    }

    /**
     * For the "count" range (start equal to end), the filter matches any account starting on or
     * before the declare date with pay period "count". Otherwise it needs an exact start and end
     * match, except for the four items listed below. The entity name comes from accountMap, so
     * callers pass only items present there.
     */
    private static DynamicObjectCollection queryAccount(Long basetaxid, Long orgId, Date skssqq, Date skssqz, String taxlimit) {
        QFilter q1 = new QFilter("org", QCP.equals, orgId);
        QFilter q2;
        QFilter q3;
        if (skssqq.compareTo(skssqz) == 0) {
            q2 = new QFilter("startdate", QCP.less_than_or_equals, skssqq);
            q3 = new QFilter("payperiod", "=", "count");
        } else{
            q2 = new QFilter("startdate", QCP.equals,  skssqq);
            q3 = new QFilter("enddate", QCP.equals, skssqz);
            //工会经费、工会筹备金、堤围防护费、城镇垃圾处理费 按所属期范围查询
            if (ZspmConstant.ID_GHJH_ZPSM.equals(basetaxid) || ZspmConstant.ID_GHCBJ_ZPSM.equals(basetaxid)
                    || ZspmConstant.ID_DWFHF_ZPSM.equals(basetaxid) || ZspmConstant.ID_CZLJCLF_ZPSM.equals(basetaxid)) {
                // For example, for a range covering three months, monthly accounts inside any of
                // those months match, not only an account that spans the whole range.
                q2 = new QFilter("startdate", QCP.large_than_or_equals, skssqq);
                q3 = new QFilter("enddate", QCP.less_than_or_equals, skssqz);
                q3.and(new QFilter("payperiod", QCP.equals, taxlimit));
            }
        }
        return QueryServiceHelper.query(accountMap.get(basetaxid), "taxoffice", new QFilter[]{q1, q2, q3});
    }
}
