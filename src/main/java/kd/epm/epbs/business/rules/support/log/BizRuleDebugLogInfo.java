package kd.epm.epbs.business.rules.support.log;

/**
 * One line a rule script logged, with its level.
 */
public class BizRuleDebugLogInfo {

    private final BizRuleDebugLogInfoEnum level;
    private final String info;

    /**
     * Both are kept as given. Nothing checks that level or info is non-null.
     */
    public BizRuleDebugLogInfo(BizRuleDebugLogInfoEnum level, String info) {
        this.level = level;
        this.info = info;
    }

    public BizRuleDebugLogInfoEnum getLevel() {
        return level;
    }

    public String getInfo() {
        return info;
    }
}
