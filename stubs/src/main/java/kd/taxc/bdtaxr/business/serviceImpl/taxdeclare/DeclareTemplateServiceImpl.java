// Replacement for the sibling tax module's declaration-template service: templates read from declare-templates.properties.
package kd.taxc.bdtaxr.business.serviceImpl.taxdeclare;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Date;
import java.util.Properties;

import kd.taxc.bdtaxr.business.service.taxdeclare.DeclareTemplateService;

public class DeclareTemplateServiceImpl implements DeclareTemplateService {

    private static final Properties TEMPLATES = new Properties();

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

    /** The entity that holds the headers of the declarations of this template type, or null. */
    public static String getMainEntity(String templateType) {
        return TEMPLATES.getProperty(templateType + ".main");
    }
}
