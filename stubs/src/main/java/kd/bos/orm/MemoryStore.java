// Stand-in for the host platform's database: every saved row kept in memory for the life of the JVM.
package kd.bos.orm;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class MemoryStore {

    private static final Map<String, Map<Long, DynamicObject>> TABLES = new LinkedHashMap<>();
    /** Ids beyond the int range, as the host's are. */
    private static final AtomicLong IDS = new AtomicLong(3000000000000000000L);
    /** views.properties: the entities that read the rows of another entity (or of an entry of one). */
    private static final Properties VIEWS = properties("/views.properties");
    /** preset-rows.properties: the sibling module's preset rows, {@code entity.id=field=value,...}. */
    private static final Properties PRESET = properties("/preset-rows.properties");

    static {
        preset();
    }

    private static Properties properties(String resource) {
        Properties properties = new Properties();
        try (InputStream in = MemoryStore.class.getResourceAsStream(resource)) {
            if (in != null) {
                properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return properties;
    }

    /** Stores the preset rows: text values, a yyyy-MM-dd value as that day, under their ids. */
    private static void preset() {
        for (String key : new TreeSet<>(PRESET.stringPropertyNames())) {
            int dot = key.lastIndexOf('.');
            DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType(key.substring(0, dot)));
            row.set("id", Long.valueOf(key.substring(dot + 1)));
            for (String pair : PRESET.getProperty(key).split(",")) {
                if (pair.contains("=")) {
                    String value = pair.substring(pair.indexOf('=') + 1).trim();
                    row.set(pair.substring(0, pair.indexOf('=')).trim(), value.matches("\\d{4}-\\d{2}-\\d{2}")
                            ? Date.from(LocalDate.parse(value).atStartOfDay(ZoneId.systemDefault()).toInstant()) : value);
                }
            }
            put(row);
        }
    }

    /** Forgets every row, and the properties that the entity types have seen set; the preset rows are stored again. */
    public static synchronized void clear() {
        TABLES.clear();
        EntityMetadataCache.clear();
        preset();
    }

    public static long nextId() {
        return IDS.incrementAndGet();
    }

    /** The stored rows of an entity; those of a view are read from its base (see {@link #viewRows}). */
    public static synchronized List<DynamicObject> rows(String entity) {
        String base = VIEWS.getProperty(entity);
        return base == null ? new ArrayList<>(TABLES.getOrDefault(entity, Map.of()).values()) : viewRows(entity, base.trim());
    }

    /**
     * The rows of a view: {@code view=entity} reads the entity's rows, {@code view=entity.entry} the rows of that
     * entry of each of them. {@code view.field=basefield} gives a base field under the view's name, and
     * {@code view.entry=entity.field} makes the view's entry the rows of that entity whose field holds the row's
     * id: the view then gives one row per such row, its fields as entry.field (as the host's query entities do).
     */
    private static List<DynamicObject> viewRows(String view, String base) {
        List<DynamicObject> result = new ArrayList<>();
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(view);
        int dot = base.indexOf('.');
        for (DynamicObject row : rows(dot < 0 ? base : base.substring(0, dot))) {
            if (dot > 0) {
                row.getDynamicObjectCollection(base.substring(dot + 1)).forEach(entryRow -> result.add(copy(entryRow, type)));
                continue;
            }
            List<DynamicObject> viewRows = new ArrayList<>(List.of(copy(row, type)));
            for (String key : VIEWS.stringPropertyNames()) {
                if (!key.startsWith(view + ".")) {
                    continue;
                }
                String field = key.substring(view.length() + 1);
                String source = VIEWS.getProperty(key).trim();
                if (!source.contains(".")) {
                    viewRows.forEach(viewRow -> viewRow.values().put(field, row.get(source)));
                    continue;
                }
                String[] join = source.split("\\.");
                List<DynamicObject> joined = new ArrayList<>();
                for (DynamicObject other : rows(join[0])) {
                    if (String.valueOf(row.getPkValue()).equals(String.valueOf(other.get(join[1])))) {
                        joined.add(other);
                    }
                }
                viewRows.forEach(viewRow -> viewRow.values().remove(field));
                List<DynamicObject> grown = new ArrayList<>();
                for (DynamicObject viewRow : viewRows) {
                    for (DynamicObject other : joined) {
                        DynamicObject flat = copy(viewRow, type);
                        other.values().forEach((name, value) -> flat.values().put(field + "." + name, value));
                        grown.add(flat);
                    }
                }
                viewRows = joined.isEmpty() ? viewRows : grown;
            }
            result.addAll(viewRows);
        }
        return result;
    }

    /** The stored row of an entity (or view) with this id (Long, String or a data object), or null. */
    public static synchronized DynamicObject find(String entity, Object id) {
        Long key = toId(id);
        if (key == null || !VIEWS.containsKey(entity)) {
            return key == null ? null : TABLES.getOrDefault(entity, Map.of()).get(key);
        }
        return rows(entity).stream().filter(row -> key.equals(toId(row.getPkValue()))).findFirst().orElse(null);
    }

    /** Gives the row and its entry rows ids where they have none, and keeps a copy. */
    public static synchronized void put(DynamicObject row) {
        assignIds(row);
        TABLES.computeIfAbsent(row.getDataEntityType().getName(), k -> new LinkedHashMap<>())
                .put(toId(row.getPkValue()), copy(row));
    }

    public static synchronized boolean remove(String entity, Object id) {
        Long key = toId(id);
        return key != null && TABLES.getOrDefault(entity, Map.of()).remove(key) != null;
    }

    private static void assignIds(DynamicObject row) {
        if (toId(row.getPkValue()) == null || toId(row.getPkValue()) == 0L) {
            row.set("id", nextId());
        }
        for (Object value : row.values().values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(MemoryStore::assignIds);
            }
        }
    }

    public static DynamicObject copy(DynamicObject row) {
        return copy(row, row.getDataEntityType());
    }

    private static DynamicObject copy(DynamicObject row, DynamicObjectType type) {
        DynamicObject copy = new DynamicObject(type);
        row.values().forEach((name, value) -> {
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection source = (DynamicObjectCollection) value;
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(name);
                source.forEach(entryRow -> rows.add(copy(entryRow)));
            } else {
                copy.set(name, value);
            }
        });
        return copy;
    }

    private static Long toId(Object id) {
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).getPkValue();
        }
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        try {
            return id == null ? null : Long.valueOf(id.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** One stored row seen through one row (or none) of each entry that a query names, as a query sees it. */
    public static final class Match implements Function<String, Object> {
        public final DynamicObject row;
        private final Map<String, DynamicObject> entryRows;

        Match(DynamicObject row, Map<String, DynamicObject> entryRows) {
            this.row = row;
            this.entryRows = entryRows;
        }

        @Override
        public Object apply(String path) {
            String entry = path.split("\\.")[0];
            if (entryRows.containsKey(entry)) {
                DynamicObject entryRow = entryRows.get(entry);
                String rest = path.equals(entry) ? "id" : path.substring(entry.length() + 1);
                return entryRow == null ? null : read(entryRow, rest);
            }
            return read(row, path);
        }

        /** A reference whose row is not stored (id 0 = none) is seen as its id, as the database column holds it. */
        private static Object read(DynamicObject row, String path) {
            Object value = row.get(path);
            return value == null && !path.contains(".") ? row.get(path + "_id") : value;
        }
    }

    /**
     * The stored rows of an entity that pass all filters. A row is seen once per combination of rows of
     * the entries that a filter or a selected field names; an empty entry gives no entry row.
     */
    public static List<Match> match(String entity, List<String> paths, QFilter[] filters) {
        Set<String> read = new HashSet<>(paths);
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    filter.collectProperties(read);
                }
            }
        }
        List<Match> result = new ArrayList<>();
        for (DynamicObject row : rows(entity)) {
            List<Map<String, DynamicObject>> combos = new ArrayList<>(List.of(new LinkedHashMap<>()));
            read.stream().map(p -> p.split("\\.")[0]).distinct().sorted()
                    .filter(head -> row.values().get(head) instanceof DynamicObjectCollection)
                    .forEach(entry -> {
                        List<DynamicObject> entryRows = new ArrayList<>(row.getDynamicObjectCollection(entry));
                        if (entryRows.isEmpty()) {
                            entryRows.add(null);
                        }
                        List<Map<String, DynamicObject>> next = new ArrayList<>();
                        for (Map<String, DynamicObject> combo : combos) {
                            for (DynamicObject entryRow : entryRows) {
                                Map<String, DynamicObject> grown = new LinkedHashMap<>(combo);
                                grown.put(entry, entryRow);
                                next.add(grown);
                            }
                        }
                        combos.clear();
                        combos.addAll(next);
                    });
            for (Map<String, DynamicObject> combo : combos) {
                Match match = new Match(row, combo);
                boolean pass = true;
                if (filters != null) {
                    for (QFilter filter : filters) {
                        pass &= filter == null || filter.test(match);
                    }
                }
                if (pass) {
                    result.add(match);
                }
            }
        }
        return result;
    }
}
