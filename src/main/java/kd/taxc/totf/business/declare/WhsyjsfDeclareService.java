/*
 * Prepares the declaration form for an organisation and its declaration month. The tax office is
 * filled from tax main data when that lookup succeeds. The filing period comes from WhsyjsfUtils
 * for the first day of the declaration month. When no period can be derived, the user is warned
 * and the declaration date is cleared in both the model and the page cache. Otherwise an existing
 * "tcvat_nsrxx" record of type "whsyjsf" for the org, period and tax office is reused, or a new id
 * and bill number are generated. The resulting state is then written to the page cache as strings
 * for later steps.
 */
package kd.taxc.totf.business.declare;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.totf.common.utils.WhsyjsfUtils;

public class WhsyjsfDeclareService {
	
	private static final String DECLAREDATE = "declaredate";
	private static final String ORG = "org";
	private static final String TAXOFFICE = "taxoffice";
	private static final String TOTF_WHSYJS_DECLARE_QUERY = "totf_whsyjs_declare_query";
	
	public static void initPeriod(IDataModel model, IFormView view, IPageCache cache, Long orgId) {
		Date declaredate = (Date) model.getValue(DECLAREDATE);
		// A null orgId returns before anything in the model or cache is changed.
		if(null == orgId) {
			return;
		}
		//设置税务机关
		DynamicObject taxMain = null;
		DynamicObject org = (DynamicObject) model.getValue(ORG);
		// The org id here comes from the model's "org" value, not from the orgId parameter.
		TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(org.getLong("id"));
		if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
			taxMain = result.getData();
			model.setValue(TAXOFFICE, taxMain.getLong("taxoffice.id"));
		}
		//获取纳税期限
		Date date = DateUtils.getFirstDateOfMonth(declaredate);
		String taxlimit = WhsyjsfUtils.getTaxlimit(orgId, date);
		// Both failure branches clear the declaration date in the model and in the cache, so later
		// reads see no date.
		if(null == taxlimit) {
			view.showTipNotification(ResManager.loadKDString("没有符合纳税期限的征收品目","WhsyjsfDeclareService_0","taxc-totf",new Object[0]));
			model.setValue(DECLAREDATE, null);
			cache.put(DECLAREDATE, null);
			return;
		}
		//获取所属期起始日期和结束日期
		Map<String, Date> map = WhsyjsfUtils.getStartAndEndDate(date,taxlimit);
		if(map.isEmpty()) {
			view.showTipNotification(ResManager.loadKDString("没有符合纳税期限的征收品目","WhsyjsfDeclareService_0","taxc-totf",new Object[0]));
			model.setValue(DECLAREDATE, null);
			cache.put(DECLAREDATE, null);
			return;
		}
		Date startdate = map.get("startdate");
		Date enddate = map.get("enddate");
		
		// The status stays "read" only when a matching record exists and its declaration date
		// equals the form's. It becomes "edit" in every other case.
		String operationStatus = "read";
		boolean refresh = false;
		Long sbbid;
		String sbbbillno;
		// This stays null when the main-data lookup failed, and it is then cached as the text
		// produced by String.valueOf.
		Long taxofficeid = null;
		if(taxMain != null) {
			taxofficeid = taxMain.getLong("taxoffice.id");
		}
		
		QFilter orgFilter = new QFilter(ORG,QCP.equals, orgId);
    	QFilter typeFilter = new QFilter("type",QCP.equals, "whsyjsf");
    	// The record must match both the start and the end of the period exactly.
    	QFilter periodFilter = new QFilter("skssqz",QCP.equals, enddate).and(new QFilter("skssqq",QCP.equals, startdate));
    	QFilter taxauthorityFilter = new QFilter("taxauthority",QCP.equals, taxofficeid);
    	
        DynamicObject nsrxx = QueryServiceHelper.queryOne("tcvat_nsrxx",
        		"id,billno,declaredate,taxauthority", new QFilter[] { orgFilter, typeFilter, periodFilter, taxauthorityFilter });
        if (nsrxx != null) {
        	if(!model.getValue(DECLAREDATE).equals(nsrxx.getDate(DECLAREDATE))) {
        		operationStatus = "edit";
        	}
        	sbbid = nsrxx.getLong("id");
        	sbbbillno = nsrxx.getString("billno");
        	Long taxoffice = nsrxx.getLong("taxauthority");
        	// When a record is found, its stored tax authority replaces the tax office set from
        	// main data earlier.
        	model.setValue(TAXOFFICE, taxoffice);
        } else {
        	operationStatus = "edit";
        	// The id and bill number come from the "totf_whsyjs_declare_query" sequence, and
        	// refresh is set only on this new-record path.
        	sbbid = DeclareServiceHelper.generateSBBId(TOTF_WHSYJS_DECLARE_QUERY);
        	sbbbillno = DeclareServiceHelper.generateSBBNo(TOTF_WHSYJS_DECLARE_QUERY);
        	refresh = true;
        }
        model.setValue("declarenumber", sbbbillno);
        model.setValue(DECLAREDATE, declaredate);
        // Every cached value is a string: dates go through DateUtils.format, and refresh becomes
        // "true" or "false".
        cache.put("sbbid", String.valueOf(sbbid));
        cache.put("sbbbillno", sbbbillno);
        cache.put(DECLAREDATE, DateUtils.format(declaredate));
        cache.put("skssqq", DateUtils.format(startdate));
        cache.put("skssqz", DateUtils.format(enddate));
        cache.put("operationStatus", operationStatus);
        cache.put("refresh", String.valueOf(refresh));
        cache.put(TAXOFFICE, String.valueOf(taxofficeid));
	}

}
