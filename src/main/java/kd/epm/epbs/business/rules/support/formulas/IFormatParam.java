/*
 * Contract for flattening a formula's parameters into a list of plain values.
 */
package kd.epm.epbs.business.rules.support.formulas;

import java.util.List;

public interface IFormatParam {

    List<Object> formatParam();
}
