/*
 * Lists the control types a parameter can use, pairing each with an integer code and a platform
 * Field metadata class. createField builds an empty field of that class by reflection, and
 * getEnumByIndex turns a stored code back into a constant. The codes are not contiguous, since 21
 * is skipped, and any unmatched code resolves to CHECKBOX instead of failing.
 */
package kd.epm.epbs.business.paramsetting.enums;

import java.lang.reflect.Constructor;

import kd.bos.exception.KDBizException;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.businessfield.UserField;
import kd.bos.metadata.entity.commonfield.BigIntField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.EmailField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.MulComboField;
import kd.bos.metadata.entity.commonfield.MuliLangTextField;
import kd.bos.metadata.entity.commonfield.RadioField;
import kd.bos.metadata.entity.commonfield.RadioGroupField;
import kd.bos.metadata.entity.commonfield.TelephoneField;
import kd.bos.metadata.entity.commonfield.TextAreaField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.entity.commonfield.TimeField;
import kd.bos.metadata.entity.commonfield.TimeRangeField;

/**
 * 控件类型
 */
public enum PsControlTypeEnum {
    TEXT(1, TextField.class),//文本
    INT(2, IntegerField.class),//整型
    DECIMAL(3, DecimalField.class),//定点数
    BIGINT(4, BigIntField.class),//大整型
    TEXTAREA(5, TextAreaField.class),//多行文本
    MULILANGTEXT(6, MuliLangTextField.class),//多语言文本
    DATE(7, DateField.class),//日期
    DATETIME(8, DateTimeField.class),//日期时间
    DATERANGE(9, DateRangeField.class),//日期区间
    TIME(10, TimeField.class),//时间
    TIMERANGE(11, TimeRangeField.class),//时间区间
    CHECKBOX(12, CheckBoxField.class),//复选框
    RADIOGROUP(13, RadioGroupField.class),//单选框组
    COMBO(14, ComboField.class),//单选
    MULCOMBO(15, MulComboField.class),//多选
    BASEDATA(16, BasedataField.class),//基础资料
    MULBASEDATA(17, MulBasedataField.class),//基础资料
    TELEPHONE(18, TelephoneField.class),//电话
    RADIO(19, RadioField.class),//单选框
    EMAIL(20, EmailField.class),//邮箱
    USER(22, UserField.class);//用户

    /**
     * This code is what gets stored and compared. Enum constants are shared across the JVM, so a
     * call to setIndex changes the code for every user and for getEnumByIndex lookups.
     */
    private int index;
    private Class<? extends Field> clazz;

    PsControlTypeEnum(int index, Class<? extends Field> clazz) {
        this.index = index;
        this.clazz = clazz;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * The field class must have a public no-argument constructor. Any reflective failure is
     * rethrown as KDBizException that carries only the original message.
     */
    public Field createField() {
        Constructor<? extends Field> constructor = null;
        try {
            constructor = this.getClazz().getConstructor();
            Field field = constructor.newInstance();
            return field;
        } catch (Exception e) {
            // 反射异常 不应该发生
            throw new KDBizException(e.getMessage());
        }
    }

    public Class<? extends Field> getClazz() {
        return clazz;
    }

    /**
     * The lookup is a linear scan over all constants. An unknown code such as 0 or 21 returns
     * CHECKBOX, never null.
     */
    public static PsControlTypeEnum getEnumByIndex(int index) {
        for (PsControlTypeEnum value : PsControlTypeEnum.values()) {
            if (value.getIndex() == index) {
                return value;
            }
        }
        return CHECKBOX;
    }
}
