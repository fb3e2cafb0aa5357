package kd.epm.epbs.business.rules.support;

/**
 * <pre>
 *     js文件规则定义表单读取器
 * </pre>
 */
public class JsFileRuleDefinitionReader extends AbstractRuleDefinitionReader   {
}
