/*
 * Runs a Rules set with an argument map; the one-argument form passes a new empty HashMap.
 */
package kd.epm.epbs.business.rules.api;

import java.util.HashMap;
import java.util.Map;

public interface RuleExecutor {

    /**
     * 执行规则逻辑
     * @param rules
     * @param args
     */
    void execute(Rules rules, Map<String, Object> args);

    default void execute(Rules rules) {
        execute(rules, new HashMap<>());
    }

}
