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
import kd.bos.orm.query.QFilter;

public class MemoryStore {

    private static final Map<String, Map<Long, DynamicObject>> TABLES = new LinkedHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(100000L);

    public static synchronized void clear() {
        TABLES.clear();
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

    /** One stored row seen through one of its entry rows (or none), as a query sees it. */
    public static final class Match implements Function<String, Object> {
        public final DynamicObject row;
        private final String entry;
        private final DynamicObject entryRow;

        Match(DynamicObject row, String entry, DynamicObject entryRow) {
            this.row = row;
            this.entry = entry;
            this.entryRow = entryRow;
        }

        @Override
        public Object apply(String path) {
            if (entry != null && (path.equals(entry) || path.startsWith(entry + "."))) {
                String rest = path.equals(entry) ? "id" : path.substring(entry.length() + 1);
                return entryRow == null ? null : entryRow.get(rest);
            }
            return row.get(path);
        }
    }

    /**
     * The stored rows of an entity that pass all filters. A row whose entry is named by a filter or a
     * selected field is seen once per entry row; an empty entry gives one match with no entry row.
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
            String entry = read.stream().map(p -> p.split("\\.")[0])
                    .filter(head -> row.values().get(head) instanceof DynamicObjectCollection)
                    .findFirst().orElse(null);
            List<Match> seen = new ArrayList<>();
            if (entry == null || row.getDynamicObjectCollection(entry).isEmpty()) {
                seen.add(new Match(row, entry, null));
            } else {
                row.getDynamicObjectCollection(entry).forEach(entryRow -> seen.add(new Match(row, entry, entryRow)));
            }
            for (Match match : seen) {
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
