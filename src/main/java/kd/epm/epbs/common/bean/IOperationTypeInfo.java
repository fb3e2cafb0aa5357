package kd.epm.epbs.common.bean;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * An operation as the operation log names it.
 */
public interface IOperationTypeInfo {
    /** The operation's display name. */
    MultiLangEnumBridge getName();
}
