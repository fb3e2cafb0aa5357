/*
 * Base for rule functions whose value is keyed by the formula's UUID: fillBack reads the result
 * map under that key, and getName reads the name from the class's RuleFunction annotation once and
 * caches it.
 */
package kd.epm.epbs.business.rules.support.formulas;

import java.util.Map;
import java.util.Objects;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.business.rules.annotation.RuleFunction;

public class RuleFormula extends Formula {
	protected static final Log LOG = LogFactory.getLog(RuleFormula.class);
	private String name;

	@Override
	public void fillBack(Map<String, Object> result) {
		this.setValue(result.get(getKey()));
	}

	@Override
	public String getKey() {
		return getUUID();
	}

	@Override
	public String getName() {
		if (Objects.nonNull(name)) {
			return name;
		}
		// Without the annotation a warning is logged and null is returned, and the lookup repeats
		// on every later call.
		if (getClass().isAnnotationPresent(RuleFunction.class)) {
			name = this.getClass().getAnnotation(RuleFunction.class).value();
		} else {
			LOG.warn("方法缺失注解@RuleFormula");
		}
		return name;
	}


}
