/*
 * Two operations, each holding only its display name as a MultiLangEnumBridge; getName, required
 * by IOperationTypeInfo, returns that bridge, which is translated only when its text is loaded.
 */
package kd.epm.epbs.common.enums;

import kd.epm.epbs.common.bean.IOperationTypeInfo;

/**
 * Operations written to the operation log by name.
 */
public enum OperationTypeEnum implements IOperationTypeInfo {
    SAVE(new MultiLangEnumBridge("保存", "OperationTypeEnum_1", "epm-epbs-common")),
    COPY(new MultiLangEnumBridge("复制", "OperationTypeEnum_2", "epm-epbs-common"));

    private final MultiLangEnumBridge name;

    OperationTypeEnum(MultiLangEnumBridge name) {
        this.name = name;
    }

    @Override
    public MultiLangEnumBridge getName() {
        return name;
    }
}
