/*
 * Fills a declaration form with its business org, tax office, declaration date, tax period and
 * bill number. It either loads an existing declaration named by entryid or billno in the show
 * parameters, or works out a new period from today's date. The period comes from the tax period of
 * the first tax-main entry for this org's collection item that is in effect in the month before
 * the declaration date, and a yearly period always means the whole previous calendar year. The
 * page cache is the shared state: afterCreateNewData and propertyChanged write orgid, taxoffice,
 * skssqq, skssqz, declaredate and billno there, and getBillNumber, getUniKey, setDefaultQfilter
 * and getDeclareMainQueryParams read them back. Operations, and the save and cancel items, are
 * blocked until date, org and tax office are all set, and save also needs a specific permission.
 */
package kd.taxc.totf.formplugin.declare;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.TaxAppEnum;
import kd.taxc.bdtaxr.common.constant.ZspmConstant;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.formplugin.taxdeclare.AbstractDeclareReportMultiPlugin;
import kd.taxc.totf.common.utils.WhsyjsfUtils;

public class CjrjybzjEditMultiPlugin extends AbstractDeclareReportMultiPlugin implements BeforeF7SelectListener{
	private static Log logger = LogFactory.getLog(CjrjybzjEditMultiPlugin.class);
	private static String ID = "id";
	private static String VERSION = "version";
	private static String ORG = "org";
	private static String TAXORG = "taxorg";
	private static String START_DATE = "startdate";
	private static String ENDDATE = "enddate";
	private static final String CLOSE_KEY = "close";
	private static final String AUDIT_KEY = "audit";
	/** 申报日期 */
	private static final String DECLAREDATE = "declaredate";
	/**
	 * Field key of the tax office; the same string is also the page cache key for its id.
	 */
	private static final String TAXOFFICE = "taxoffice";
	
