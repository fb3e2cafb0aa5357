/*
 * Names the three form types; getIndex gives each a fixed number, from 0 for DEFAULT to 2 for
 * CUSTOM.
 */
package kd.epm.epbs.business.paramsetting.enums;

/**
 * 表单类型
 */
public enum PsFormTypeEnum {
    DEFAULT(0),//默认表单
    COMMON(1),//通用动态表单
    CUSTOM(2);//自定义表单

    private int index;

    PsFormTypeEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
