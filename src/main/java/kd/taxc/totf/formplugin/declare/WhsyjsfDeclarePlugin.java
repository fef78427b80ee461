/*
 * Drives the declaration form for the "whsyjsf" template. Once an org, a tax office and a declare
 * date are all set, it derives the tax period from the org's tax limit. It then finds or creates
 * the matching declaration record and shows the inner page. The page cache is the shared state:
 * initModelValue and afterPropertyChanged write the period, bill number, tax office and status
 * into it, and setRequestModel reads them back to build the request. Toolbar and operation hooks
 * do four things: gate edit on a permission check, ignore reset, block operations without a
 * declare date, and reset after recalc.
 */
package kd.taxc.totf.formplugin.declare;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.declare.listener.IControlListener;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.formplugin.taxdeclare.AbstractDeclareReportPlugin;
import kd.taxc.totf.business.declare.WhsyjsfDeclareService;
import kd.taxc.totf.common.utils.WhsyjsfUtils;
import kd.taxc.totf.formplugin.declare.listener.WhsyjsfOrgListener;
import kd.taxc.totf.formplugin.declare.listener.WhsyjsfSbrqListener;

public class WhsyjsfDeclarePlugin extends AbstractDeclareReportPlugin {

    private static final String DECLAREDATE = "declaredate";
    private static String TAXOFFICE = "taxoffice";

    private static final String TOTF_WHSYJS_DECLARE_QUERY = "totf_whsyjs_declare_query";

    /**
     * Static, so every form instance shares one list. It is filled once by the static block below
     * and handed to each instance in the constructor.
     */
    private static List<IControlListener> controlListeners = new ArrayList();

    static {
    	controlListeners.add(new WhsyjsfOrgListener());
		controlListeners.add(new WhsyjsfSbrqListener());
    }

    public WhsyjsfDeclarePlugin() {
        super();
        setControlListeners(controlListeners);
    }

	@Override
	public String getTemplateType() {
		return "whsyjsf";
	}

	@Override
	public boolean initModelValue(boolean orgChange, String orgId) {
		// The declare date is set to now before the org check, so the field holds today even when
		// the method returns false for an empty org.
		getModel().setValue(DECLAREDATE, new Date());

		if (EmptyCheckUtils.isEmpty(orgId)) {
			return false;
		}

		// The three cache keys read next are how the result of initPeriod is checked. If any of
		// them is missing, the method reports failure.
		WhsyjsfDeclareService.initPeriod(getModel(), getView(), getPageCache(), Long.valueOf(orgId));

		String skssqq = getPageCache().get("skssqq");
		String skssqz = getPageCache().get("skssqz");
		String declaredate = getPageCache().get(DECLAREDATE);

		//数据初始化失败
		if (null == skssqq || null == skssqz || null == declaredate) {
			return false;
		}

		return true;
	}

	@Override
	public void afterPropertyChanged(PropertyChangedArgs args, String changetype) {
		DynamicObject org = (DynamicObject) getModel().getValue("org");
		Date declaredate = (Date) getModel().getValue(DECLAREDATE);
		DynamicObject taxoffice = (DynamicObject) getModel().getValue(TAXOFFICE);
		// Nothing runs until an org, a tax office and a declare date are chosen.
		if (null == org || taxoffice == null || declaredate == null) {
			return;
		}

		// The tax limit lookup and the period calculation both use the first day of the declare
		// date's month. A mid-month date maps to the first of that month.
		Date date = DateUtils.getFirstDateOfMonth(declaredate);
		
		Date startdate = null;
		Date enddate = null;

		//得到纳税期限
		String taxlimit = WhsyjsfUtils.getTaxlimit(org.getLong("id"), date);

		// When there is no tax limit, the declare date is cleared in both the model and the cache.
		// A later operation is then stopped by beforeDoOperation until a new date is picked.
		if (null == taxlimit) {
			getView().showTipNotification(ResManager.loadKDString("没有符合纳税期限的征收品目。", "WhsyjsfDeclarePlugin_0",
					"taxc-totf", new Object[0]));
			getModel().setValue(DECLAREDATE, null);
			getPageCache().put(DECLAREDATE, null);
			return;
		}
		
		Map<String, Date> map = WhsyjsfUtils.getStartAndEndDate(date, taxlimit);	
		// An empty period map means no period fits the tax limit, so it is handled the same way as
		// a null tax limit.
		if(map.isEmpty()) {
			getView().showTipNotification(ResManager.loadKDString("没有符合纳税期限的征收品目。", "WhsyjsfDeclarePlugin_0",
					"taxc-totf", new Object[0]));
			getModel().setValue(DECLAREDATE, null);
			getPageCache().put(DECLAREDATE, null);
			return;
		}
		
		startdate = map.get("startdate");
		enddate = map.get("enddate");
		
		// Defaults for an existing, non-draft declaration: open read-only and do not refresh.
		String operationStatus = "read";
		boolean refresh = false;

		QFilter orgFilter = new QFilter("org", "=", org.getLong("id"));
		QFilter typeFilter = new QFilter("type", "=", "whsyjsf");
		QFilter periodFilter = new QFilter("skssqz", "=", enddate).and(new QFilter("skssqq", "=", startdate));
		QFilter taxOfficeFilter = new QFilter("taxauthority", "=", taxoffice.get("id"));

		// At most one existing declaration is looked up. It must match the org, the type
		// "whsyjsf", the exact period start and end, and the tax authority.
		DynamicObject nsrxx = QueryServiceHelper.queryOne("tcvat_nsrxx","id,billno,declaredate,billstatus",
				new QFilter[] { orgFilter, typeFilter, periodFilter, taxOfficeFilter });
		Long sbbid;
		String sbbbillno;
		if (nsrxx != null) {
			// An existing record opens editable only when its billstatus is "A". Any other status
			// keeps it read-only.
			if ("A".equals(nsrxx.getString("billstatus"))) {
				operationStatus = "edit";
			}
			sbbid = nsrxx.getLong("id");
			sbbbillno = nsrxx.getString("billno");
		} else {
			// With no existing record, a new id and bill number are generated, and the page opens
			// editable with refresh set to true.
			operationStatus = "edit";
			sbbid = DeclareServiceHelper.generateSBBId(TOTF_WHSYJS_DECLARE_QUERY);
			sbbbillno = DeclareServiceHelper.generateSBBNo(TOTF_WHSYJS_DECLARE_QUERY);
			refresh = true;
		}
		getModel().setValue("declarenumber", sbbbillno);
        getModel().setValue(DECLAREDATE, declaredate);
		getPageCache().put("sbbid", String.valueOf(sbbid));
		getPageCache().put("sbbbillno", sbbbillno);
		// Dates go into the cache as strings from DateUtils.format. setRequestModel later passes
		// these strings on unchanged.
		getPageCache().put(DECLAREDATE, DateUtils.format(declaredate));
		getPageCache().put("skssqq", DateUtils.format(startdate));
		getPageCache().put("skssqz", DateUtils.format(enddate));
		getPageCache().put(TAXOFFICE, taxoffice.getString("id"));
		getPageCache().put("operationStatus", operationStatus);
		getPageCache().put("refresh", String.valueOf(refresh));

		showInnerPage(refresh, operationStatus);
	}

