/*
 * Reads a formula's result from the result map under its own UUID, which getKey returns.
 */
package kd.epm.epbs.business.rules.support.formulas;

import java.util.Map;

public abstract class NormalFormula extends Formula {

    @Override
    public void fillBack(Map<String, Object> result) {
        this.setValue(result.get(this.getKey()));
    }

    @Override
    public String getKey() {
        return this.getUUID();
    }
}