	@Override
	public void initialize() {
		super.initialize();
	}
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Routes the org field's F7 selection events to this class's beforeF7Select.
		BasedataEdit org = this.getControl(ORG);
		org.addBeforeF7SelectListener(this);
	}
	/**
	 * 新增数据，将申报月份和经营主体带入表单中
	 * 
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		// The recalculate and audit items are hidden on a new form whichever branch follows.
		this.getView().setVisible(Boolean.FALSE, new String[] { "recalc", AUDIT_KEY });
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		String paramOrg = (String) customParams.get("orgid");
		long org = StringUtil.isNotBlank(paramOrg) ? Long.parseLong(paramOrg)
				: RequestContext.get().getOrgId();
		 HasPermOrgResult hasPermOrgs = PermissionUtils.getAllPermOrgs(getView());
		 DynamicObjectCollection permittedOrgs= TreeUtils.queryOrgListHasPermission(hasPermOrgs,true);
		// isDefaultOrg returns false in this class, so the org comes from getCustomOrg, which also
		// caches orgid for the later bill number lookup.
		Long orgid = isDefaultOrg() ? OrgCheckUtil.setDefaultOrg(getView(), org, permittedOrgs) : getCustomOrg(customParams);
		if (orgid!=null) {
			this.getModel().setValue(ORG, orgid);
			// Only the first tax office id returned for the org is used; when the lookup fails or
			// finds none, the tax office is not set or cached here.
			TaxResult<List<Long>> result = TaxcMainDataServiceHelper.queryTaxOfficeIdByOrgId(Collections.singletonList(orgid));
			if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
				this.getModel().setValue(TAXOFFICE,result.getData().get(0));
				this.getPageCache().put(TAXOFFICE, String.valueOf(result.getData().get(0)));
			}
			// An entryid or billno in the show parameters opens an existing declaration; without
			// either, a new period is worked out.
			if(customParams.get("entryid")!=null) {
				//校验当前经营主体
				if(this.checkOrg(customParams.get("orgid").toString())) {
					this.getModel().setValue(ORG, null);
	     			this.getModel().setValue(TAXOFFICE, null);
	     			return;
				}else {
					//根据申报数据查询申报日期、税务机关
					QFilter idFilter = new QFilter("id", "=", Long.valueOf(customParams.get("entryid").toString()));
					// The stored declaration's tax authority replaces the one looked up for the
					// org, in both the model and the page cache.
					DynamicObject declareMain = QueryServiceHelper.queryOne("totf_jybz_declare_query", "id,entryentity.declaredate,taxauthority", new QFilter[] { idFilter });
					this.getModel().setValue("declaredate", declareMain.get("entryentity.declaredate"));
					this.getModel().setValue(TAXOFFICE, declareMain.get("taxauthority"));
					
					this.getPageCache().put(TAXOFFICE, declareMain.get("taxauthority").toString());
				}
			}else if(customParams.get("billno")!=null) {
				//校验当前经营主体
				if(this.checkOrg(customParams.get("orgid").toString())) {
					this.getModel().setValue(ORG, null);
	     			this.getModel().setValue(TAXOFFICE, null);
	     			return;
				}else {
					//根据申报数据查询申报日期、税务机关
					QFilter idFilter = new QFilter("billno", "=", customParams.get("billno").toString());
					DynamicObject declareMain = QueryServiceHelper.queryOne("totf_jybz_declare_query", "id,entryentity.declaredate,taxauthority", new QFilter[] { idFilter });
					this.getModel().setValue("declaredate", declareMain.get("entryentity.declaredate"));
					this.getModel().setValue(TAXOFFICE, declareMain.get("taxauthority"));
					
					this.getPageCache().put(TAXOFFICE, declareMain.get("taxauthority").toString());
				}
			}else {
				String appid=getView().getFormShowParameter().getFormConfig().getAppId();
				TaxAppEnum enumInstanceByAppid = TaxAppEnum.getEnumInstanceByAppid(appid);
				// As with checkOrg, true means the org is refused.
				boolean checkResult = OrgCheckUtil.check(this.getView(), String.valueOf(orgid), appid, enumInstanceByAppid!=null?enumInstanceByAppid.getCategoryCode():null);
			  	  if (checkResult) {
					this.getModel().setValue(ORG, null);
					this.getModel().setValue(TAXOFFICE, null);
					return;
				}
				//判断是否已完成主档设置且经营主体状态可用，如果不是则给出提示
				if(!TaxcMainDataServiceHelper.isTaxcMainByOrgId(orgid).getData()) {
					this.getView().showErrorNotification(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "CjrjybzjEditMultiPlugin_1", "taxc-totf", new Object[0]));
					this.getModel().setValue(ORG, null);
					this.getModel().setValue(TAXOFFICE, null);
					this.getView().setVisible(Boolean.FALSE, new String[] { "edit","submit",AUDIT_KEY });
					return;
				}
				// The declaration date is today, and the period is derived from the first day of
				// its month.
				this.getModel().setValue(DECLAREDATE, new Date());
				Date declaredate = (Date) this.getModel().getValue(DECLAREDATE);
				Date date = DateUtils.getFirstDateOfMonth(declaredate);
				Date startdate = null;
				Date enddate = null;
				// 获取纳税期限，没有有效的征收品目时为空
				String taxlimit = getTaxlimit(orgid, date);
				if(null == taxlimit) {
					this.getView().showTipNotification(ResManager.loadKDString("没有符合纳税期限的征收品目。", "CjrjybzjEditMultiPlugin_2", "taxc-totf", new Object[0]));
					this.getModel().setValue(DECLAREDATE, null);
					this.getPageCache().put(DECLAREDATE, null);
					this.getView().setVisible(Boolean.FALSE, new String[] { "edit","submit",AUDIT_KEY });
					return;
				}
				Map<String, Date> map = WhsyjsfUtils.getStartAndEndDate(date, taxlimit);
				//按年申报时取上一自然年
				if("year".equals(taxlimit)) {
					// A yearly limit replaces the helper's result: a declaration date in any month
					// of one year gives the first and last day of the year before.
					map =new HashMap<String,Date>();
					map.put(START_DATE, DateUtils.getFirstDateOfYear(DateUtils.addYear(date, -1)));
					map.put(ENDDATE, DateUtils.getLastDateOfYear(DateUtils.addYear(date, -1)));
				}
				// An empty map is treated like a missing tax limit: the date is cleared and the
				// edit, submit and audit items are hidden.
				if (map.isEmpty()) {
					this.getView().showTipNotification(ResManager.loadKDString("没有符合纳税期限的征收品目。", "CjrjybzjEditMultiPlugin_2", "taxc-totf", new Object[0]));
					this.getModel().setValue(DECLAREDATE, null);
					this.getPageCache().put(DECLAREDATE, null);
					this.getView().setVisible(Boolean.FALSE, new String[] { "edit","submit",AUDIT_KEY });
					return;
				}
				startdate = map.get(START_DATE);
				enddate = map.get(ENDDATE);

				// 判断该月份允不允许 申报
				if (startdate == null || enddate == null) {
					return;
				}
				// 申报日期
				this.getPageCache().put(DECLAREDATE, DateUtils.format(declaredate));
				// 起始时间
				this.getPageCache().put("skssqq", DateUtils.format(startdate));
				// Tax office (when the org has one) and orgid must already be cached before the
				// draft number lookup, because it reads both from the page cache.
				this.getPageCache().put("skssqz", DateUtils.format(enddate));
				// 获取申报单号
				this.getDraftNumber(DateUtils.format(startdate), DateUtils.format(enddate));
				
			}
			// Reached by both existing-declaration branches and by a new declaration with a
			// complete period.
			super.afterCreateNewData(e);
		}else {
			this.getView().showErrorNotification(ResManager.loadKDString("当前没有可用的税务组织，请前往基础资料进行配置或联系管理员！","CjrjybzjEditMultiPlugin_3", "taxc-totf", new Object[0]));
		}
	}
	/**
	 * 根据申报月份的不同初始化期间，子类重写此方法可调配不同的初始化周期。
	 */
	public void initPeriod(IDataModel model, IPageCache pageCache, String orgId, Map<String, Object> customParams) {
	}
	
	@Override
	protected boolean isDefaultOrg() {
		return false;
	}
	@Override
	protected String getModelNumber() {
		return MultiTableEnum.TSCOO1.getModel();
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
	}

	/**
	 * 取其中一个的口径进行口径判断
	 */
	@Override
	protected String[] getTaxLimits() {
		return new String[] { "month", "season" };
	}
	
	@Override
	public void init() {
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Changes whose first new value is null return at once, so clearing a field never
		// recomputes the period.
		String appid=getView().getFormShowParameter().getFormConfig().getAppId();
		ChangeData[] changeData=e.getChangeSet();
		if(appid==null||changeData==null||changeData.length==0||changeData[0].getNewValue()==null) {
			return;
		}
		// 获取经营主体、税务机关、申报日期
		DynamicObject org = (DynamicObject)this.getModel().getValue(ORG);
		DynamicObject taxoffice = (DynamicObject)this.getModel().getValue(TAXOFFICE);
		Date declaredate = (Date) this.getModel().getValue(DECLAREDATE);
		// Only an org change runs the org check and refills the tax office; any other change goes
		// straight to the period recompute below.
		if (e.getProperty().getName().equals(ORG) && org!=null) {// 切换经营主体时校验并带出税务机关
			TaxAppEnum enumInstanceByAppid = TaxAppEnum.getEnumInstanceByAppid(appid);
			boolean checkResult = OrgCheckUtil.check(this.getView(), org.get(ID).toString(), appid, enumInstanceByAppid!=null?enumInstanceByAppid.getCategoryCode():null);
			  	if (checkResult) {
					// A refused org is replaced by the previous value of the first change entry,
					// and no period is worked out for it.
					this.getModel().setValue(ORG, changeData[0].getOldValue());
					return;
			}
			TaxResult<List<Long>> result = TaxcMainDataServiceHelper.queryTaxOfficeIdByOrgId(Collections.singletonList(org.getLong(ID)));
			if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
				this.getModel().setValue(TAXOFFICE,result.getData().get(0));
				this.getPageCache().put(TAXOFFICE, String.valueOf(result.getData().get(0)));
			}
			// The period below works with the tax office that the new org has brought.
			taxoffice = (DynamicObject)this.getModel().getValue(TAXOFFICE);
			// The orgid cache entry is read later by getBillNumber and getUniKey; oldorgid keeps the
			// org before the change.
			this.getPageCache().put("orgid", org.getString(ID));
			DynamicObject oldValueObj = (DynamicObject)changeData[0].getOldValue();
			this.getPageCache().put("oldorgid",null == oldValueObj ? null : oldValueObj.getString(ID));
		}
		// The period needs all three values; if any is missing, the cached period, bill number and
		// loaded data stay as they were.
		if(org==null||taxoffice==null||declaredate==null) {
			return;
		}
		// 以当前年月的首日开始
		Date date = DateUtils.getFirstDateOfMonth(declaredate);
		Date startdate = null;
		Date enddate = null;
		// 获取纳税期限，没有有效的征收品目时为空
		String taxlimit = getTaxlimit(org.getLong("id"), date);
		if(null == taxlimit) {
			this.getView().showTipNotification(ResManager.loadKDString("没有符合纳税期限的征收品目。", "CjrjybzjEditMultiPlugin_2", "taxc-totf", new Object[0]));
			this.getModel().setValue(DECLAREDATE, null);
			this.getPageCache().put(DECLAREDATE, null);
			return;
		}
		Map<String, Date> map = WhsyjsfUtils.getStartAndEndDate(date, taxlimit);
		//按年申报时取上一自然年
		if("year".equals(taxlimit)) {
			map =new HashMap<String,Date>();
			map.put(START_DATE, DateUtils.getFirstDateOfYear(DateUtils.addYear(date, -1)));
			map.put(ENDDATE, DateUtils.getLastDateOfYear(DateUtils.addYear(date, -1)));
		}
		if (map.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("没有符合纳税期限的征收品目。", "CjrjybzjEditMultiPlugin_2", "taxc-totf", new Object[0]));
			this.getModel().setValue(DECLAREDATE, null);
			this.getPageCache().put(DECLAREDATE, null);
			return;
		}
		startdate = map.get(START_DATE);
		enddate = map.get(ENDDATE);

		// 判断该月份允不允许 申报
		if (startdate == null || enddate == null) {
			return;
		}
		// 申报日期
		this.getPageCache().put(DECLAREDATE, DateUtils.format(declaredate));
		// 起始时间
		this.getPageCache().put("skssqq", DateUtils.format(startdate));
		this.getPageCache().put("skssqz", DateUtils.format(enddate));
		// Tax office and org are cached again so that getBillNumber, getUniKey and
		// setDefaultQfilter see current values even when only the date changed.
		this.getPageCache().put(TAXOFFICE, taxoffice.getString(ID));
		this.getPageCache().put("orgid", org.getString(ID));
		// 获取申报单号
		this.getDraftNumber(DateUtils.format(startdate), DateUtils.format(enddate));
		// 初始化数据
		// isNeedRefresh is true when no main record exists yet for this org, period, tax authority
		// and template, so the data is then read from the database.
		this.loadData(startdate, enddate, Boolean.FALSE, this.isNeedRefresh());
		// 将更换月份的提示删除
		this.getPageCache().remove("needMsg");
		this.init();
	}
	
	/**
	 * Puts the bill number into both model and cache; setDataChanged(false) keeps this automatic
	 * fill from marking the form as edited by the user.
	 */
	private void getDraftNumber(String skssqq, String skssqz) {
		String billno = getBillNumber(skssqq, skssqz);
		this.getModel().setValue("billno", billno);
		this.getModel().setDataChanged(false);
		this.getPageCache().put("billno", billno);
	}
	/** 
	 * 	判断是否需要从数据库中取相关数据：没有主表数据时需要取
	 * 
	 * @return
	 */
	private boolean isNeedRefresh() {
        // 是否需要从数据库中取数据
		return !QueryServiceHelper.exists(MultiTableEnum.getMultiTableByModelNumber(getModelNumber()).getDeclareMainTable(), 
				new QFilter[]{setDefaultQfilter()});
	}
	/**
	 * 获取默认过滤条件
	 * @return
	 */
	private QFilter setDefaultQfilter(){
		// Precondition: the model holds an org, and the cache holds skssqq, skssqz and a tax
		// office id, because Long.valueOf throws on a missing cached tax office.
		return new QFilter(ORG, "=", Long.valueOf(this.getModel().getDataEntity().getString("org.id")))
				.and("skssqq", "=", DateUtils.stringToDate(this.getPageCache().get("skssqq")))
				.and("skssqz", "=", DateUtils.stringToDate(this.getPageCache().get("skssqz"))) 
				.and("taxauthority", "=", Long.valueOf(this.getPageCache().get(TAXOFFICE)))
				.and("templatetype", "=", this.getTemplateType());
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// Cancels every operation before the base class sees it until declaration date, org and
		// tax office are all set.
		if (this.getModel().getValue(DECLAREDATE) == null||this.getModel().getValue(ORG) == null||this.getModel().getValue(TAXOFFICE) == null) {
			args.setCancel(true);
			return;
		}
		super.beforeDoOperation(args);
	}
	
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt)
	{
		super.beforeItemClick(evt);
		/*
		 * 保存功能只对有特定权限的用户开放
		 */
		String key = evt.getItemKey();
		// Save and cancel are cancelled when any of the three values is missing.
		if("save".equals(key) || "cancel".equals(key)) {
			if (this.getModel().getValue(DECLAREDATE) == null||this.getModel().getValue(ORG) == null||this.getModel().getValue(TAXOFFICE) == null) {
				evt.setCancel(true);
			}
			// Save is also refused without this permission; the check runs even when the event was
			// already cancelled above, so the message still appears.
			if("save".equals(key) && !PermissionUtils.hasSpecificPerm(this.getView(),"0=KX5+QVF5+R") ) {
			// 硬编码的权限内码
				this.getView().showErrorNotification(ResManager.loadKDString("无“残疾人就业保障金申报”的保存权限，请联系管理员。","CjrjybzjEditMultiPlugin_0", "taxc-totf", new Object[0]));
				evt.setCancel(true);
			}
		}
	}
	
	@Override
	public String getTaxType() {
		return null;
	}
	@Override
	public String getTemplateType() {
		return "totf_cjrjybzj";
	}
	@Override
	public void clientCallBackMethod(Map<String, String> dataMap, String sheetid) {
	}
	
	@Override
	protected Map<String, String> getBizParams() {
		HashMap<String, String> bizParamsMap = new HashMap<>(1);
		// The tax office id goes out under the key taxauthority, and the declaration date carries
		// its time to the second in the pattern shown.
		bizParamsMap.put("billno", this.getModel().getDataEntity().getString("billno"));
		bizParamsMap.put("taxauthority", this.getModel().getDataEntity().getString("taxoffice.id"));
		bizParamsMap.put(DECLAREDATE, DateUtils.format(this.getModel().getDataEntity().getDate(DECLAREDATE),"yyyy-MM-dd HH:mm:ss"));
		return bizParamsMap;
	}
	
	/**
	 * 税款计算参数
	 * @param requestModel
	 * @return
	 */
	@Override
	protected DeclareRequestModel setRequestModel(DeclareRequestModel requestModel) {
		Map<String, Object> extendParams = requestModel.getExtendParams();
		if (extendParams == null) {
			extendParams = new HashMap<>(1);
		}
		// Values from getBizParams overwrite any extend parameters with the same key already on
		// the request.
		extendParams.putAll(this.getBizParams());
		requestModel.setExtendParams(extendParams);
		return requestModel;
	}
	
	
	@Override
	protected Long getCustomOrg(Map<String, Object> customParams) {
		// Ignores the show parameters and takes the request's org; the cached orgid is the value
		// that getBillNumber and getUniKey read.
		Long orgId = RequestContext.get().getOrgId();
		this.getPageCache().put("orgid", String.valueOf(orgId));
		return orgId;
	}
	@Override
	protected Map<String, Object> paraCustomParams(Map<String, Object> customParams) {
		// A missing billno writes null to both the model and the cache.
		String billno = customParams.get("billno") == null ? null : customParams.get("billno").toString();
		this.getModel().setValue("billno", billno);
		// 将单据编号补到页面缓存，供后续方法获取
		this.getPageCache().put("billno", billno);
		return customParams; 
	}
	
	@Override
	protected QFilter getDeclareMainQueryParams() {
		// An org without a tax office matches the declarations that have none.
		String taxoffice = this.getPageCache().get(TAXOFFICE);
		// Used by checkRecordIsexist, so a stored declaration with the same org and period under
		// another tax authority is not matched.
		return new QFilter("taxauthority", "=", StringUtil.isBlank(taxoffice) ? 0L : Long.valueOf(taxoffice));
	}
	/**
	 * 获取唯一id
	 * 
	 */
	@Override
	protected String getUniKey() {
		logger.info("getUniKey");
		String orgId = this.getPageCache().get("orgid");
		String skssqq=this.getPageCache().get("skssqq");
		String skssqz=this.getPageCache().get("skssqz");
		String taxoffice=this.getPageCache().get(TAXOFFICE);
		// Joins five values with underscores; for example, cached org 100 and tax office 7 give
		// 100_<skssqq>_<skssqz>_7_totf_cjrjybzj, and a missing cache entry appears as the text
		// null.
		return String.format("%s_%s_%s_%s_%s", orgId,skssqq,skssqz, taxoffice, getTemplateType());
	}
	
	@Override
	protected boolean viewDialog() {
		return false;
	}
	
	/**
	 * 生成单据编号
	 * 
	 * @return
	 */
	private String getBillNumber(String skssqq, String skssqz) {
		// Reuses the bill number of a stored main record that matches the cached org, the template
		// type, the given period and the tax authority filter; otherwise a new number is created.
		DynamicObject declareMain = checkRecordIsexist(
				MultiTableEnum.getMultiTableByModelNumber(getModelNumber()).getDeclareMainTable(),
				this.getPageCache().get("orgid"), getTemplateType(), skssqq, skssqz);
		String cnumber = null;
		// 判断是否存在申报数据
		if (declareMain != null) {
			// 存在
			cnumber = declareMain.getString("billno");
		} else {
			cnumber = createNumber();
		}
		return cnumber;
	}
	/**
	 * 创建申报数据编码
	 * 
	 * @return
	 */
	private String createNumber() {
		// The code rule for totf_jybz_declare_query is applied to a new, empty declaration object
		// rather than the form's own data.
		ICodeRuleService codeRuleService = (ICodeRuleService) ServiceFactory.getService(ICodeRuleService.class);
		DynamicObject declareBill = BusinessDataServiceHelper.newDynamicObject("totf_jybz_declare_query");
		// 根据编码规则读取编号
		String number = codeRuleService.readNumber("totf_jybz_declare_query", declareBill, null);
		// 判断编码是否存在，
		boolean exists = QueryServiceHelper.exists("totf_jybz_declare_query",
				new QFilter[] { new QFilter("billno", "=", number) });
		// When the number just read is already on a stored declaration, getNumber is called on the
		// same object before reading again, and the re-read value is returned without a further
		// check.
		if (exists) {
			// 当编号已存在的话， 根据单据唯一编号规则生存新的编号
			codeRuleService.getNumber("totf_jybz_declare_query", declareBill, null);
			// 重新读取编号
			number = codeRuleService.readNumber("totf_jybz_declare_query", declareBill, null);
		}
		return number;
	}	
	/*
	 * 根据起始日期、经营主体、模板类型判断是否存在,存在，返回申报数据，不存在，返回null
	 * */
	private DynamicObject checkRecordIsexist(String maintable,String orgid, String type,String startDate,String endDate) {
		// Parses orgid as a long, so the cached orgid must already be set.
		return YbnsrService.queryMultiDeclareMain(maintable,Long.parseLong(orgid),type,startDate,endDate,getDeclareMainQueryParams());
	}
	
	@Override
	protected Boolean isValidDates(Date startDate, Date endDate, Boolean needMsg) {
		return true;
	}
	/**
	 * 取上月有效的税种卡片的纳税期限。
	 * 
	 * @param orgid
	 * @param date
	 * @return
	 */
	public static String getTaxlimit(Long orgid, Date date) {
		if(date == null) {
			return null;
		}
		// Looks one month back: any date in March becomes the first of March and then the first of
		// February, and an entry counts when that day lies in its effective range.
		Date preMonth = DateUtils.addMonth(DateUtils.getFirstDateOfMonth(date), -1);
		DynamicObjectCollection cards = getTaxCard(orgid);
		// When several entries are in effect, the first one in query order decides the tax period;
		// a null result means no entry applies or no date was given.
		Optional<DynamicObject> card = cards.stream()
				.filter(e -> isEffectiveDate(preMonth, null, e.getDate("qtsfentity.effectivestart"),
						e.getDate("qtsfentity.effectiveend")))
				.findFirst();
		if (card.isPresent()) {
			return card.get().getString("qtsfentity.taxperiod");
		}
		return null;
	}
	
	private static DynamicObjectCollection getTaxCard(Long orgid) {
		QFilter orgFilter = new QFilter("orgid", "=", orgid);
		// Limits the tax main data to the org and to entries whose collection item equals
		// ZspmConstant.ID_CJRJYBZJ_ZPSM.
		QFilter collectRateFilter = new QFilter("qtsfentity.collectrate", "=", ZspmConstant.ID_CJRJYBZJ_ZPSM);
		return QueryServiceHelper.query("tctb_tax_main",
				"qtsfentity.taxperiod,qtsfentity.effectivestart,qtsfentity.effectiveend", new QFilter[] { orgFilter, collectRateFilter });
	}

	private static boolean isEffectiveDate(Date date1, Date date2, Date start, Date end) {
		// A start is required, while a null end is passed on as null to DateUtils.isEffectiveDate.
		Date startdate = new Date(start.getTime());
		Date enddate = end != null ? new Date(end.getTime()) : null;
		// 若date2为空，判断date1是否在开始时间、结束时间之间
		if (null == date2) {
			// A date equal to start counts as effective without asking the helper; with date2
			// given, both dates must fall within the range.
			return startdate.equals(date1) ? true : DateUtils.isEffectiveDate(date1, startdate, enddate);
		}
		// 若date2不为空，判断date1、date2是否都在开始时间、结束时间之间
		return (startdate.equals(date1) || DateUtils.isEffectiveDate(date1, startdate, enddate))
				&& (date2.equals(enddate) || DateUtils.isEffectiveDate(date2, startdate, enddate));
	}
	
    /**
     * 校验经营主体在当前应用下是否可用
     * @param orgid
     * @return
     */
    private boolean checkOrg(String orgid) {
		String appid=getView().getFormShowParameter().getFormConfig().getAppId();
		TaxAppEnum licenseTaxEnum = TaxAppEnum.getEnumInstanceByAppid(appid);
		// The category code is null when the app id has no TaxAppEnum entry.
		String categoryType = Optional.ofNullable(licenseTaxEnum).isPresent() ? licenseTaxEnum.getCategoryCode() : null;
		return OrgCheckUtil.check(this.getView(), orgid, appid, categoryType);
	}
}
