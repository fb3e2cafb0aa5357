package kd.epm.epbs.business.rules.api;

/**
 * 规则定义读取服务
 */
public interface RuleDefinitionReader {
}
