/*
 * Four failure kinds, each holding only its message as a MultiLangEnumBridge, so the text is
 * resolved in the reader's language when getDesc().loadKDString() is called, not when the constant
 * is built.
 */
package kd.epm.epbs.common.enums;

/**
 * Why building or syncing a relation-model table failed.
 */
public enum ErModelErrorEnum {
    CREATE_TB_ERROR(new MultiLangEnumBridge("关系模型数据表创建失败。", "ErModelErrorEnum_1", "epm-epbs-common")),
    CREATE_ADD_COL_ERROR(new MultiLangEnumBridge("关系模型数据表新增字段失败。", "ErModelErrorEnum_2", "epm-epbs-common")),
    CREATE_DEL_COL_ERROR(new MultiLangEnumBridge("关系模型数据表删除字段失败。", "ErModelErrorEnum_3", "epm-epbs-common")),
    CREATE_HAS_DEL_COL_ERROR(new MultiLangEnumBridge("字段已删除过，不能再以同一编码创建。", "ErModelErrorEnum_4", "epm-epbs-common"));

    private final MultiLangEnumBridge desc;

    ErModelErrorEnum(MultiLangEnumBridge desc) {
        this.desc = desc;
    }

    public MultiLangEnumBridge getDesc() {
        return desc;
    }
}
