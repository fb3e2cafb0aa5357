/*
 * A serializable predicate on a member code; SQLBuilder groups these in sets keyed by dimension in
 * its lazy filter map.
 */
package kd.epm.epbs.business.olap;

import java.io.Serializable;

public interface ISqlLazyFilter extends Serializable {
    boolean filter(String code);

}
