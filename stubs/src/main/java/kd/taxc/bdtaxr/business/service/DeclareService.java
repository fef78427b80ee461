// Replacement for the sibling tax module's declaration service: generateSbb creates the declaration of a request.
package kd.taxc.bdtaxr.business.service;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.business.serviceImpl.taxdeclare.DeclareTemplateServiceImpl;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.refactor.template.DeclareSheetEngine;
import kd.taxc.bdtaxr.common.taxdeclare.dto.TaxableListDto;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * The declaration is a header in the template's main entity (declare-templates.properties) under
 * the request's id: billno, org, type, period, declaredate and taxauthority, not yet declared nor
 * paid. The items of the request (business value `zspm`, a JSON array of sheet rows whose keys
 * end in `#zspm`, `#startdate`, `#enddate`) become its `entryentity` rows; `templatetype` is the
 * template's row. The sheet rows are then fetched by the template's row plug-ins. An existing
 * declaration is rebuilt only when the request asks for a refresh.
 */
public class DeclareService {

    public static String generateSbb(String json) {
        DeclareResponseModel response = new DeclareResponseModel();
        response.setErrorMessage(generate(SerializationUtils.fromJsonString(json, DeclareRequestModel.class), true));
        return SerializationUtils.toJsonString(response);
    }

    /** Creates (on refresh rebuilds) the declaration, with its sheet rows when asked; the error message, or null. */
    public static String generate(DeclareRequestModel model, boolean fetchRows) {
        String entity = DeclareTemplateServiceImpl.getMainEntity(model.getTemplateType());
        if (entity == null || model.getTemplateId() == null || model.getId() == null) {
            return "No declaration template of type " + model.getTemplateType() + ".";
        }
        DynamicObject header = BusinessDataServiceHelper.loadSingle(model.getId(), entity);
        if (header != null && !Boolean.TRUE.equals(model.getRefresh())) {
            return null;
        }
        if (header == null) {
            header = BusinessDataServiceHelper.newDynamicObject(entity);
            header.set("id", model.getId());
        }
        header.set("billno", model.getBillNo());
        header.set("org", model.getOrgId());
        header.set("type", model.getTemplateType());
        header.set("templatetype", DeclareTemplateServiceImpl.getTemplate(model.getTemplateType()));
        header.set("skssqq", DateUtils.stringToDate(model.getSkssqq()));
        header.set("skssqz", DateUtils.stringToDate(model.getSkssqz()));
        header.set("declaredate", DateUtils.stringToDate(model.getBusinessValue("declaredate")));
        header.set("taxauthority", taxAuthority(model));
        header.set("billstatus", "A");
        header.set("declarestatus", TaxableListDto.DECLARESTATUS_WBZ);
        header.set("paystatus", TaxableListDto.PAYSTATUS_WJK);
        DynamicObjectCollection items = header.getDynamicObjectCollection("entryentity");
        items.clear();
        String rows = model.getBusinessValue("zspm");
        if (rows != null && !rows.trim().isEmpty()) {
            for (Object row : JSON.parseArray(rows)) {
                DynamicObject item = items.addNew();
                for (Map.Entry<String, Object> cell : ((JSONObject) row).entrySet()) {
                    String field = cell.getKey().substring(cell.getKey().indexOf('#') + 1);
                    if ("zspm".equals(field)) {
                        item.set("zspm", cell.getValue());
                    } else if ("startdate".equals(field) || "enddate".equals(field)) {
                        item.set(field, DateUtils.stringToDate(String.valueOf(cell.getValue())));
                    }
                }
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{header});
        if (fetchRows) {
            DeclareSheetEngine.fillRows(model);
        }
        return null;
    }

    /** The tax office: extend param `taxauthority`, otherwise business value `taxoffice`. */
    private static Long taxAuthority(DeclareRequestModel model) {
        Object office = model.getExtendParams() == null ? null : model.getExtendParams().get("taxauthority");
        if (office == null) {
            office = model.getBusinessValue("taxoffice");
        }
        return office == null || office.toString().trim().isEmpty() ? null : Long.valueOf(office.toString().trim());
    }
}
