// Stand-in for the host platform's form metadata: what forms.properties declares about an entity's fields.
package kd.bos.mvc.form;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Lines of src/main/resources/forms.properties:
 * {@code entity.field=decimal} (new bills start at 0; {@code entity.entry.field} for entry rows),
 * {@code entity.field=currentorg} (new bills start with the request's org),
 * {@code entity.field=combo:value=name,...} (combo items),
 * {@code entity.entry=entry:field,...} (the fields that live on the entry's rows).
 */
public final class FormMetadata {

    private static final Properties LINES = new Properties();

    static {
        try (InputStream in = FormMetadata.class.getResourceAsStream("/forms.properties")) {
            if (in != null) {
                LINES.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private FormMetadata() {
    }

    /** The fields of this path (entity, or entity.entry) declared of this kind (decimal, currentorg). */
    public static Iterable<String> fields(String path, String kind) {
        return LINES.stringPropertyNames().stream()
                .filter(k -> k.startsWith(path + ".") && k.indexOf('.', path.length() + 1) < 0)
                .filter(k -> kind.equals(LINES.getProperty(k).trim()))
                .map(k -> k.substring(path.length() + 1))::iterator;
    }

    /** The raw text of a line, or null when there is none. */
    public static String line(String key) {
        return LINES.getProperty(key);
    }

    /**
     * The kind of a control that is not a field, from {@code entity.@controls=key:kind,...} (cardentry, largetext);
     * an entry without one is an entrygrid; null for anything else.
     */
    public static String controlKind(String entity, String key) {
        for (String item : LINES.getProperty(entity + ".@controls", "").split(",")) {
            String[] pair = item.trim().split(":", 2);
            if (pair.length == 2 && pair[0].equals(key)) {
                return pair[1].trim();
            }
        }
        return LINES.getProperty(entity + "." + key, "").trim().startsWith("entry:") ? "entrygrid" : null;
    }

    /** The value of key in a line {@code entity.@name=key:value,...}, or null. */
    private static String item(String entity, String name, String key) {
        for (String item : LINES.getProperty(entity + "." + name, "").split(",")) {
            String[] pair = item.trim().split(":", 2);
            if (pair.length == 2 && pair[0].equals(key)) {
                return pair[1].trim();
            }
        }
        return null;
    }

    /** The entity that a form id opens on ({@code formId.@form=entity}); the form id itself when none is declared. */
    public static String formEntity(String formId) {
        return LINES.getProperty(formId + ".@form", formId).trim();
    }

    /**
     * The classes that a line names ({@code key=class,...}): a form's plug-ins ({@code formId.@plugins}), an entity
     * operation's plug-ins ({@code entity.@op.key}) or an entity's import plug-ins ({@code entity.@import}).
     */
    public static List<Class<?>> classes(String key) {
        List<Class<?>> classes = new ArrayList<>();
        for (String name : LINES.getProperty(key, "").split(",")) {
            if (!name.isBlank()) {
                try {
                    classes.add(Class.forName(name.trim()));
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return classes;
    }

    /** The entry on whose current row a sub-entry's rows live ({@code entity.@subentries=sub:parent,...}), or null. */
    public static String parentEntry(String entity, String entryKey) {
        return entryKey == null ? null : item(entity, "@subentries", entryKey);
    }

    /** The operation that a click on this button or toolbar item starts ({@code entity.@buttons=key:operation,...}), or null. */
    public static String buttonOperation(String entity, String key) {
        return item(entity, "@buttons", key);
    }

    /**
     * An operation on an entry's rows ({@code entity.@entryops=key:newentry|deleteentry:entry,...}): {kind, entry};
     * null for any other operation.
     */
    public static String[] entryOperation(String entity, String operateKey) {
        String value = item(entity, "@entryops", operateKey);
        return value == null ? null : value.split(":", 2);
    }

    /** Whether forms.properties declares the operation a do-nothing one on this form ({@code entity.@donothing=save,...}). */
    public static boolean isDonothing(String entity, String operateKey) {
        for (String item : LINES.getProperty(entity + ".@donothing", "").split(",")) {
            if (item.trim().equals(operateKey)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isDecimal(String entity, String field) {
        return "decimal".equals(LINES.getProperty(entity + "." + field, "").trim());
    }

    /** Combo items (value to display name) of a field, or null when it is not a combo. */
    public static Map<String, String> combo(String entity, String field) {
        String line = LINES.getProperty(entity + "." + field, "").trim();
        if (!line.startsWith("combo:")) {
            return null;
        }
        Map<String, String> items = new LinkedHashMap<>();
        for (String item : line.substring(6).split(",")) {
            String[] pair = item.split("=", 2);
            items.put(pair[0].trim(), pair.length > 1 ? pair[1].trim() : pair[0].trim());
        }
        return items;
    }

    /** The entry a field lives on, or null for a header field. */
    public static String entryOf(String entity, String field) {
        for (String key : LINES.stringPropertyNames()) {
            String line = LINES.getProperty(key).trim();
            if (key.startsWith(entity + ".") && line.startsWith("entry:")) {
                for (String name : line.substring(6).split(",")) {
                    if (name.trim().equals(field)) {
                        return key.substring(entity.length() + 1);
                    }
                }
            }
        }
        return null;
    }
}
