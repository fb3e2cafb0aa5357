package kd.epm.epbs.common.enums;

/**
 * Operations written to the operation log by name.
 */
public enum OperationTypeEnum {
    SAVE(new MultiLangEnumBridge("保存", "OperationTypeEnum_1", "epm-epbs-common")),
    COPY(new MultiLangEnumBridge("复制", "OperationTypeEnum_2", "epm-epbs-common"));

    private final MultiLangEnumBridge name;

    OperationTypeEnum(MultiLangEnumBridge name) {
        this.name = name;
    }

    public MultiLangEnumBridge getName() {
        return name;
    }
}
