// Replacement for the sibling tax module's import of a declaration from a sheet.
package kd.taxc.bdtaxr.common.refactor.declare;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.taxc.bdtaxr.business.service.DeclareService;
import kd.taxc.bdtaxr.business.serviceImpl.taxdeclare.DeclareTemplateServiceImpl;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.refactor.template.DeclareSheetEngine;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.ImportDataVo;

/**
 * The parsed cells of a sheet are keyed "entity#row#field". Row 1 of the template's main entity is the
 * declaration's header (org, skssqq, skssqz, declaredate, taxauthority); the rows of any other entity become the
 * declaration's rows of that dynamic table. The template's handler ({@code <type>.importhandler} in
 * declare-templates.properties) checks and completes the cells first and numbers the declaration.
 */
public class DeclareExcelImporter {

    /** Imports one declaration; gives its id. A KDBizException rejects the import with its message. */
    public static Long importDeclare(String templateType, Map<String, String> cells) {
        String main = DeclareTemplateServiceImpl.getMainEntity(templateType);
        if (main == null) {
            throw new KDBizException(ResManager.loadKDString("没有该类型的申报模板。", "DeclareExcelImporter_0", "taxc-bdtaxr"));
        }
        Map<String, String> values = new HashMap<>(cells);
        String handlerType = DeclareTemplateServiceImpl.getTemplateConfig(templateType, "importhandler");
        ImportExcelHandler handler = handlerType == null ? null : (ImportExcelHandler) DeclareSheetEngine.newInstance(handlerType);
        if (handler != null) {
            handler.initImportData(new ImportDataVo(), values);
        }
        String head = main + "#1#";
        String org = values.get(head + "org");
        if (org == null || org.trim().isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("导入的申报表没有税务组织。", "DeclareExcelImporter_1", "taxc-bdtaxr"));
        }
        Long id = DeclareServiceHelper.generateSBBId(main);
        String skssqz = day(values.get(head + "skssqz"));
        DeclareRequestModel model = new DeclareRequestModel();
        model.setId(id);
        model.setBillNo(handler == null ? DeclareServiceHelper.generateSBBNo(main) : handler.getBillNo(String.valueOf(id), skssqz));
        model.setTemplateType(templateType);
        model.setOrgId(Long.valueOf(org.trim()));
        model.setSkssqq(day(values.get(head + "skssqq")));
        model.setSkssqz(skssqz);
        model.setTemplateId(new DeclareTemplateServiceImpl().getTemplateId(templateType, org, null, null));
        model.setRefresh(Boolean.TRUE);
        model.addBusinessValue("declaredate", day(values.get(head + "declaredate")));
        model.addBusinessValue("taxoffice", values.get(head + "taxauthority"));
        String error = DeclareService.generate(model, false);
        if (error != null) {
            throw new KDBizException(error);
        }
        Map<String, Map<Integer, Map<String, Object>>> tables = new LinkedHashMap<>();
        values.forEach((key, value) -> {
            String[] parts = key.split("#");
            if (parts.length == 3 && !parts[0].equals(main)) {
                tables.computeIfAbsent(parts[0], k -> new TreeMap<>())
                        .computeIfAbsent(Integer.valueOf(parts[1]), k -> new HashMap<>()).put(parts[0] + "#" + parts[2], value);
            }
        });
        tables.forEach((table, rows) -> DeclareSheetEngine.saveRows(table, id, new ArrayList<>(rows.values())));
        return id;
    }

    /** A date cell as "yyyy-MM-dd"; the Chinese pattern when the text has 日. */
    private static String day(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        return DateUtils.format(text.contains("日") ? DateUtils.stringToDate(text.trim(), DateUtils.YYYYMMDD_CHINESE)
                : DateUtils.stringToDate(text.trim()));
    }
}
