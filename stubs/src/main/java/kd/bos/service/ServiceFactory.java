// Stand-in for the host platform's service factory: the host services by interface.
package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;

public class ServiceFactory {

    private static final ICodeRuleService CODE_RULE = new CodeRuleService();

    public static Object getService(Class<?> type) {
        if (type == ICodeRuleService.class) {
            return CODE_RULE;
        }
        throw new UnsupportedOperationException("No service " + type.getName());
    }

    /** One sequence per entity; a number is the entity's name and a six-digit count. */
    private static final class CodeRuleService implements ICodeRuleService {

        private final Map<String, AtomicLong> used = new ConcurrentHashMap<>();

        @Override
        public String readNumber(String entity, DynamicObject bill, String orgId) {
            return number(entity, used.computeIfAbsent(entity, k -> new AtomicLong()).get() + 1);
        }

        /**
         * Bill and org id are ignored here: one count runs per entity, where the host numbers by
         * the entity's configured code rule.
         */
        @Override
        public String getNumber(String entity, DynamicObject bill, String orgId) {
            return number(entity, used.computeIfAbsent(entity, k -> new AtomicLong()).incrementAndGet());
        }

        private static String number(String entity, long count) {
            return String.format("%s-%06d", entity.toUpperCase(), count);
        }
    }
}
