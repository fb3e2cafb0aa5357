/*
 * A value, label and number triple, written to JSON under lower-case keys and also
 * Java-serializable.
 */
package kd.epm.epbs.business.rules.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * <pre>
 *      业务规则 打包数据类型
 * </pre>
 */
public class RuleOptionProps implements Serializable {
    /**
     * Changing this makes Java serialization reject streams written with the old value, throwing
     * InvalidClassException.
     */
    private static final long serialVersionUID = 3465667761131124127L;
    /**
     * <pre>
     *     主键 - 值
     * </pre>
     */
    @JsonProperty("value")
    private String value;
    /**
     * <pre>
     *     名称
     * </pre>
     */
    @JsonProperty("label")
    private String label;

    /**
     * <pre>
     *     编号
     * </pre>
     */
    @JsonProperty("number")
    private String number;

    /**
     * No-argument constructor for Jackson, which builds the object empty and then sets its fields.
     */
    public RuleOptionProps() {
    }

    /**
     * Leaves number null.
     */
    public RuleOptionProps(String value, String label) {
        this.value = value;
        this.label = label;
    }

    public RuleOptionProps(String value, String label, String number) {
        this.value = value;
        this.label = label;
        this.number = number;
    }

    public void setValue(String v) {
        this.value = v;
    }



    public void setLabel(String label) {
        this.label = label;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }

    public String getNumber() {
        return number;
    }
}
