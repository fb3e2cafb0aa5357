package kd.epm.epbs.business.rules.models;

/**
 * <pre>
 *     业务规则取数因子：维度及其成员
 * </pre>
 */
public class RuleFactor extends RuleDimension {
}
