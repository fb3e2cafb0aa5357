// Stand-in of the host platform's service factory, written for this project: the platform's own services by name,
// in this process.
package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;

public final class ServiceFactory {
    /** The coding rules set up in this process, by entity; an entity without one has no rule. */
    public static final Map<String, CodeRuleInfo> CODE_RULES = new ConcurrentHashMap<>();

    private static final Map<String, AtomicLong> SEQUENCES = new ConcurrentHashMap<>();

    private static final ICodeRuleService CODE_RULE_SERVICE = new ICodeRuleService() {
        @Override
        public CodeRuleInfo getCodeRule(String entityName, DynamicObject dataEntity, String orgId) {
            return CODE_RULES.get(entityName);
        }

        @Override
        public String getNumber(String entityName, DynamicObject dataEntity, String orgId) {
            return CODE_RULES.get(entityName).getPrefix()
                    + SEQUENCES.computeIfAbsent(entityName, k -> new AtomicLong()).incrementAndGet();
        }
    };

    private ServiceFactory() {
    }

    /** The platform service of the name, or null when the platform has none. */
    public static Object getService(String name) {
        return "ICodeRuleService".equals(name) ? CODE_RULE_SERVICE : null;
    }
}
