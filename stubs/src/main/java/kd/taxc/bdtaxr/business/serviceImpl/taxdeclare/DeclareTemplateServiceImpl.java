// Replacement for the sibling tax module's declaration-template service: templates read from declare-templates.properties.
package kd.taxc.bdtaxr.business.serviceImpl.taxdeclare;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Date;
import java.util.Properties;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.business.service.taxdeclare.DeclareTemplateService;

public class DeclareTemplateServiceImpl implements DeclareTemplateService {

    private static final Properties TEMPLATES = new Properties();
    private static final String TEMPLATE = "bdtaxr_template";

    static {
        try (InputStream in = DeclareTemplateServiceImpl.class.getResourceAsStream("/declare-templates.properties")) {
            if (in != null) {
                TEMPLATES.load(in);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** One template per type serves every org and period. */
    @Override
    public Long getTemplateId(String templateType, String orgId, Date start, Date end) {
        String id = TEMPLATES.getProperty(templateType + ".id");
        return id == null ? null : Long.valueOf(id.trim());
    }

    /** Another setting of the template type (rows, initparams, importhandler, form), or null. */
    public static String getTemplateConfig(String templateType, String key) {
        String value = TEMPLATES.getProperty(templateType + "." + key);
        return value == null ? null : value.trim();
    }

    /** The header entities of all templates. */
    public static java.util.Set<String> getMainEntities() {
        java.util.Set<String> entities = new java.util.LinkedHashSet<>();
        TEMPLATES.stringPropertyNames().stream().filter(key -> key.endsWith(".main"))
                .forEach(key -> entities.add(TEMPLATES.getProperty(key).trim()));
        return entities;
    }

    /** The id of the template's row (bdtaxr_template: that id, number = the type), kept in the store on first use; null without one. */
    public static Long getTemplate(String templateType) {
        String id = TEMPLATES.getProperty(templateType + ".id");
        if (id == null) {
            return null;
        }
        Long key = Long.valueOf(id.trim());
        if (BusinessDataServiceHelper.loadSingle(key, TEMPLATE) == null) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(TEMPLATE);
            row.set("id", key);
            row.set("number", templateType);
            SaveServiceHelper.save(new DynamicObject[]{row});
        }
        return key;
    }

    /** The entity that holds the headers of the declarations of this template type, or null. */
    public static String getMainEntity(String templateType) {
        return TEMPLATES.getProperty(templateType + ".main");
    }
}
