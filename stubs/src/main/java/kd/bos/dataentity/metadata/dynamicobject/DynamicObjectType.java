// Stand-in for the host platform's entity type: a name, the properties set so far, and the declared references.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {

    private static final Properties REFERENCES = new Properties();

    static {
        try (InputStream in = DynamicObjectType.class.getResourceAsStream("/references.properties")) {
            if (in != null) {
                REFERENCES.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private final String name;
    private final String path;
    private final Map<String, Class<?>> properties = new LinkedHashMap<>();
    private final Map<String, DynamicObjectType> entries = new HashMap<>();

    public DynamicObjectType(String name) {
        this(name, name);
    }

    private DynamicObjectType(String name, String path) {
        this.name = name;
        this.path = path;
    }

    /** The type of a query's flat rows: named after the entity, but its fields hold ids and refer to nothing. */
    public static DynamicObjectType flat(String name) {
        return new DynamicObjectType(name, "#query." + name);
    }

    public String getName() {
        return name;
    }

    /** The entity that a field refers to, as declared in references.properties, or null. */
    public String getReference(String field) {
        return REFERENCES.getProperty(path + "." + field);
    }

    public synchronized DynamicObjectType entryType(String entryName) {
        return entries.computeIfAbsent(entryName, n -> new DynamicObjectType(n, path + "." + n));
    }

    /**
     * Properties become known only as values are set, typed by the first non-null value; the
     * platform's type lists every field declared in metadata.
     */
    public synchronized void register(String property, Object value) {
        Class<?> kind = properties.get(property);
        if (kind == null || kind == Object.class) {
            properties.put(property, value == null ? Object.class : value.getClass());
        }
    }

    public synchronized DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection collection = new DataEntityPropertyCollection();
        properties.forEach((property, kind) -> collection.add(new IDataEntityProperty() {
            @Override
            public String getName() {
                return property;
            }

            @Override
            public Class<?> getPropertyType() {
                return kind;
            }
        }));
        return collection;
    }

    public IDataEntityProperty getProperty(String property) {
        return getProperties().get(property);
    }
}
