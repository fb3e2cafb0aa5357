/*
 * Maps stored condition codes to SQL comparison operators and prepares values for them.
 */
package kd.epm.epbs.business.rules.enums;

import kd.epm.epbs.business.rules.support.RuleUtil;

public enum FieldConditionEnum {

    /**
     * 字段条件，包含，等于，包含于
     */
    EQUAL("0", "="),
    INCLUDE("1", "in"),
    LIKE("2", "like");

    private final String code;
    private final String condition;

    FieldConditionEnum(String code, String condition) {
        this.code = code;
        this.condition = condition;
    }

    public String getCode() {
        return this.code;
    }

    public String getCondition() {
        return this.condition;
    }

    /**
     * Unknown or null codes fall back to EQUAL instead of failing; for example "1" gives INCLUDE,
     * while "9" gives EQUAL.
     */
    public static FieldConditionEnum getEnumFromCode(String code){
        for(FieldConditionEnum scopeMemberType:values()){
            if(scopeMemberType.code.equals(code)){
                return scopeMemberType;
            }
        }
        return EQUAL;
    }

    public static String getFormatCondition(FieldConditionEnum fieldConditionEnum, String value){
        // like查询时，替换sql的特殊字符、加上通配符
        if(fieldConditionEnum == FieldConditionEnum.LIKE){
            return RuleUtil.likeFormat(value);
        }
        // EQUAL and INCLUDE values are returned unchanged.
        return value;
    }

}
