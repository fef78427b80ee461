// Replacement for the sibling tax module's declaration-template engine: generates a declaration and fills its dynamic rows.
package kd.taxc.bdtaxr.common.refactor.template;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.business.serviceImpl.taxdeclare.DeclareTemplateServiceImpl;
import kd.taxc.bdtaxr.common.declare.initparam.DefaultInitParams;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

/**
 * A template's settings in declare-templates.properties: {@code <type>.rows=table:pluginClass,...} (its dynamic
 * tables and the plug-ins that fetch their rows) and {@code <type>.initparams=class} (a DefaultInitParams whose
 * buildBizParam gives the plug-ins' parameters; DefaultInitParams itself when not named). A dynamic table's rows
 * are stored as rows of the table's entity, each with the declaration's id in "sbbid".
 */
public class DeclareSheetEngine {

    /** Creates the declaration of the request (rebuilds it on refresh) with its rows, through the declaration service; the error message, or null. */
    public static String generate(DeclareRequestModel model) {
        String json = (String) DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "DeclareService", "generateSbb",
                SerializationUtils.toJsonString(model));
        String error = SerializationUtils.fromJsonString(json, DeclareResponseModel.class).getErrorMessage();
        return error == null || error.trim().isEmpty() ? null : error;
    }

    /** Runs the template's dynamic-row plug-ins and keeps what each gives as the declaration's rows of its table (DeclareService). */
    public static void fillRows(DeclareRequestModel model) {
        String rows = DeclareTemplateServiceImpl.getTemplateConfig(model.getTemplateType(), "rows");
        if (rows == null || rows.isEmpty()) {
            return;
        }
        Map<String, Object> params = new HashMap<>(initParams(model.getTemplateType()).buildBizParam(model));
        if (model.getExtendParams() != null) {
            params.putAll(model.getExtendParams());
        }
        params.put("sbbid", model.getId());
        BussinessParamsVo vo = new BussinessParamsVo(model.getOrgId() == null ? null : String.valueOf(model.getOrgId()), params);
        for (String item : rows.split(",")) {
            String[] pair = item.split(":");
            AbstractDynamicListBasePlugin plugin = (AbstractDynamicListBasePlugin) newInstance(pair[1].trim());
            saveRows(pair[0].trim(), model.getId(), plugin.query(vo));
        }
    }

    /** Replaces the declaration's rows of a dynamic table; of each map only the keys "table#field" are kept. */
    public static void saveRows(String table, Long sbbid, List<Map<String, Object>> rows) {
        DeleteServiceHelper.delete(table, new QFilter[]{new QFilter("sbbid", "=", sbbid)});
        List<DynamicObject> saved = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            DynamicObject stored = BusinessDataServiceHelper.newDynamicObject(table);
            stored.set("sbbid", sbbid);
            row.forEach((key, value) -> {
                if (key.startsWith(table + "#")) {
                    stored.set(key.substring(table.length() + 1), value);
                }
            });
            saved.add(stored);
        }
        if (!saved.isEmpty()) {
            SaveServiceHelper.save(saved.toArray(new DynamicObject[0]));
        }
    }

    private static DefaultInitParams initParams(String templateType) {
        String type = DeclareTemplateServiceImpl.getTemplateConfig(templateType, "initparams");
        return type == null ? new DefaultInitParams() : (DefaultInitParams) newInstance(type);
    }

    public static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + className, e);
        }
    }
}
