/*
 * Keeps a single instance behind a private constructor and offers a static executeRules entry
 * point.
 */
package kd.epm.epbs.business.rules.webapi;

/**
 * 业务规则执行服务
 */
public class RulesService {
    private final static RulesService RULES_SERVICE = new RulesService();
    private RulesService() {
    }

    public static void executeRules() {

    }
}
