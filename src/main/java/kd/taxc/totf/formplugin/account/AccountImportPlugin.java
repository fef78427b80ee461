/*
 * Validates rows of a batch import of tax and fee ledger records in two passes before the platform
 * saves them. beforeSave resolves each row's organisation by number and drops rows whose
 * organisation fails the tax main check, whose item is set to zero declaration for the target
 * ledger, or whose deduction code's tax category differs from the item's tax type. save then runs
 * validBillData on each remaining row. validBillData checks the dates, the organisation's other
 * tax and fee configuration, the shape of the payment period and overlap with stored ledgers,
 * writing errors to one buffer and the configured period to another. Each row with a non-blank
 * error buffer is logged against its start index and removed before the superclass method runs.
 */
package kd.taxc.totf.formplugin.account;

import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.ZspmConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.license.plugin.common.AbstractLicenseCheckBatchImportPlugin;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.totf.business.sjjt.DraftService;

/**
 * 应税（费）台账引入插件
 */
public class AccountImportPlugin extends BatchImportPlugin {
    /**
     * Keys read from each row's JSON; org, zspm and zszm hold nested objects, and org and zspm are
     * looked up by their number key.
     */
    private static final String NUMBER = "number";
    private static final String ORG = "org";
    private static final String ZSPM_ENTRY = "tpo_zspm";
    private static final String ZSPM = "zspm";
    private static final String ZSZM = "zszm";
    private static final String STARTDATE = "startdate";
    private static final String ENDDATE = "enddate";
    //缴纳期限月数：月
    public static final int TAXLIMIT_MONTH = 1;
    //缴纳期限月数：季
    public static final int TAXLIMIT_SEASON = 3;
    //缴纳期限月数：半年
    public static final int TAXLIMIT_HALF_YEAR = 6;
    //缴纳期限月数：年
    public static final int TAXLIMIT_YEAR = 12;

