// Replacement for the sibling tax module's declaration helper: new ids and bill numbers of declarations.
package kd.taxc.bdtaxr.common.declare.helper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

public class DeclareServiceHelper {

    private static final Map<String, AtomicLong> NUMBERS = new ConcurrentHashMap<>();

    /** A new id from the store's sequence. */
    public static Long generateSBBId(String entity) {
        return MemoryStore.nextId();
    }

    /** A new bill number of the entity: "SBB", today as yyyyMMdd, and a six-digit sequence of that entity. */
    public static String generateSBBNo(String entity) {
        long next = NUMBERS.computeIfAbsent(entity, k -> new AtomicLong()).incrementAndGet();
        return String.format("SBB%s%06d", new SimpleDateFormat("yyyyMMdd").format(new Date()), next);
    }

    /** The number of a bill of the entity; it follows the same sequence whatever the bill and org. */
    public static String generateSBBNo(String entity, DynamicObject bill, String orgId) {
        return generateSBBNo(entity);
    }
}
