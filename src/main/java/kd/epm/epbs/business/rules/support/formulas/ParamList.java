/*
 * Typed ArrayList of ParamItem holding a formula's parameters in call order.
 */
package kd.epm.epbs.business.rules.support.formulas;

import java.util.ArrayList;

public class ParamList extends ArrayList<ParamItem> {

    private static final long serialVersionUID = 1L;
}
