/*
 * Contract for an operation target that exposes a code and a description.
 */
package kd.epm.epbs.business.log;

public interface IOlapOpTarget {
    String getCode();

    String getDesc();
}
