/*
 * Builds other-tax-fee declaration forms and water conservancy fund ledgers for one organisation
 * from a DeclareRequest. generate resolves the tax main record and its qtsf category entry. It
 * narrows the qtsfentity cards with getMatchData and getTaxcType, judged against day 1 of the
 * month before the execute time. It then has an IDeclareService build the request model and sends
 * it as JSON to the remote generateSbb service. createWaterStandingBook and createWhsyjsfAccount
 * fetch period data from the account services and run the matching auto-collect engine; the water
 * path first uses queryWaterStandingBook and checkIsBranchOrg to skip periods that already have
 * ledgers or belong to assessed branches.
 */
package kd.taxc.totf.business.declare;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.ZspmEnum;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.DeclareRequest;
import kd.taxc.totf.business.declare.impl.TysbDeclareServiceImpl;
import kd.taxc.totf.business.declare.impl.WhsyjsfDeclareServiceImpl;
import kd.taxc.totf.business.engine.impl.WaterFundAutoCollectEngine;
import kd.taxc.totf.business.engine.impl.WhsyjsfAutoCollectEngine;

public class DeclareServiceHelper {

    public static Map<String, Object> generate(DeclareRequest requestVo) {
        String orgId = requestVo.getOrgId();
        Date declareDate = requestVo.getExecuteTime();
        String templateType = requestVo.getCategory();
        Long taxoffice = requestVo.getTaxauthority();
        String taxcatetory = requestVo.getTaxcatetory();
        Map<String, Object> paramsMap = new HashMap<String, Object>(16);
        // Long.parseLong throws NumberFormatException here for a non-numeric orgId;
        // RequestValidator.validateDeclareRequest reports that case as a business error.
        DynamicObject taxMain = OrgHelperService.findTaxMain(Long.parseLong(orgId));
        if (taxMain == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("纳税主体信息表中不存在该orgid：%s", "DeclareServiceHelper_0", "taxc-totf", new Object[0]), orgId));
        }

        // The entry only serves as a presence check: generate never reads taxInfos again, but an
        // org without a qtsf category entry stops here.
        DynamicObject taxInfos = OrgHelperService.findTaxInfos(taxMain, "qtsf");
        if (taxInfos == null) {
            throw new KDBizException(ResManager.loadKDString("该组织不存在其他税费税种卡片", "DeclareServiceHelper_1", "taxc-totf", new Object[0]));
        }

        Date startdate = DateUtils.getFirstDateOfMonth(declareDate);
        // Card validity is judged on the first day of the previous month; any execute time within
        // month M gives day 1 of month M-1, while declareDate itself still goes to the service to
        // set the period.
        Date date = DateUtils.addMonth(startdate, -1);
        //判断是否命中某个税种类型
        List<DynamicObject> qtsfEntitys = getMatchData(orgId,
                taxMain.getDynamicObjectCollection("qtsfentity"),
                //这里取上个月的首日做对比
                date, templateType);
        // An empty list also results when getTaxcType has no code string for the template type, so
        // unknown categories fail here rather than in getService.
        if (qtsfEntitys == null || qtsfEntitys.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("税种卡片中不存在符合申报的税种类型", "DeclareServiceHelper_2", "taxc-totf", new Object[0]));
        }
        //生成申报表单使用
        IDeclareService service = getService(templateType);
        // The model's skssqq and skssqz strings become the two period dates returned to the
        // caller.
        DeclareRequestModel declareRequestModel = service.builderRequestModel(qtsfEntitys, orgId, templateType, declareDate, taxoffice, taxcatetory);
        paramsMap.put("skssqq", DateUtils.stringToDate(declareRequestModel.getSkssqq()));
        paramsMap.put("skssqz", DateUtils.stringToDate(declareRequestModel.getSkssqz()));
        // The remote result matters only for its error message; the returned map carries just the
        // two period dates, nothing from the response.
        String result = (String) DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "DeclareService", "generateSbb",
                new Object[]{SerializationUtils.toJsonString(declareRequestModel)});
        DeclareResponseModel responseModel = SerializationUtils.fromJsonString(result, DeclareResponseModel.class);
        if (EmptyCheckUtils.isNotEmpty(responseModel.getErrorMessage())) {
            throw new KDBizException(responseModel.getErrorMessage());
        }
        return paramsMap;
    }

    /**
     * Only whsyjsf selects its own implementation; every other type, including both qtsf template
     * types, gets TysbDeclareServiceImpl.
     */
    private static IDeclareService getService(String templateType) {
        if ("whsyjsf".equals(templateType)) {
            return new WhsyjsfDeclareServiceImpl();
        }
        return new TysbDeclareServiceImpl();
    }

    /**
     * Keeps the cards whose collection item number occurs in the code string for the type and
     * whose effective range covers date; a blank code string returns before the license check is
     * made.
     */
    private static List<DynamicObject> getMatchData(String orgId, DynamicObjectCollection qtsfentity, Date date, String type) {
        String taxcType = getTaxcType(orgId, date, type);
        if (StringUtil.isBlank(taxcType)) {
            return new ArrayList<>();
        }
        TaxResult<Boolean> licenseResult = TaxcLicenseCheckDataServiceHelper.check(Long.valueOf(orgId), "totf");
        // noLicense is true only when the check returns data equal to Boolean.FALSE; a null data
        // value counts as licensed.
        boolean noLicense = Boolean.FALSE.equals(licenseResult.getData());
        return qtsfentity.stream()
                .filter(s -> {
                    //启用零申报申报参数 时，可以生成0税额
                    boolean isZeroDeclare = false;
                    //按征收品目获取是否开启零申报
                    ZspmEnum zspmEnum = ZspmEnum.valueOfNumber(s.getString("collectrate.number"));
                    // Only collection items known to ZspmEnum that have a parameter key read the
                    // zero-declare setting; all others keep isZeroDeclare false.
                    if (zspmEnum != null && EmptyCheckUtils.isNotEmpty(zspmEnum.getParamKey())) {
                        isZeroDeclare = SystemParamUtil.getZeroDeclareParameter("totf", zspmEnum.getParamKey(), Long.parseLong(orgId));
                    }
                    // A card passes this step only when noLicense is true or its own zero-declare
                    // parameter is on.
                    if (!noLicense && !isZeroDeclare) {
                        return false;
                    }
                    // taxcType is several four-digit codes joined together, so this is a substring
                    // test: with "008600870090" a card numbered 0087 passes and one numbered 0089
                    // does not.
                    return taxcType.contains(s.getString("collectrate.number"));
                })
                .filter(s -> date.compareTo(s.getDate("effectivestart")) >= 0)
                .filter(s -> s.getDate("effectiveend") == null || date.compareTo(s.getDate("effectiveend")) <= 0).collect(Collectors.toList());
    }

    /**
     * Maps a template type to the concatenated collection item codes allowed for it; any other
     * type gives an empty string, which getMatchData treats as no match.
     */
    private static String getTaxcType(String orgId, Date date, String type) {
        switch (type) {
            case "whsyjsf":
                return "0096";
            case "qtsf_tysbb":
                //校验水利建设基金是否为核定征收
                //获取核定征收单位,获取含零申报配置的数据
                String declaration = OrgUtils.getOrgGroupDeclaration(Long.valueOf(orgId), "sljsjj", date, date);
                boolean zerodeclare = SystemParamUtil.getZeroDeclareParameter("totf", "zerodeclare"
                        , Long.parseLong(orgId));
                //3:核定征收  且不生成0报
                if ("3".equals(declaration) && !zerodeclare) {
                    // Without 0089 its cards cannot match for this template when the mode is 3 and
                    // zero declaration is off; with zero declaration on, the longer string applies
                    // even for mode 3.
                    return "008600870090";
                }
                return "0086008700900089";
            case "qtsf_fsstysbb":
                //校验水利建设基金是否为核定征收
                //获取核定征收单位,获取含零申报配置的数据
                String declaration2 = OrgUtils.getOrgGroupDeclaration(Long.valueOf(orgId), "sljsjj", date, date);
                boolean zerodeclare2 = SystemParamUtil.getZeroDeclareParameter("totf", "zerodeclare"
                        , Long.parseLong(orgId));
                // Same rule for the other template: mode 3 without zero declaration allows only
                // 0091, otherwise 0089 is added.
                if ("3".equals(declaration2) && !zerodeclare2) {
                    return "0091";
                } else {
                    return "00910089";
                }
            default:
                return "";
        }
    }

    /**
     * 生成水利基金台账
     * @param requestVo
     */
    public static void createWaterStandingBook(DeclareRequest requestVo) {
        // getData returns an empty map when no 0089 card is in force or no period can be derived,
        // which skips generation below.
        Map<String, Object> map = WaterFundAccountService.getData("", Long.parseLong(requestVo.getOrgId()), requestVo.getExecuteTime());
        boolean zerodeclare = SystemParamUtil.getZeroDeclareParameter("totf", "zerodeclare"
                , Long.parseLong(requestVo.getOrgId()));
        //有零申报，不生成
        if (!zerodeclare && EmptyCheckUtils.isNotEmpty(map) && queryWaterStandingBook(requestVo).size() == 0) {
            //核定征收的分支机构不生成台账
            if(checkIsBranchOrg(requestVo.getOrgId(), (Date)map.get("startdate"), (Date)map.get("enddate"))){
                return;
            }
            // The engine takes the period as formatted strings; enddate here is the value getData
            // already passed through getDayFirst.
            EngineModel engineModel = new EngineModel(requestVo.getOrgId(), DateUtils.format((Date)map.get("startdate")), DateUtils.format((Date)map.get("enddate")));
            //设置自定义参数
            engineModel.getCustom().put("rate", map.get("rate"));
            // The card's tax period is stored by getData under taxlimit but handed to the engine
            // under the key payperiod.
            engineModel.getCustom().put("payperiod", map.get("taxlimit"));
            WaterFundAutoCollectEngine.execute(engineModel);
        }
    }

    /**
     * Unlike the water fund path, this checks neither the zero-declare parameter nor existing
     * ledgers; it runs the engine whenever the account service returns a non-empty map.
     */
    public static void createWhsyjsfAccount(DeclareRequest requestVo) {
        Map<String, Object> map = WhsyjsfAccountService.getData("", Long.parseLong(requestVo.getOrgId()), requestVo.getExecuteTime());
        if(EmptyCheckUtils.isNotEmpty(map)) {
            EngineModel engineModel = new EngineModel(requestVo.getOrgId(), DateUtils.format((Date)map.get("startdate")), DateUtils.format((Date)map.get("enddate")));
            //设置自定义参数
            engineModel.getCustom().put("rate", map.get("rate"));
            engineModel.getCustom().put("payperiod", map.get("taxlimit"));
            WhsyjsfAutoCollectEngine.execute(engineModel);
        }
    }

    /**
     * 校验组织是否为水利建设基金核定征收单位
     * @param orgId
     * @param startDate
     * @param endDate
     * @return
     */
    public static boolean checkIsBranchOrg(String orgId, Date startDate, Date endDate){
        // A matching record must be in status 2, take effect no later than startDate, and be
        // open-ended or invalid no earlier than endDate, so it spans the whole period.
        QFilter statusFilter = new QFilter("status", "=", "2");
        QFilter orgFilter = new QFilter("orgrow.orgid", "=", Long.parseLong(orgId));
        QFilter taxtypeFilter = new QFilter("taxtype", "=", "sljsjj");
        QFilter declarationFilter = new QFilter("orgrow.declaration", "=", "3");
        QFilter effectFilter = new QFilter("effectdate", "<=", startDate);
        QFilter invalidFilter = new QFilter("invaliddate", "is null", null).or(new QFilter("invaliddate", ">=", endDate));
        return QueryServiceHelper.exists("tctb_org_group_latest", new QFilter[]{statusFilter, orgFilter, taxtypeFilter, declarationFilter, effectFilter, invalidFilter});
    }

    /**
     * 查询水利建设基金台账
     * @param requestVo
     * @return
     */
    public static List<Object> queryWaterStandingBook(DeclareRequest requestVo) {
        // The ledger lookup uses the period getData derives, the same start and end values
        // createWaterStandingBook hands to the engine.
        Map<String, Object> map = WaterFundAccountService.getData("", Long.parseLong(requestVo.getOrgId()), requestVo.getExecuteTime());
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(requestVo.getOrgId()));
        QFilter startFilter = new QFilter("startdate", "=", map.get("startdate"));
        QFilter endFilter = new QFilter("enddate", "=", map.get("enddate"));
        // This query runs before the empty-map check, so with an empty map it filters on null
        // dates and its result is then not used.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("totf_water_fund", "taxoffice", new QFilter[]{orgFilter, startFilter, endFilter});
        //水利建设核定单位获取主数据纳税人信息中的主管税务机关。
        if (EmptyCheckUtils.isEmpty(map) || requestVo.getCategory().equals("qtsf_fsstysbb")) {
            TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.parseLong(requestVo.getOrgId()));
            List<Object> list = new ArrayList<Object>();
            if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
                list.add(result.getData().get("taxoffice.id"));
            }
            return list;
        }
        // Otherwise one tax office value per existing ledger row for the org and period; an empty
        // list means no ledger exists yet.
        return dynamicObjects.stream().map(s -> s.get("taxoffice")).collect(Collectors.toList());
    }
}