	@Override
	protected void setRequestModel(DeclareRequestModel requestModel) {
		// The same cached tax office id is sent under two keys: "taxoffice" as a business value
		// and "taxauthority" in the extend params.
		requestModel.addBusinessValue(DECLAREDATE, getPageCache().get(DECLAREDATE));
		requestModel.addBusinessValue("billno", getPageCache().get("sbbbillno"));
		requestModel.addBusinessValue(TAXOFFICE, getPageCache().get(TAXOFFICE));

		Map<String, Object> extendParams = new HashMap<>();
		extendParams.put(DECLAREDATE, getPageCache().get(DECLAREDATE));
		extendParams.put("billno", getPageCache().get("sbbbillno"));
		extendParams.put("taxauthority", getPageCache().get(TAXOFFICE));
		requestModel.setExtendParams(extendParams);

	}

    /**
     * 编辑按钮权限控制
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt){
        String key = evt.getItemKey();
        String entity = this.getView().getFormShowParameter().getFormId();
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        if ("bar_edit".equals(key)) {
            // Edit reaches the parent handler only when an org is set, the form id is not blank
            // and the permission check passes. Otherwise the click is cancelled.
            if(org != null && StringUtil.isNotBlank(entity) && checkPermission(org.getLong("id"), "0AQ3YJ2LET+U", entity)){
                super.beforeItemClick(evt);
            } else {
                evt.setCancel(true);
            }
        } else {
            super.beforeItemClick(evt);
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if ("bar_reset".equals(key)) {
            //重置按钮不执行任何操作
            return;
        }
        super.itemClick(evt);
    }

    @Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    	// This check reads the model rather than the cache. A date cleared in afterPropertyChanged
    	// therefore blocks every operation here.
    	if (getModel().getValue(DECLAREDATE)==null) {
            getView().showTipNotification(ResManager.loadKDString("请选择申报日期。",
    				"WhsyjsfDeclarePlugin_1", "taxc-totf", new Object[0]));
    		args.setCancel(true);
    		return;
		}
    	
		super.beforeDoOperation(args);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		String key = afterDoOperationEventArgs.getOperateKey();
		// The parent handles the operation first. Only after that does recalc trigger reset.
		super.afterDoOperation(afterDoOperationEventArgs);
		if ("recalc".equals(key)) {
			reset();
		}
	}

	@Override
	protected void doInLoadFromHyperLinkClick(DynamicObject nsrxx) {
		setTaxoffice(nsrxx.get("billno"));
	}
    /**
     * Looks up the general declaration main record by bill number and copies its tax authority id
     * into both the model and the cache. When no record matches, both are left unchanged.
     */
    private void setTaxoffice(Object billno) {
        DynamicObject declareMain = BusinessDataServiceHelper.loadSingle("totf_tysb_declare_main","taxauthority", new QFilter[]{new QFilter("billno", "=", billno)});
        if (declareMain != null) {
            DynamicObject taxoffice = (DynamicObject)declareMain.get("taxauthority");
            getModel().setValue(TAXOFFICE, taxoffice.getString("id"));
            getPageCache().put(TAXOFFICE, taxoffice.getString("id"));
        }
    }
}
