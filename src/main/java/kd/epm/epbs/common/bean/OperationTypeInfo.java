package kd.epm.epbs.common.bean;

import java.io.Serializable;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * An operation as the operation log names it: its number (e.g. "updateparamvalue") and its
 * display name.
 */
public class OperationTypeInfo implements IOperationTypeInfo, Serializable {
    private static final long serialVersionUID = 1L;
    private final String number;
    private final MultiLangEnumBridge name;

    public OperationTypeInfo(String number, MultiLangEnumBridge name) {
        this.number = number;
        this.name = name;
    }

    /**
     * The number is not part of IOperationTypeInfo, so only code holding this class can read it.
     */
    public String getNumber() {
        return number;
    }

    @Override
    public MultiLangEnumBridge getName() {
        return name;
    }
}
