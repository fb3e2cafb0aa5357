/*
 * Maps external parameter type names onto a fixed set of types, each with a canonical number and a
 * list of lowercase aliases.
 */
package kd.epm.epdm.business.etl.vo.iscx.flow;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public enum ParamTypeEnum {
    STRING("string","varchar"), DATETIME("datetime","date","time") , BOOLEAN("boolean"),DECIMAL("decimal"), INTEGER("integer","int","int8")
    ,LONG("long","int16","bigint"),ENUM("ENUM"),STRUCT("STRUCT"),DOUBLE("double","float"),UNKNOWN("unknown");
    private final List<String> names;
    private final String number;

    ParamTypeEnum(String number,String ...names) {
        this.names = Arrays.asList(names);
        this.number = number;
    }
    /**
     * Values are checked in declaration order. The number is compared exactly and
     * case-sensitively, and only the aliases are compared after lowercasing. For example, VARCHAR
     * lowercases to varchar and gives STRING, and ENUM matches by number. A lowercase enum finds
     * nothing because ENUM has no aliases, and null or no match gives UNKNOWN.
     */
    public static ParamTypeEnum getByName(String name){

        if(null == name){
           return UNKNOWN;
        }
        ParamTypeEnum[] values = ParamTypeEnum.values();
        for (ParamTypeEnum value : values) {
            if(value.getNumber().equals(name)){
                return value;
            }
            if(value.getNames().contains(name.toLowerCase(Locale.ROOT))){
                return value;
            }
        }
        return UNKNOWN;
    }
    public List<String> getNames() {
        return names;
    }


    public String getNumber() {
        return number;
    }
}
