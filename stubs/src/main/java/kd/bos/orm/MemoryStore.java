// Stand-in for the host platform's database: every saved row kept in memory for the life of the JVM.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class MemoryStore {

    private static final Map<String, Map<Long, DynamicObject>> TABLES = new LinkedHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(100000L);

    /** Forgets every row, and the properties that the entity types have seen set. */
    public static synchronized void clear() {
        TABLES.clear();
        EntityMetadataCache.clear();
    }

    public static long nextId() {
        return IDS.incrementAndGet();
    }

    public static synchronized List<DynamicObject> rows(String entity) {
        return new ArrayList<>(TABLES.getOrDefault(entity, Map.of()).values());
    }

    /** The stored row of an entity with this id (Long, String or a data object), or null. */
    public static synchronized DynamicObject find(String entity, Object id) {
        Long key = toId(id);
        return key == null ? null : TABLES.getOrDefault(entity, Map.of()).get(key);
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
        DynamicObject copy = new DynamicObject(row.getDataEntityType());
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
