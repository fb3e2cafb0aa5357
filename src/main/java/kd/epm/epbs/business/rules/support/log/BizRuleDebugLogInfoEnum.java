/*
 * Two levels that tag script debug entries, each pairing a text name with a number: DEBUG is 1 and
 * LOG is 2.
 */
package kd.epm.epbs.business.rules.support.log;

public enum BizRuleDebugLogInfoEnum {

    /**
     * debug级别日志
     */
    DEBUG("debug", 1),
    /**
     * log级别日志
     */
    LOG("log", 2);

    private String name;
    private int level;

    public String getName() {
        return name;
    }

    public int getLevel() {
        return level;
    }

    private BizRuleDebugLogInfoEnum(String name, int level) {
        this.name = name;
        this.level = level;
    }
}
