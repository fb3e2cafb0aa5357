// Stand-in of the host platform's coding rule, written for this project.
package kd.bos.coderule.api;

/**
 * A coding rule of an entity: new numbers are its prefix followed by a running number.
 */
public class CodeRuleInfo {
    private final String prefix;

    public CodeRuleInfo(String prefix) {
        this.prefix = prefix;
    }

    public String getPrefix() {
        return prefix;
    }
}
