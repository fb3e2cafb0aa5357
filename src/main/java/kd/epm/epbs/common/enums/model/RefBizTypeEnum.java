package kd.epm.epbs.common.enums.model;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * What refers to a model, dimension or member; its name is the "referenced by" part of a message.
 */
public enum RefBizTypeEnum {
    /**
     * Each name is translated when loaded, so the message shows it in the reader's language.
     */
    MODEL(new MultiLangEnumBridge("模型", "RefBizTypeEnum_1", "epm-epbs-common")),
    AUTH_SET(new MultiLangEnumBridge("授权设置", "RefBizTypeEnum_2", "epm-epbs-common")),
    CUBEDATA(new MultiLangEnumBridge("多维数据", "RefBizTypeEnum_3", "epm-epbs-common"));

    private final MultiLangEnumBridge name;

    RefBizTypeEnum(MultiLangEnumBridge name) {
        this.name = name;
    }

    public MultiLangEnumBridge getName() {
        return name;
    }
}