    /**
     * Runs once for the whole batch. Organisations and zero declaration parameters are loaded in
     * bulk first, then each row is checked on its own.
     */
    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        // Rows without an org object add nothing here; repeated numbers are harmless inside the in
        // filter.
        List<String> orgNumberList = billdatas.stream()
                .filter(
                        d -> d.getData()
                                .getJSONObject(ORG) != null)
                .map(
                        d -> d
                                .getData()
                                .getJSONObject("org")
                                .getString("number"))
                .collect(
                        Collectors.toList());
        QFilter qFilter = new QFilter(NUMBER, "in", orgNumberList);
        // One query serves all rows, and orgIdList follows the query result rather than the rows.
        // A number that matches no organisation simply has no entry in orgMap.
        DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org", "id,number,name", new QFilter[]{qFilter});
        List<Long> orgIdList = orgs
                .stream()
                .map(
                        d -> d.getLong("id"))
                .collect(
                        Collectors.toList());
        //核定零申报参数：工会经费
        Map<Long, Object> zerodeclareGhjfMap = SystemParamUtil.getAppParameterBatch("totf", "zerodeclare_ghjf", orgIdList);
        //核定零申报参数：工会筹备金
        Map<Long, Object> zerodeclareGhcbjMap = SystemParamUtil.getAppParameterBatch("totf", "zerodeclare_ghcbj", orgIdList);
        //核定零申报参数：城镇垃圾处理费
        Map<Long, Object> zerodeclareCzljclMap = SystemParamUtil.getAppParameterBatch("totf", "zerodeclare_czljcl", orgIdList);
        // The merge function keeps the first record, so a repeated number in the result does not
        // make toMap throw.
        Map<String, DynamicObject> orgMap = orgs.stream().collect(Collectors.toMap(d -> d.getString(NUMBER), d -> d, (oldVal, newVal) -> oldVal));
        // An explicit iterator lets failing rows be removed while looping; removed rows never
        // reach super.beforeSave or save.
        Iterator<ImportBillData> iterator = billdatas.iterator();
        while (iterator.hasNext()) {
            ImportBillData importBillData = iterator.next();
            int index = importBillData.getStartIndex();
            JSONObject data = importBillData.getData();
            JSONObject orgJsonObject = data.getJSONObject(ORG);
            JSONObject zspmJsonObject = data.getJSONObject(ZSPM);
            //数据校验
            if (orgJsonObject == null || zspmJsonObject == null) {
                // Rows missing org or zspm are neither logged nor removed here; they stay in the
                // list for the later steps.
                continue;
            }
            String number = orgJsonObject.getString(NUMBER);
            DynamicObject org = orgMap.get(number);
            if (Objects.isNull(org)) {
                continue;
            }
            //税务组织未审核或不可用时，无法引入数据
            TaxResult<?> isMainByOrgId = TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong("id"));
            // A failed result logs the row and removes it, so none of the later checks run for it.
            if (!isMainByOrgId.isSuccess()) {
                logger.fail()
                        .log(
                                index,
                                String.format(ResManager.loadKDString("税务组织未审核或不可用，无法引入数据：编码%s", "AccountImportPlugin_0", "taxc-totf", new Object[0]), org.get("number")));
                iterator.remove();
                continue;
            }
            // The target entity name chooses which zero declaration map, if any, applies to the
            // row.
            String entity = importBillData.getEntityMapping().getEntityType().getName();
            if ("totf_otherincome_account".equals(entity)) {
                // For this ledger only items 0086 and 0087 are checked against a parameter map;
                // any other item number passes on without a zero declaration check.
                if ("0086".equals(zspmJsonObject.getString(NUMBER))) {
                    // A missing map entry gives null, which counts as not zero declared, so only
                    // an explicit true rejects the row.
                    Boolean zeroDeclare = (Boolean) zerodeclareGhjfMap.get(org.getLong("id"));
                    if (zeroDeclare != null && zeroDeclare) {
                        logger.fail()
                                .log(
                                        index,
                                        String.format(ResManager.loadKDString("【%s】的【工会经费】为核定零申报，不能引入台账", "AccountImportPlugin_4", "taxc-totf", new Object[0]),
                                                org.getString("name")));
                        iterator.remove();
                        continue;
                    }
                } else if ("0087".equals(zspmJsonObject.getString(NUMBER))) {
                    Boolean zeroDeclare = (Boolean) zerodeclareGhcbjMap.get(org.getLong("id"));
                    if (zeroDeclare != null && zeroDeclare) {
                        logger.fail()
                                .log(
                                        index,
                                        String.format(ResManager.loadKDString("【%s】的【工会筹备金】为核定零申报，不能引入台账", "AccountImportPlugin_5", "taxc-totf", new Object[0]),
                                                org.getString("name")));
                        iterator.remove();
                        continue;
                    }
                }
            } else if ("totf_jsxzsyxsf_account".equals(entity)) {
                // For this ledger every row is checked against the one parameter, whatever its
                // item number.
                Boolean zeroDeclare = (Boolean) zerodeclareCzljclMap.get(org.getLong("id"));
                if (zeroDeclare != null && zeroDeclare) {
                    logger.fail()
                            .log(
                                    index,
                                    String.format(ResManager.loadKDString("【%s】的【城镇垃圾处理费】为核定零申报，不能引入台账", "AccountImportPlugin_6", "taxc-totf", new Object[0]),
                                            org.getString("name")));
                    iterator.remove();
                    continue;
                }
            }
            //=================================校验减免性质代码====================================//
            JSONObject taxdeduction = data.getJSONObject("taxdeduction");
            // The deduction check runs only when the row carries a taxdeduction object, and each
            // such row costs two single-record queries.
            if (Objects.nonNull(taxdeduction)) {

                String zspmNumber = zspmJsonObject.getString("number");
                DynamicObject zspm = QueryServiceHelper.queryOne("tpo_zspm", "taxtype.number",
                        new QFilter[]{new QFilter("number", "=", zspmNumber)});
                String taxdeductionNumber = taxdeduction.getString("number");
                DynamicObject taxDeductionObj = QueryServiceHelper.queryOne("tpo_taxdeduction", "taxcategory.number",
                        new QFilter[]{new QFilter("number", "=", taxdeductionNumber)});
                //减免性质的税种要与征收品目的税种一致
                if (taxDeductionObj == null || zspm == null
                        || !taxDeductionObj.getString("taxcategory.number").equals(zspm.getString("taxtype.number"))) {
                    // Reached when either lookup found no record or the deduction's tax category
                    // number differs from the item's tax type number.
                    logger.fail()
                            .log(index,
                                    String.format(ResManager.loadKDString("减免性质代码不符合要求", "AccountImportPlugin_7", "taxc-totf", new Object[0]) , org.getString("name")));
                    iterator.remove();
                    continue;
                }
            }
            //=================================end====================================//
        }
        // The parent step receives only the rows that survived the checks above.
        super.beforeSave(billdatas, logger);
    }


    /**
     * Second pass, run on the rows beforeSave kept.
     */
    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {

        Iterator<ImportBillData> it = rowdatas.iterator();
        while (it.hasNext()) {
            // Fresh buffers for each row keep one row's errors and period from leaking into the
            // next.
            StringBuilder message = new StringBuilder();
            StringBuilder taxlimit = new StringBuilder();
            ImportBillData data = it.next();
            // validBillData fills message with errors and taxlimit with the configured period; the
            // buffers are its only output.
            validBillData(data, message, taxlimit);
            if (StringUtils.isNotBlank(message.toString())) {
                // Any non-blank message fails the row; rows that validBillData left early without
                // a message pass on unchanged.
                logger.log(data.getStartIndex(), message.toString()).fail();
                it.remove();
            }
            // taxlimit stays empty unless checkData got past the item, date range and period shape
            // checks, so such rows get an empty payperiod.
            data.getData().put("payperiod", taxlimit.toString());
        }
        return super.save(rowdatas, logger);
    }

    /**
     * Returns early without a message when the item, organisation, tax main record, dates or tax
     * office are missing or do not resolve; such rows go on to save unchanged.
     */
    private void validBillData(ImportBillData data, StringBuilder message, StringBuilder taxlimit) {
        // Later checks need dates, item and organisation, so each early return skips all checks
        // after it.
        JSONObject importData = data.getData();

        String entityName = data.getEntityMapping().getEntityType().getName();
        JSONObject zspmJsonObject = importData.getJSONObject(ZSPM);
        if (Objects.isNull(zspmJsonObject)) {
            return;
        }
        JSONObject orgJsonObject = importData.getJSONObject(ORG);
        if (Objects.isNull(orgJsonObject)) {
            return;
        }
        //校验日期，所属期起不通过时不再校验所属期止
        boolean startDateIsAccept = checkDate(importData.getString(STARTDATE), ResManager.loadKDString("税（费）款所属期起", "AccountImportPlugin_2", "taxc-totf", new Object[0]), message);
        // The end date is checked only when the start date was accepted, which keeps a second date
        // error from being added after the first.
        boolean endDateIsAccept = startDateIsAccept && checkDate(importData.getString(ENDDATE), ResManager.loadKDString("税（费）款所属期止", "AccountImportPlugin_3", "taxc-totf", new Object[0]), message);
        // checkDate returns false with no message for a blank date, so a row with a blank date
        // returns here silently.
        if (!startDateIsAccept || !endDateIsAccept) {
            return;
        }
        String zspmNumber = zspmJsonObject.getString(NUMBER);
        String orgNumber = orgJsonObject.getString(NUMBER);
        // The organisation number is resolved to a tax organisation id, whose other tax and fee
        // records hold the configured items below.
        Long orgId = TaxcOrgDataServiceHelper.queryTaxcOrgIdByOrgNum(orgNumber).getData();
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainQtsfByOrgId(Collections.singletonList(orgId));
        if (!result.isSuccess() || EmptyCheckUtils.isEmpty(result.getData())) {
            return;
        }
        DynamicObject zspmObject = QueryServiceHelper.queryOne(ZSPM_ENTRY, "id",
                new QFilter[]{new QFilter(NUMBER, "=", zspmNumber)});
        if (Objects.isNull(zspmObject)) {
            return;
        }
        //校验组织
        AbstractLicenseCheckBatchImportPlugin.checkOrg(orgNumber, message, "totf");
        // Date values are read from the same keys that were checked as text above; the range and
        // overlap checks use these values.
        Date startdate = importData.getDate(STARTDATE);
        Date enddate = importData.getDate(ENDDATE);
        if (Objects.isNull(startdate) || Objects.isNull(enddate)) {
            return;
        }
        JSONObject zszmJsonObject = importData.getJSONObject(ZSZM);
        // Stays empty when no sub-item is given; checkData and the overlap lookup then receive an
        // empty list.
        List<Long> zszmIds = new ArrayList<>();
        if (!Objects.isNull(zszmJsonObject)) {
            //按项目名称查询征收子目
            String zszmProjectname = zszmJsonObject.getString("projectname");
            // Sub-items are matched by project name, so several ids may be found, and all of them
            // are kept.
            DynamicObjectCollection zszmObjs = QueryServiceHelper.query("tpo_tysbsf_bizdef_entry", "id",
                    new QFilter[]{new QFilter("projectname", "=", zszmProjectname)});
            zszmObjs.forEach(s -> {
                zszmIds.add(s.getLong("id"));
            });
        }
        // Only the first record returned for the organisation is checked against.
        DynamicObject orgObject = result.getData().get(0);
        // checkData only appends to message, so the overlap check below still runs and can add a
        // second error.
        checkData(message, orgObject, zspmObject, startdate, enddate, taxlimit, entityName, zszmIds);
        //“税务组织”“征收品目”“税务机关”组合值均相同时，税（费）款所属期起止不能有交集
        JSONObject taxofficeJsonObject = importData.getJSONObject("taxoffice");
        // Without a tax office object the overlap check is skipped entirely.
        if (Objects.isNull(taxofficeJsonObject)) {
            return;
        }
        String taxofficeNumber = taxofficeJsonObject.getString(NUMBER);
        //判断是否有交集
        DynamicObjectCollection intersections = DraftService.hasIntersection(entityName, orgNumber, startdate, enddate, taxofficeNumber, zspmNumber, zszmIds);
        // Any stored ledger returned for the same organisation, item, tax office and sub-items
        // over intersecting dates fails the row.
        if (!CollectionUtils.isEmpty(intersections)) {
            String msg = ResManager.loadKDString("“税务组织” “征收品目” %s “税务机关” 的组合值相同时，税（费）款所属期起止的日期不能有交集，请修改。", "AccountImportPlugin_21", "taxc-totf", new Object[0]);
            // The placeholder takes the sub-item label only for this ledger; every other ledger
            // fills it with an empty string.
            if ("totf_jsxzsyxsf_account".equals(entityName)) {
                message.append(String.format(msg, ResManager.loadKDString("“征收子目”", "AccountImportPlugin_22", "taxc-totf", new Object[0])));
            } else {
                message.append(String.format(msg, ""));
            }
        }
    }

    /**
     * Narrows the organisation's other tax and fee entries step by step, first to the imported
     * item, then to entries whose effective range covers the imported range. It appends at most
     * one error for each failed step and stops at the first failing gate.
     */
    private void checkData(StringBuilder message, DynamicObject orgObject, DynamicObject zspmObject, Date startdate, Date enddate, StringBuilder taxlimit, String entityName, List<Long> zszmIds) {
        String zspmId = zspmObject.getString("id");
        // isMatchZspm returns true once it has appended an error, which ends the check here.
        if (isMatchZspm(entityName, zspmId, message)) return;
        //税务组织中征收品目
        DynamicObjectCollection qtsfentity = orgObject.getDynamicObjectCollection("qtsfentity");
        // Entries are matched by comparing the string form of collectrate.id with the item id.
        List<DynamicObject> zspmCollect = qtsfentity.stream().filter(s -> zspmId.equals(s.getString("collectrate.id"))).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(zspmCollect)) {
            message.append(ResManager.loadKDString("符合条件的征收品目不存在。", "AccountImportPlugin_8", "taxc-totf", new Object[0]));
            return;
        }
        // An entry matches only if it starts on or before startdate and either has no end or ends
        // on or after enddate. An entry with no end that starts on the first of a year therefore
        // covers any range starting later.
        List<DynamicObject> dateCollect = qtsfentity.stream().filter(s -> zspmId.equals(s.getString("collectrate.id")))
                .filter(s -> startdate.compareTo(s.getDate("effectivestart")) >= 0)
                .filter(s -> s.getDate("effectiveend") == null || enddate.compareTo(s.getDate("effectiveend")) <= 0)
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(dateCollect)) {
            message.append(ResManager.loadKDString("此税（费）款所属期不符合要求。", "AccountImportPlugin_9", "taxc-totf", new Object[0]));
            return;
        }
        //校验缴纳期限
        if (taxLimitCheck(entityName, message, startdate, enddate, taxlimit)) return;
        //校验对应的征收品目的税款所属期是否和导入的台账一致
        //季 半年 年  无法判断是按季，半年还是年申报   只要判断是否符合申报类型即可
        String taxperiod = dateCollect.get(0).getString("taxperiod");
        // The period of the first matching entry becomes the row's payperiod; this line is the
        // only place taxlimit is written.
        taxlimit.append(taxperiod);
        // A count period must match the count rule exactly. Any other period also accepts a
        // one-month range, so a season item imported for a single whole month passes.
        boolean check = "count".equals(taxperiod) ? DateUtils.validDateRange(taxperiod, startdate, enddate) : DateUtils.validDateRange(taxperiod, startdate, enddate) || DateUtils.validDateRange("month", startdate, enddate);
        if (!check) {
            message.append(ResManager.loadKDString("征收品目的费款所属期不符合缴纳期限的要求。", "AccountImportPlugin_10", "taxc-totf", new Object[0]));
            // Adds a label naming the configured period after the generic error; an unrecognised
            // value adds nothing more.
            switch (dateCollect.get(0).getString("taxperiod")) {
                case "year":
                    message.append(ResManager.loadKDString("该征收品目缴纳期限为【年】", "AccountImportPlugin_16", "taxc-totf", new Object[0]));
                    break;
                case "halfyear":
                    message.append(ResManager.loadKDString("该征收品目缴纳期限为【半年】", "AccountImportPlugin_17", "taxc-totf", new Object[0]));
                    break;
                case "season":
                    message.append(ResManager.loadKDString("该征收品目缴纳期限为【季】", "AccountImportPlugin_18", "taxc-totf", new Object[0]));
                    break;
                case "month":
                    message.append(ResManager.loadKDString("该征收品目缴纳期限为【月】", "AccountImportPlugin_19", "taxc-totf", new Object[0]));
                    break;
                case "count":
                    message.append(ResManager.loadKDString("该征收品目缴纳期限为【次】", "AccountImportPlugin_20", "taxc-totf", new Object[0]));
                    break;
                default:
                    break;
            }
        }
        //征收子目须存在于税务组织的其他税费配置中
        if ("totf_jsxzsyxsf_account".equals(entityName) && zszmIds.size() > 0) {
            // Only entries that already passed the item and date filters are searched, comparing
            // collectitem.id with the ids from the name lookup.
            Optional<DynamicObject> zszmCollect = dateCollect.stream().filter(s -> zszmIds.contains(s.getLong("collectitem.id"))).findFirst();
            if (!zszmCollect.isPresent()) {
                message.append(ResManager.loadKDString("征收子目不存在于其他税费卡片。", "AccountImportPlugin_11", "taxc-totf", new Object[0]));
            }
        }
    }

    /**
     * Returns true after appending an error, otherwise false. A range counts as by time when the
     * entity is the embankment ledger or the start and end differ; a non-embankment row with equal
     * start and end counts as by time of occurrence with no further checks.
     */
    private boolean taxLimitCheck(String entityName, StringBuilder message, Date startdate, Date enddate, StringBuilder taxlimit) {
        String periodType = "";
        //按期申报税款所属期起都是每月第一天  按期申报税款所属期止都是每月最后一天  自然月
        if ("totf_embankment_account".equals(entityName) || startdate.compareTo(enddate) != 0) {
            int dayOfDate = DateUtils.getDayOfDate(startdate);
            // A by-period range must begin on day 1 of a month.
            if (dayOfDate != 1) {
                message.append(ResManager.loadKDString("如按期申报税（费）款所属期起必须为月初第一天，如按次申报费款所属期起等于费款所属期止。", "AccountImportPlugin_12", "taxc-totf", new Object[0]));
                return true;
            }
            // The end date's day must equal the last day of its own month; ending on the 30th of a
            // 31-day month fails here.
            int lastDayOfMonth = DateUtils.getDayOfDate(DateUtils.getLastDateOfMonth(enddate));
            int dayOfEndDate = DateUtils.getDayOfDate(enddate);
            if (lastDayOfMonth != dayOfEndDate) {
                message.append(ResManager.loadKDString("如按期申报税（费）款所属期止必须为月末最后一天，如按次申报费款所属期起等于费款所属期止。", "AccountImportPlugin_13", "taxc-totf", new Object[0]));
                return true;
            }
            // Only differences of 1, 3, 6 or 12 map to a period kind; any other difference leaves
            // periodType blank and fails below. Only whether a kind was found matters, since the
            // kind itself is not returned.
            int monthDiff = DateUtils.getMonthDiff(startdate, enddate);
            switch (monthDiff) {
                case TAXLIMIT_MONTH:
                    periodType = "month";
                    break;
                case TAXLIMIT_SEASON:
                    periodType = "season";
                    break;
                case TAXLIMIT_HALF_YEAR:
                    periodType = "halfyear";
                    break;
                case TAXLIMIT_YEAR:
                    periodType = "year";
                    break;
                default:
                    break;
            }
        } else {
            // Equal start and end outside the embankment ledger is taken as a per-occurrence
            // period.
            periodType = "count";
        }
        // A blank kind means the month difference matched none of the allowed counts.
        if (StringUtils.isBlank(periodType)) {
            message.append(ResManager.loadKDString("税（费）款所属期起止范围必须是整月、整季、半年、整年、按次(费款所属期起等于费款所属期止)。", "AccountImportPlugin_14", "taxc-totf", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * Returns true and appends an error when the item id is not one allowed for the ledger;
     * entities not listed here accept any item. The allowed constants are compared in their string
     * form.
     */
    private boolean isMatchZspm(String entityName, String id, StringBuilder message) {
        if ("totf_otherincome_account".equals(entityName)) {
            if (!String.valueOf(ZspmConstant.ID_GHJH_ZPSM).equals(id) && !String.valueOf(ZspmConstant.ID_GHCBJ_ZPSM).equals(id)) {
                message.append(ResManager.loadKDString("符合条件的征收品目不存在。", "AccountImportPlugin_8", "taxc-totf", new Object[0]));
                return true;
            }
        } else if ("totf_jsxzsyxsf_account".equals(entityName)) {
            if (!String.valueOf(ZspmConstant.ID_CZLJCLF_ZPSM).equals(id)) {
                message.append(ResManager.loadKDString("符合条件的征收品目不存在。", "AccountImportPlugin_8", "taxc-totf", new Object[0]));
                return true;
            }
        } else if ("totf_embankment_account".equals(entityName)) {
            if (!String.valueOf(ZspmConstant.ID_DWFHF_ZPSM).equals(id)) {
                message.append(ResManager.loadKDString("此征收品目不是堤围防护费。", "AccountImportPlugin_15", "taxc-totf", new Object[0]));
                return true;
            }
        }
        return false;
    }


    /**
     * 1. 校验日期格式。
     * 2. 校验日期是否为有效日期。
     * 3. 校验非闰年的2月29日。
     *
     * @param dateStr   日期字符串
     * @param fieldName 字段名称
     * @param message   日期格式错误信息
     * @return 日期非空且可解析时返回true
     */
    private boolean checkDate(String dateStr, String fieldName, StringBuilder message) {
        // A blank value is rejected without a message; validBillData then returns before any other
        // checks.
        if (StringUtils.isBlank(dateStr)) {
            return false;
        }
        // This pattern is used only by the leap-year check; the first parse goes through
        // DateUtils.
        String format = "yyyy-MM-dd";
        //校验日期是否合法，如：2024-13-05 ,  则为非法的日期
        try {
            // Only a thrown exception matters here; the parsed value is discarded.
            DateUtils.stringToDate(dateStr);
        } catch (Exception e) {
            message.append(String.format(ResManager.loadKDString("%s:日期格式错误,正确格式为: YYYY-MM-DD", "AccountImportPlugin_1", "taxc-totf", new Object[0]), fieldName));
            return false;
        }
        //校验日期是否闰年，如：2023-02-29 ,  则为非闰年，该日期无效
        checkLeapYear(dateStr, format, fieldName, message);
        return true;
    }

    /**
     * With the formatter's default smart resolving, February 29 in a non-leap year is adjusted
     * instead of rejected, so the suffix test is needed to catch it.
     */
    private static void checkLeapYear(String dateStr, String format, String fieldName, StringBuilder message) {
        try {
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern(format);
            LocalDate date = LocalDate.parse(dateStr, formatter);
            // Both tests are needed: a valid leap day passes the year test, and other non-leap
            // dates fail the suffix test.
            if (!date.isLeapYear() && dateStr.endsWith("-02-29")) {
                message.append(String.format(ResManager.loadKDString("%s:日期格式错误,正确格式为: YYYY-MM-DD", "AccountImportPlugin_1", "taxc-totf", new Object[0]), fieldName));
            }
        } catch (Exception e) {
            // Text that does not fit the pattern, such as a one-digit month, throws here and gets
            // the same format error.
            message.append(String.format(ResManager.loadKDString("%s:日期格式错误,正确格式为: YYYY-MM-DD", "AccountImportPlugin_1", "taxc-totf", new Object[0]), fieldName));
        }
    }
}
