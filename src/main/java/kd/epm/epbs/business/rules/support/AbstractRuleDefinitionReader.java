/*
 * Abstract base that adds nothing to RuleDefinitionReader; JsFileRuleDefinitionReader extends it.
 */
package kd.epm.epbs.business.rules.support;

import kd.epm.epbs.business.rules.api.RuleDefinitionReader;

public abstract class AbstractRuleDefinitionReader implements RuleDefinitionReader {
}
