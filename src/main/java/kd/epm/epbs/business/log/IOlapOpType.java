/*
 * Contract for an operation type that exposes a code, a description and an integer group.
 */
package kd.epm.epbs.business.log;

public interface IOlapOpType {
    String getCode();

    String getDesc();

    int getGroup();
}
