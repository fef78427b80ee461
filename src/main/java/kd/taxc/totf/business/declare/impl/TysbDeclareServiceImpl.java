/*
 * Builds a DeclareRequestModel for the two totf general declaration templates from a list of item
 * settings. builderRequestModel first calls setRequestModel, then uses the resulting period to
 * look up the template and adds org, template, tax office and declare date. setRequestModel
 * derives each item's period from the declare date and drops items that fail the duplicate,
 * water-fund or taxcatetory checks. It sends each remaining item to QtsrMessage or FssQtsrMessage
 * according to the template type. Those methods read zero-declaration parameters and ledger
 * queries, then append one map per detail row to a shared list, filled from single ledger records,
 * from period totals, or as blank rows through setDataBlank. The list must end up non-empty; it
 * then fixes the period bounds and is stored as JSON.
 */
package kd.taxc.totf.business.declare.impl;

import com.alibaba.fastjson.JSONObject;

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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.taxc.bdtaxr.business.service.taxdeclare.DeclareTemplateService;
import kd.taxc.bdtaxr.business.serviceImpl.taxdeclare.DeclareTemplateServiceImpl;
import kd.taxc.bdtaxr.common.constant.ZspmConstant;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.enums.ZspmEnum;
import kd.taxc.bdtaxr.common.helper.SourceOperateHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.totf.business.account.OtherIncomeServiceHelper;
import kd.taxc.totf.business.account.WaterFundServiceHelper;
import kd.taxc.totf.business.declare.IDeclareService;
import kd.taxc.totf.business.declare.tysb.TysbServiceHelper;
import kd.taxc.totf.common.utils.WhsyjsfUtils;
import kd.taxc.totf.formplugin.declare.TotfTyDeclare;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class TysbDeclareServiceImpl implements IDeclareService {
    /**
     * One service instance is shared by every call of this class; builderRequestModel uses it only
     * to resolve the template id for an org, a template type and a period.
     */
    private static DeclareTemplateService declareTemplateService = new DeclareTemplateServiceImpl();

    /**
     * Field list passed to TotfTyDeclare.setCommonMessage for qtsf_tysbb rows; the list on the
     * next line, used for the other template, adds remark.
     */
    private static final String QTSRLIST = "jbrysfzjlx,jbrphone,operatorno,operator";
    private static final String FSSQTSRLIST = "jbrysfzjlx,jbrphone,operatorno,operator,remark";
    private static final String SPLIT = "_";

    /**
     * setRequestModel fills id, bill number, period and detail rows first, and this method then
     * uses the skssqq/skssqz range to pick the template. taxoffice must be non-null and orgId must
     * parse as a long. Throws KDBizException when no detail row qualifies or when no template
     * matches.
     */
    @Override
    public DeclareRequestModel builderRequestModel(List<DynamicObject> qtsfEntitys, String orgId, String templateType,
                                                   Date declareDate, Object taxoffice, String taxcatetory) {
        //包装请求模型
        DeclareRequestModel requestModel = setRequestModel(qtsfEntitys, templateType, declareDate, orgId, Long.valueOf(taxoffice.toString()), taxcatetory);
        // The range is always present here: setRequestModel throws unless at least one row was
        // added, and an item can only add a row after skssqq and skssqz have been assigned.
        Date startDate = DateUtils.stringToDate(requestModel.getSkssqq());
        Date endDate = DateUtils.stringToDate(requestModel.getSkssqz());
        //增加地区信息
        Map<String, Object> map = new HashMap<>();
        // The tax office is stored twice: unconverted in the extend params under taxauthority, and
        // as a string in the business values.
        map.put("taxauthority", taxoffice);
        requestModel.addBusinessValue("taxoffice", taxoffice.toString());
        // 获取申报模板
        Long templateId = declareTemplateService.getTemplateId(templateType, orgId, startDate, endDate);
        // A null id means no template is configured for this org, type and period, and the
        // declaration stops here.
        if (templateId == null) {
            throw new KDBizException(ResManager.loadKDString("未查询到对应的通用申报模板", "TysbDeclareServiceImpl_0", "taxc-totf", new Object[0]));
        }
        requestModel.setOrgId(Long.valueOf(orgId));
        requestModel.setTemplateId(templateId);
        requestModel.setTemplateType(templateType);
        requestModel.setRefresh(Boolean.TRUE);
        requestModel.addBusinessValue("declaredate", DateUtils.format(declareDate));
        requestModel.setExtendParams(map);
        return requestModel;
    }


    private DeclareRequestModel setRequestModel(List<DynamicObject> qtsfEntitys, String templateType,
                                                Date declareDate, String orgId, Long taxoffice, String taxcatetory) {
        DeclareRequestModel requestModel = new DeclareRequestModel();
        Long sbbid;
        String sbbbillno;
        // The id and bill number come from totf_tysb_declare_main for qtsf_tysbb and from
        // totf_sjfzsf_dtb for any other template type.
        if ("qtsf_tysbb".equals(templateType)) {
            sbbid = DeclareServiceHelper.generateSBBId("totf_tysb_declare_main");
            sbbbillno = DeclareServiceHelper.generateSBBNo("totf_tysb_declare_main");
        } else {
            sbbid = DeclareServiceHelper.generateSBBId("totf_sjfzsf_dtb");
            sbbbillno = DeclareServiceHelper.generateSBBNo("totf_sjfzsf_dtb");
        }
        requestModel.setId(sbbid);
        requestModel.setBillNo(sbbbillno);
        List<Map<String, Object>> maps = new ArrayList<>(16);
        // hasLicense is true exactly when the check's data equals Boolean.FALSE; any other data,
        // null included, gives false. The queryGhjfAccount, existWaterAccount, queryLjclfAccount
        // and queryWaterSoilAccount calls run only when it is true.
        Boolean hasLicense = Boolean.FALSE.equals(TaxcLicenseCheckDataServiceHelper.check(Long.parseLong(orgId), "totf").getData());
        for (DynamicObject qtsfEntity : qtsfEntitys) {
            String taxperiod = qtsfEntity.getString("taxperiod");
            // An empty map means the declare date yields no period for this taxperiod, so the item
            // contributes nothing.
            Map<String, Date> map = WhsyjsfUtils.getStartAndEndDate(declareDate, taxperiod);
            if (map.isEmpty()) {
                continue;
            }
            Date startdate = map.get("startdate");
            Date enddate = map.get("enddate");
            //1.判断是否存在相同所属期+税种的数据，如果存在，则不允许生成
            if (!"count".equals(taxperiod)) {
                String zspm = qtsfEntity.getString("collectrate.name");
                boolean zspmExists = TysbServiceHelper.zspmExists(Long.parseLong(orgId),
                        taxoffice, startdate, enddate, zspm);
                // A match means a declaration already exists for this org, tax office, period and
                // zspm name, so the item is skipped rather than declared twice.
                if (zspmExists) {
                    continue;
                }
                //2.水利基金：本模板上期不存在而另一模板上期存在时，不生成本期
                if (zspm.equals(ZspmEnum.DFSLJSJJ.getName())) {
                    boolean prePeriodExists = TysbServiceHelper.queryPrePeriodExists(templateType,
                            Long.parseLong(orgId), taxoffice, startdate, enddate, zspm);
                    // qtsf_tysbb is checked against qtsf_fsstysbb, and every other value against
                    // qtsf_tysbb. The item is dropped only when the previous period exists under
                    // the other template but not under this one; if neither or both have it, the
                    // item goes ahead.
                    String otherTemplateType = "qtsf_tysbb".equals(templateType) ? "qtsf_fsstysbb" : "qtsf_tysbb";
                    boolean otherPrePeriodExists = TysbServiceHelper.queryPrePeriodExists(otherTemplateType,
                            Long.parseLong(orgId), taxoffice, startdate, enddate, zspm);
                    if (!prePeriodExists && otherPrePeriodExists) {
                        continue;
                    }
                }
            }
            //取最早的所属期起来设置模板上方的所属期
            if (requestModel.getSkssqq() == null ||
                    startdate.compareTo(DateUtils.stringToDate(requestModel.getSkssqq())) < 0) {
                // The item with the earliest start sets both bounds, so skssqz is that item's end
                // and not the latest end. For example, an item starting in month 1 wins over one
                // starting in month 3. This runs before the taxcatetory filter, so an item skipped
                // just below can still set the bounds until they are recomputed after the loop.
                requestModel.setSkssqq(DateUtils.format(startdate));
                requestModel.setSkssqz(DateUtils.format(enddate));
            }
            String zspmId = qtsfEntity.getString("collectrate.id");
            // taxcatetory is a comma-separated filter, and null means no filter. An item is kept
            // only when the string form of its ZspmEnum category equals one entry exactly. For
            // example, "1,3" keeps a category 3 item and drops category 2. Entries are not
            // trimmed, so "1, 3" does not match 3.
            if (taxcatetory != null) {
                List<String> taxcatetorys = Arrays.stream(taxcatetory.split(",")).collect(Collectors.toList());
                if (!taxcatetorys.contains(String.valueOf(ZspmEnum.getTaxcatetoryByZspmId(zspmId)))) {
                    continue;
                }
            }
            // qtsf_tysbb items are built by QtsrMessage; every other template type goes to
            // FssQtsrMessage.
            if ("qtsf_tysbb".equals(templateType)) {
                QtsrMessage(qtsfEntity, requestModel, zspmId, orgId, maps, startdate, enddate, taxoffice, hasLicense);
            } else {
                FssQtsrMessage(qtsfEntity, requestModel, zspmId, orgId, maps, startdate, enddate, taxoffice, hasLicense);
            }
        }
        // Every item can be skipped or produce no row, for example without a license and without
        // zero declaration, so an empty list is an error here.
        if (maps.size() <= 0) {
            throw new KDBizException(ResManager.loadKDString("通用申报没有符合的征收品目", "TysbDeclareServiceImpl_1", "taxc-totf", new Object[0]));
        }
        //按已填充的明细重新确定所属期起止
        Map<String, Date> skssqMap = TysbServiceHelper.getSkssqMap(maps);
        if (skssqMap.get("skssqq") != null && skssqMap.get("skssqz") != null) {
            requestModel.setSkssqq(DateUtils.format(skssqMap.get("skssqq")));
            requestModel.setSkssqz(DateUtils.format(skssqMap.get("skssqz")));
        }
        // All detail rows travel as one JSON array of maps in the zspm business value.
        String jsonString = JSONObject.toJSONString(maps);
        requestModel.addBusinessValue("zspm", jsonString);
        return requestModel;
    }


    /**
     * Adds rows for the qtsf_tysbb template. setCommonMessage is first called with false and no
     * source record, before any row data is known. Only two groups of zspm ids produce rows here;
     * any other id adds nothing.
     */
    private static void QtsrMessage(DynamicObject qtsfEntity, DeclareRequestModel requestModel, String zspmId, String orgid,
                                    List<Map<String, Object>> maps, Date start, Date end, Long taxoffice, Boolean hasLicense) {
        // 其他收入通用申报，固定值填充方式，填充其他收入通用申报的第二页信息
        TotfTyDeclare.setCommonMessage(requestModel, QTSRLIST, false, null);

        //获取组织是否零申报的控制参数
        boolean zerodeclareGhjf = SystemParamUtil.getZeroDeclareParameter("totf", "zerodeclare_ghjf", Long.parseLong(orgid));
        // If either the ghcbj or the ghjf switch is on, both ids of the next block produce a blank
        // row instead of ledger data.
        boolean zerodeclareGhcbj = SystemParamUtil.getZeroDeclareParameter("totf", "zerodeclare_ghcbj", Long.parseLong(orgid));
        boolean zerodeclare = SystemParamUtil.getZeroDeclareParameter("totf", "zerodeclare", Long.parseLong(orgid));

        //港航类征收品目：按台账明细或期间合计填充
        if (String.valueOf(ZspmConstant.ID_GHCBJ_ZPSM).equals(zspmId)
                || String.valueOf(ZspmConstant.ID_GHJH_ZPSM).equals(zspmId)) {
            //判断是否零申报
            if (zerodeclareGhcbj || zerodeclareGhjf) {
                setDataBlank(orgid, taxoffice, qtsfEntity, maps, start, end, null);
            } else {
                if (hasLicense) {
                    String limit = qtsfEntity.getString("taxperiod");
                    // The taxperiod is passed to the ledger query as its limit. It also decides
                    // below whether each ledger record becomes its own row or all records are
                    // summed into one row.
                    DynamicObjectCollection accountList = OtherIncomeServiceHelper.queryGhjfAccount(orgid, start, end, zspmId, taxoffice, requestModel.getId(), limit);
                    if (CollectionUtils.isNotEmpty(accountList)) {
                        // 按次申报时逐条填充，否则按期间合计
                        if ("count".equals(limit)) {
                            for (DynamicObject result : accountList) {
                                setQtsrMessage(qtsfEntity, result, requestModel, start, end, maps);
                            }
                        } else {
                            setQtsrMessageBySum(qtsfEntity, accountList, requestModel, start, end, maps);
                        }
                    }

                    //保存数据来源
                    SourceOperateHelper.saveMappingData("totf_otherincome_account", requestModel.getId(), accountList);
                }
            }
        }
        //水利基金类品目核算
        if (String.valueOf(ZspmConstant.ID_DFSLJSJJ_ZPSM).equals(zspmId) ||
                String.valueOf(ZspmConstant.ID_DWFHF_ZPSM).equals(zspmId)) {
            //判断是否零申报
            if (zerodeclare) {
                // Zero declaration passes a null zszm, so setDataBlank takes its branch without a
                // project name and may add zspmId after a water-fund ledger lookup.
                setDataBlank(orgid, taxoffice, qtsfEntity, maps, start, end, null);
            } else {
                if (hasLicense) {
                    //存在对应台账时增加空表数据
                    boolean existWaterAccount = OtherIncomeServiceHelper.existWaterAccount(orgid, taxoffice, start, end, zspmId, requestModel.getId());
                    // The ledger only decides whether the row exists; the row itself is blank and
                    // takes no amounts from it.
                    if (existWaterAccount) {
                        setDataBlank(orgid, taxoffice, qtsfEntity, maps, start, end, null);
                    }
                }
            }
        }

    }

    /**
     * Builds one row from a single ledger record and returns how many rows it added, which is
     * always 1. The record's start and end dates overwrite the period dates that initResultMap
     * wrote under the same keys. xgmjmxz changes from its empty placeholder to the record's long
     * value. With a null record the row keeps only the base fields.
     */
    public static int setQtsrMessage(DynamicObject object, DynamicObject result,
                                     DeclareRequestModel requestModel, Date start, Date end, List<Map<String, Object>> maps) {
        int size = maps.size();
        //固定值的填充方式，条件是模板字段与账表取值字段的关系
        HashMap<String, Object> resultMap = initResultMap(object, start, end);
        if (null != result) {
            resultMap.put("zspmId", object.getString("collectrate.id"));
            resultMap.put(String.format("%1$s#%2$s",
                    "totf_sjfzsf_dtb", "startdate"), DateUtils.format(result.getDate("startdate")));
            resultMap.put(String.format("%1$s#%2$s",
                    "totf_sjfzsf_dtb", "enddate"), DateUtils.format(result.getDate("enddate")));
            resultMap.put("totf_sjfzsf_dtb#ysx", result.getBigDecimal("taxableitem"));
            resultMap.put("totf_sjfzsf_dtb#jcx", result.getBigDecimal("deductitem"));
            resultMap.put("totf_sjfzsf_dtb#yssdl", result.getBigDecimal("taxrate"));
            resultMap.put("totf_sjfzsf_dtb#sskcs", result.getBigDecimal("quickdeduction"));
            resultMap.put("totf_sjfzsf_dtb#jmse", result.getBigDecimal("deductionamount"));
            resultMap.put("totf_sjfzsf_dtb#deductioncode", result.getLong("taxdeduction"));
            resultMap.put("totf_sjfzsf_dtb#xgmjmxz", result.getLong("zzsdeducttype"));
            resultMap.put("totf_sjfzsf_dtb#xgmjzbl", result.getBigDecimal("zzsdeductrate"));
            resultMap.put("totf_sjfzsf_dtb#yjse", result.getBigDecimal("bqyjse"));
            // This call passes true and the record itself, unlike the call with false and null at
            // the start of QtsrMessage.
            TotfTyDeclare.setCommonMessage(requestModel, QTSRLIST, true, result);
        }
        maps.add(resultMap);
        return maps.size() - size;
    }

    /**
     * Base fields shared by the qtsf_tysbb row builders. flhdwse is rounded half-up to six
     * decimals: 0.0123456789 becomes 0.012346 and 0.0000005 becomes 0.000001. CcTypeMap must hold
     * an entry for the item's collectrate id, because the value is dereferenced directly.
     */
    private static HashMap<String, Object> initResultMap(DynamicObject object, Date start, Date end) {
        HashMap<String, Object> resultMap = new HashMap<>(16);
        String name = object.getString("collectrate.name");
        resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "zspm"), name);
        resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "zsxm"), TotfTyDeclare.CcTypeMap.get(object.getLong("collectrate.id")).loadKDString());
        resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "flhdwse"), object.getBigDecimal("amountrate").setScale(6, BigDecimal.ROUND_HALF_UP));
        resultMap.put(String.format("%1$s#%2$s",
                "totf_sjfzsf_dtb", "startdate"), DateUtils.format(start));
        resultMap.put(String.format("%1$s#%2$s",
                "totf_sjfzsf_dtb", "enddate"), DateUtils.format(end));
        resultMap.put("totf_sjfzsf_dtb#symc", "");
        resultMap.put("totf_sjfzsf_dtb#sybh", "");
        resultMap.put("totf_sjfzsf_dtb#xgmjmxz", "");
        return resultMap;
    }

    /**
     * Builds a single row for a whole period from several ledger records. Amount fields are
     * summed, while rate, code and type fields take the value from the latest record that has one.
     * Unlike setQtsrMessage, the row keeps the period dates from initResultMap. The first record
     * in collection order feeds setCommonMessage. Example: two records with taxableitem 100 and
     * 250 give ysx 350. Returns 1.
     */
    private static int setQtsrMessageBySum(DynamicObject object, DynamicObjectCollection result,
                                           DeclareRequestModel requestModel, Date start, Date end, List<Map<String, Object>> maps) {
        int size = maps.size();
        //固定值的填充方式，条件是模板字段与账表取值字段的关系
        HashMap<String, Object> resultMap = initResultMap(object, start, end);
        if (result != null && result.size() > 0) {
            resultMap.put("zspmId", object.getString("collectrate.id"));
            resultMap.put("totf_sjfzsf_dtb#ysx", getSum(result, "taxableitem"));
            resultMap.put("totf_sjfzsf_dtb#jcx", getSum(result, "deductitem"));
            resultMap.put("totf_sjfzsf_dtb#yssdl", getlastNotEmptyValue(result, "taxrate"));
            resultMap.put("totf_sjfzsf_dtb#sskcs", getSum(result, "quickdeduction"));
            resultMap.put("totf_sjfzsf_dtb#jmse", getSum(result, "deductionamount"));
            resultMap.put("totf_sjfzsf_dtb#deductioncode", getlastNotEmptyValue(result, "taxdeduction"));
            resultMap.put("totf_sjfzsf_dtb#xgmjmxz", getlastNotEmptyValue(result, "zzsdeducttype"));
            resultMap.put("totf_sjfzsf_dtb#xgmjzbl", getlastNotEmptyValue(result, "zzsdeductrate"));
            resultMap.put("totf_sjfzsf_dtb#yjse", getSum(result, "bqyjse"));
            TotfTyDeclare.setCommonMessage(requestModel, QTSRLIST, true, result.get(0));
        }
        maps.add(resultMap);
        return maps.size() - size;
    }

    /**
     * Summing starts from zero, so an empty collection gives 0. Every record needs a non-null
     * value in the field, because BigDecimal.add does not accept null.
     */
    private static BigDecimal getSum(DynamicObjectCollection result, String field) {
        return result.stream().map(s -> s.getBigDecimal(field)).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * Orders records by startdate, newest first, and returns the first non-null value of the
     * field, or null when no record has one. Example: records starting at A < B < C with values
     * 0.03, 0.05 and null give 0.05. Every record needs a non-null startdate for the comparison.
     */
    private static Object getlastNotEmptyValue(DynamicObjectCollection result, String field) {
        return result.stream().sorted(Comparator.comparing((DynamicObject s) -> s.getDate("startdate")).reversed())
                .filter(s -> s.get(field) != null).map(s -> s.get(field)).findFirst().orElseGet(() -> null);
    }

    /**
     * Adds rows for every template type other than qtsf_tysbb. Three groups of zspm ids are
     * handled, each by its own if. In most blank cases zszmName is passed to setDataBlank, which
     * selects its branch that writes a project name.
     */
    public static void FssQtsrMessage(DynamicObject qtsfEntity, DeclareRequestModel requestModel, String zspmId, String orgid,
                                      List<Map<String, Object>> maps, Date start, Date end, Long taxofficeId, Boolean hasLicense) {
        // 其他收入非税申报，固定值填充方式，填充其他收入非税申报的第二页信息
        TotfTyDeclare.setCommonMessage(requestModel, FSSQTSRLIST, false, null);
        // An empty collectitem id leaves zszmList empty, and the empty list is still passed to
        // queryLjclfAccount.
        String zszm = qtsfEntity.getString("collectitem.id");
        String zszmName = qtsfEntity.getString("collectitem.projectname");
        String limit = qtsfEntity.getString("taxperiod");
        List<Long> zszmList = new ArrayList<>();
        boolean zerodeclare = SystemParamUtil.getZeroDeclareParameter("totf", "zerodeclare", Long.parseLong(orgid));
        boolean zerodeclare_czljcl = SystemParamUtil.getZeroDeclareParameter("totf", "zerodeclare_czljcl", Long.parseLong(orgid));
        // Start with an empty collection so the mapping save below gets no source rows under zero
        // declaration or without a license.
        DynamicObjectCollection accountList = new DynamicObjectCollection();
        //城镇垃圾处理费核算
        if (String.valueOf(ZspmConstant.ID_CZLJCLF_ZPSM).equals(zspmId)) {
            // 判断是否零申报
            if (zerodeclare_czljcl){
                // A zero-declared item adds one blank row; if zszmName is empty, setDataBlank
                // falls back to its branch without a project name.
                setDataBlank(orgid, taxofficeId, qtsfEntity, maps, start, end, zszmName);
            }else {
                if (hasLicense) {
                    if (StringUtils.isNotEmpty(zszm)) {
                        zszmList.add(Long.valueOf(zszm));
                    }
                    // The collection is replaced only with a license and without zero declaration.
                    // Otherwise it stays empty, and the fill below adds nothing.
                    accountList = OtherIncomeServiceHelper.queryLjclfAccount(orgid, taxofficeId, start, end, zszmList, requestModel.getId(), zspmId,limit);
                }
            }

            if (CollectionUtils.isNotEmpty(accountList)) {
                //按次申报时每条台账单独填充，否则按期间合计填充
                if ("count".equals(limit)) {
                    for (DynamicObject result : accountList) {
                        setFssQtsrMessage(requestModel, qtsfEntity, result, maps);
                    }
                } else {
                    // For period declarations, the whole collection goes to
                    // TotfTyDeclare.setFssQtsrMessage, along with the item wrapped in a
                    // one-element list and the formatted period dates.
                    TotfTyDeclare.setFssQtsrMessage(requestModel, Collections.singletonList(qtsfEntity), accountList, maps, DateUtils.format(start), DateUtils.format(end));
                }
            }
            //保存数据来源
            SourceOperateHelper.saveMappingData("totf_jsxzsyxsf_account", requestModel.getId(), accountList);
        }

        //水利基金类品目核算
        if (String.valueOf(ZspmConstant.ID_DFSLJSJJ_ZPSM).equals(zspmId) ||
                String.valueOf(ZspmConstant.ID_DWFHF_ZPSM).equals(zspmId)) {
            if (zerodeclare) {
                // A zero-declaration row omits the project name, while the ledger-backed row below
                // carries it.
                setDataBlank(orgid, taxofficeId, qtsfEntity, maps, start, end, null);
            } else {
                if (hasLicense) {
                    //存在对应台账时增加空表数据
                    boolean existWaterAccount = OtherIncomeServiceHelper.existWaterAccount(orgid,
                            taxofficeId, start, end, zspmId, requestModel.getId());
                    if (existWaterAccount) {
                        // Without a license, or when no matching ledger exists, this item adds no
                        // row.
                        setDataBlank(orgid, taxofficeId, qtsfEntity, maps, start, end, zszmName);
                    }
                }
            }

        }
        //水土保持补偿费核算
        if (String.valueOf(ZspmConstant.ID_STBCBCF_ZPSM).equals(zspmId) ||
                String.valueOf(ZspmConstant.ID_STBCBCF_JSQSR_ZPSM).equals(zspmId) ||
                String.valueOf(ZspmConstant.ID_STBCBCF_KCQSR_ZPSM).equals(zspmId) ||
                String.valueOf(ZspmConstant.ID_STBCBCF_QTSR_ZPSM).equals(zspmId)
        ) {
            // These ids have no zero-declaration switch, so without a license they add no row at
            // all.
            if (hasLicense) {
                DynamicObject[] accounts = OtherIncomeServiceHelper.queryWaterSoilAccount(orgid, taxofficeId, start, end, zspmId, requestModel.getId());
                // Each ledger record becomes its own row through
                // TotfTyDeclare.setFssStbcbcfMessage. An empty result still adds one blank row, so
                // with a license these items always contribute at least one row.
                if (accounts.length > 0) {
                    //逐条填充台账数据
                    for (DynamicObject account : accounts) {
                        TotfTyDeclare.setFssStbcbcfMessage(account, maps);
                    }
                } else {
                    //增加空表数据
                    setDataBlank(orgid, taxofficeId, qtsfEntity, maps, start, end, zszmName);
                }

                //保存数据来源
                SourceOperateHelper.saveMappingData("totf_stbcbcf_account", requestModel.getId(), Arrays.asList(accounts));
            }
        }
    }

    /**
     * Builds one row from a single ledger record for the count case of FssQtsrMessage. It writes
     * the same base fields as initResultMap except the dates, so a row with a null record has no
     * startdate or enddate. Amounts go to yjfjs and yjfjscke instead of ysx and jcx, and the rate
     * goes to zsbl. zszmId and the zszm display name come from the record's zszm value.
     */
    public static void setFssQtsrMessage(DeclareRequestModel requestModel, DynamicObject object, DynamicObject result,
                                         List<Map<String, Object>> maps) {
        HashMap<String, Object> resultMap = new HashMap<>(16);
        String name = object.getString("collectrate.name");
        resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "zspm"), name);
        resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "zsxm"), TotfTyDeclare.CcTypeMap.get(object.getLong("collectrate.id")).loadKDString());
        // Rounded half-up to six decimals, like the other row builders.
        resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "flhdwse"), object.getBigDecimal("amountrate").setScale(6, BigDecimal.ROUND_HALF_UP));
        if (null != result) {
            resultMap.put("zspmId", object.getString("collectrate.id"));
            resultMap.put("zszmId", result.getString("zszm"));
            resultMap.put(String.format("%1$s#%2$s",
                    "totf_sjfzsf_dtb", "startdate"), DateUtils.format(result.getDate("startdate")));
            resultMap.put(String.format("%1$s#%2$s",
                    "totf_sjfzsf_dtb", "enddate"), DateUtils.format(result.getDate("enddate")));
            resultMap.put("totf_sjfzsf_dtb#zszm",
                    OtherIncomeServiceHelper.getZszmName(result.getLong("zszm")));
            resultMap.put("totf_sjfzsf_dtb#yjfjs", result.getBigDecimal("taxableitem"));
            resultMap.put("totf_sjfzsf_dtb#yjfjscke", result.getBigDecimal("deductitem"));
            resultMap.put("totf_sjfzsf_dtb#sskcs", result.getBigDecimal("quickdeduction"));
            resultMap.put("totf_sjfzsf_dtb#jmse", result.getBigDecimal("deductionamount"));
            resultMap.put("totf_sjfzsf_dtb#zsbl", result.getBigDecimal("taxrate"));
            resultMap.put("totf_sjfzsf_dtb#deductioncode", result.getLong("taxdeduction"));
            resultMap.put("totf_sjfzsf_dtb#yjse", result.getBigDecimal("bqyjse"));
            TotfTyDeclare.setCommonMessage(requestModel, FSSQTSRLIST, true, result);
        }

        // The row is added even when the record is null.
        maps.add(resultMap);
    }

    /**
     * Adds one blank row with yssdl and zsbl set to 1 and the text placeholders empty. A non-empty
     * zszm selects the first branch, which writes it into the row; null or empty selects the
     * second branch, which writes an empty zszm. Both branches add zspmId for the four listed ids.
     * The second branch also adds it for the DFSLJSJJ id when a water-fund ledger record is found.
     */
    public static void setDataBlank(String orgid, Long taxoffice, DynamicObject object, List<Map<String, Object>> maps,
                                    Date start, Date end, String zszm) {
        if (StringUtils.isNotEmpty(zszm)) {
            HashMap<String, Object> resultMap = new HashMap<>(16);
            String name = object.getString("collectrate.name");
            resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "zspm"), name);
            resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "zsxm"), TotfTyDeclare.CcTypeMap.get(object.getLong("collectrate.id")).loadKDString());
            //水土保持补偿费品目需带上品目id
            if (Arrays.asList(ZspmConstant.ID_STBCBCF_ZPSM, ZspmConstant.ID_STBCBCF_JSQSR_ZPSM,
                    ZspmConstant.ID_STBCBCF_KCQSR_ZPSM, ZspmConstant.ID_STBCBCF_QTSR_ZPSM)
                    .contains(object.getLong("collectrate.id"))) {
                resultMap.put("zspmId", object.getString("collectrate.id"));
            }
            resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "flhdwse"), object.getBigDecimal("amountrate").setScale(6, BigDecimal.ROUND_HALF_UP));
            resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "startdate"), DateUtils.format(start));
            resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "enddate"), DateUtils.format(end));
            resultMap.put("totf_sjfzsf_dtb#yssdl", BigDecimal.valueOf(1L));
            resultMap.put("totf_sjfzsf_dtb#zsbl", BigDecimal.valueOf(1L));
            resultMap.put("totf_sjfzsf_dtb#zszm", zszm);
            resultMap.put("totf_sjfzsf_dtb#symc", "");
            resultMap.put("totf_sjfzsf_dtb#sybh", "");
            resultMap.put("totf_sjfzsf_dtb#xgmjmxz", "");
            maps.add(resultMap);
        } else {
            HashMap<String, Object> resultMap = new HashMap<>(16);
            String name = object.getString("collectrate.name");
            //水利基金存在台账时带上品目id
            if (String.valueOf(ZspmConstant.ID_DFSLJSJJ_ZPSM).equals(object.getString("collectrate.id"))) {
                // The lookup passes null as its last argument, and only a non-null result adds
                // zspmId. This query also runs on the zero-declaration paths, where no license
                // check comes first.
                DynamicObject waterFundAccount = WaterFundServiceHelper.querySljjAccount(orgid, start, end,
                        object.getString("collectrate.id"), taxoffice, null);
                if (Objects.nonNull(waterFundAccount)) {
                    resultMap.put("zspmId", object.getString("collectrate.id"));
                }
            }
            // These are the same four ids that FssQtsrMessage handles with queryWaterSoilAccount.
            if (Arrays.asList(ZspmConstant.ID_STBCBCF_ZPSM, ZspmConstant.ID_STBCBCF_JSQSR_ZPSM,
                    ZspmConstant.ID_STBCBCF_KCQSR_ZPSM, ZspmConstant.ID_STBCBCF_QTSR_ZPSM)
                    .contains(object.getLong("collectrate.id"))) {
                resultMap.put("zspmId", object.getString("collectrate.id"));
            }
            resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "zspm"), name);
            resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "zsxm"), TotfTyDeclare.CcTypeMap.get(object.getLong("collectrate.id")).loadKDString());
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
