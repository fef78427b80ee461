/*
 * Builds the request model for a new declaration of this levy. The filing period is derived from
 * the month of the declaration date and the tax period of the first entry passed in. The request
 * is rejected with a KDBizException when no period can be derived, when a declaration already
 * exists for that org, template type and period, when no template is found, or when the period has
 * no ledger data. Once every check passes, a fresh id and bill number are generated and placed in
 * the model together with the period, template and business values.
 */
package kd.taxc.totf.business.declare.impl;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.taxc.bdtaxr.business.service.taxdeclare.DeclareTemplateService;
import kd.taxc.bdtaxr.business.serviceImpl.taxdeclare.DeclareTemplateServiceImpl;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.totf.business.account.WhsyjsfAccountServiceHelper;
import kd.taxc.totf.business.declare.IDeclareService;
import kd.taxc.totf.common.utils.WhsyjsfUtils;

public class WhsyjsfDeclareServiceImpl implements IDeclareService {

	/**
	 * One shared instance serves all calls, since it is held in a static field.
	 */
	private static DeclareTemplateService declareTemplateService = new DeclareTemplateServiceImpl();
	
	@Override
	public DeclareRequestModel builderRequestModel(List<DynamicObject> qtsfEntitys, String orgId,
			String templateType, Date declareDate, Object taxoffice,String taxcatetory) {
		Date monthStart = DateUtils.getFirstDateOfMonth(declareDate);
		DeclareRequestModel requestModel = new DeclareRequestModel();
		// Only the first entry's tax period is used. An empty list makes get(0) throw
		// IndexOutOfBoundsException.
		DynamicObject qtsfEntity = qtsfEntitys.get(0);
		
		Map<String, Date> map = WhsyjsfUtils.getStartAndEndDate(monthStart, qtsfEntity.getString("taxperiod"));
		if(map.isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("文化事业建设费申报没有符合的征收品目", "WhsyjsfDeclareServiceImpl_0",
					"taxc-totf", new Object[0]));
		}
		Date startdate = map.get("startdate");
		Date enddate = map.get("enddate");
		// The duplicate check runs before the template lookup, so an existing declaration is
		// reported first.
		DynamicObject existingDeclaration = YbnsrService.queryYbnsr(orgId, templateType, DateUtils.format(startdate), DateUtils.format(enddate), null);
		if (existingDeclaration != null) {
			throw new KDBizException(ResManager.loadKDString("该组织已存在对应属期的文化事业建设费申报数据", "WhsyjsfDeclareServiceImpl_1",
					"taxc-totf", new Object[0]));
		}
		// The template is chosen by template type, org and period. A null result is treated as no
		// template.
		Long templateId = declareTemplateService.getTemplateId(templateType, orgId, startdate, enddate);
		if (templateId == null) {
			throw new KDBizException(ResManager.loadKDString("未查询到对应的文化事业建设费申报模板", "WhsyjsfDeclareServiceImpl_2",
					"taxc-totf", new Object[0]));
		}
		//验证存在征收品目所属期的台账数据
		boolean existWhsyjsAccount= WhsyjsfAccountServiceHelper.existWhsyjsfAccount(orgId,taxoffice,startdate,enddate);
		if(!existWhsyjsAccount) {
			throw new KDBizException(ResManager.loadKDString("该组织不存在符合当前属期的台账数据", "WhsyjsfDeclareServiceImpl_3",
					"taxc-totf", new Object[0]));
		}
		// The id and bill number are generated only after every check passes, so a rejected
		// request produces neither.
		Long sbbid = DeclareServiceHelper.generateSBBId("totf_whsyjs_declare_query");
		String sbbbillno = DeclareServiceHelper.generateSBBNo("totf_whsyjs_declare_query");
		requestModel.setOrgId(Long.valueOf(orgId));
		requestModel.setId(sbbid);
		requestModel.setSkssqq(DateUtils.format(startdate));
		requestModel.setSkssqz(DateUtils.format(enddate));
		requestModel.setBillNo(sbbbillno);
		requestModel.setTemplateId(templateId);
		requestModel.setTemplateType(templateType);
		// Refresh is always TRUE here because this path only creates new declarations.
		requestModel.setRefresh(Boolean.TRUE);
		requestModel.addBusinessValue("declaredate", DateUtils.format(declareDate));
		requestModel.addBusinessValue("billno", sbbbillno);
		// taxoffice must be non-null, since toString is called on it. The extend params keep the
		// raw object under "taxauthority" instead.
		requestModel.addBusinessValue("taxoffice", taxoffice.toString());
		Map<String, Object> extendParams = new HashMap<>();
		// The extend params repeat the declaration date and bill number from the business values,
		// in the same formatted form.
		extendParams.put("declaredate", DateUtils.format(declareDate));
		extendParams.put("billno", sbbbillno);
		extendParams.put("taxauthority", taxoffice);
		requestModel.setExtendParams(extendParams);
		return requestModel;
	}

}
