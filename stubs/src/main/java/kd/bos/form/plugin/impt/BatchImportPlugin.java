// Stand-in for the host platform's batch import plug-in base: beforeSave then save on the same rows, save writing bills.
package kd.bos.form.plugin.impt;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.mvc.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public abstract class BatchImportPlugin {

    /** The user imports a sheet into the entity: the import plug-in that forms.properties names ({@code entity.@import}) runs it. */
    public static ApiResult importData(String entity, List<ImportBillData> rows, ImportLogger logger) {
        try {
            return ((BatchImportPlugin) FormMetadata.classes(entity + ".@import").get(0).getDeclaredConstructor().newInstance())
                    .importData(rows, logger);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The host's import runner: beforeSave, then save, on the same list. */
    public final ApiResult importData(List<ImportBillData> rows, ImportLogger logger) {
        beforeSave(rows, logger);
        return save(rows, logger);
    }

    protected void beforeSave(List<ImportBillData> rows, ImportLogger logger) {
    }

    /** Each row becomes a bill of its entity, saved through the entity's save operation; rows that fail are logged, and the rest go on. */
    protected ApiResult save(List<ImportBillData> rows, ImportLogger logger) {
        int saved = 0;
        for (ImportBillData row : rows) {
            String entity = row.getEntityMapping().getEntityType().getName();
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
            String error = fill(entity, bill, row.getData());
            if (error == null) {
                error = saveBill(entity, bill);
            }
            if (error == null) {
                saved++;
            } else {
                logger.log(row.getStartIndex(), error).fail();
            }
        }
        ApiResult result = new ApiResult();
        result.setSuccess(saved == rows.size());
        result.setMessage(saved + "/" + rows.size());
        return result;
    }

    /** Null when the entity's save operation saves the bill, else why not: its message, or what it threw. */
    private static String saveBill(String entity, DynamicObject bill) {
        try {
            OperationResult result = OperationServiceHelper.executeOperate("save", entity, new DynamicObject[]{bill});
            return result.isSuccess() ? null : result.getMessage();
        } catch (RuntimeException e) {
            return String.valueOf(e.getMessage());
        }
    }

    /** Basedata by the keys of its nested object (only importprop's key when given); dates and decimals from text. */
    private static String fill(String entity, DynamicObject bill, JSONObject data) {
        for (Map.Entry<String, Object> field : data.entrySet()) {
            String key = field.getKey();
            Object value = field.getValue();
            if (value instanceof JSONObject) {
                String ref = bill.getDataEntityType().getReference(key);
                if (ref == null) {
                    throw new IllegalStateException(entity + "." + key + " is not declared in references.properties");
                }
                JSONObject keys = (JSONObject) value;
                String prop = keys.getString("importprop");
                List<QFilter> filters = new ArrayList<>();
                keys.forEach((k, v) -> {
                    if (!"importprop".equals(k) && (prop == null || prop.equals(k))) {
                        filters.add(new QFilter(k, "=", v));
                    }
                });
                DynamicObject found = QueryServiceHelper.queryOne(ref, "id", filters.toArray(new QFilter[0]));
                if (found == null) {
                    return "引入时找不到" + key + "：" + keys.toJSONString();
                }
                bill.set(key, found.getLong("id"));
            } else {
                bill.set(key, convert(entity, key, value));
            }
        }
        return null;
    }

    private static Object convert(String entity, String key, Object value) {
        if (value instanceof Number && !(value instanceof BigDecimal)) {
            return "id".equals(key) || key.endsWith("_id") ? (Object) ((Number) value).longValue() : new BigDecimal(value.toString());
        }
        if (!(value instanceof String)) {
            return value;
        }
        String text = ((String) value).trim();
        if (FormMetadata.isDecimal(entity, key)) {
            return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text.replace(",", ""));
        }
        if (text.matches("\\d{4}-\\d{1,2}-\\d{1,2}")) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            format.setLenient(false);
            try {
                return format.parse(text);
            } catch (ParseException e) {
                return value;
            }
        }
        return value;
    }
}
