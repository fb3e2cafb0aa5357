/*
 * Gives script-facing rule objects a default way to resolve unknown properties and elements, and
 * to compare objects by number. Property and element lookups reject empty keys with a
 * RuleException that names the object's number, then delegate to getProperty or getElement.
 */
package kd.epm.epbs.business.rules.api;

import java.util.Objects;

import kd.bos.script.ScriptComparable;
import kd.bos.script.ScriptObject;
import kd.epm.epbs.business.rules.exception.RuleException;

import org.apache.commons.lang3.StringUtils;

/**
 * Rule Object
 */
public interface RuleObject extends ScriptObject, ScriptComparable {

    /**
     * 对象的唯一标识
     * @return String
     */
    String getNumber();

    /**
     * 获得属性字段值
     *
     * @param propertyName 属性名
     * @return Object
     */
    Object getProperty(String propertyName);

    /**
     * 通过element字段筛选
     *
     * @param element 成员编码
     */
    Object getElement(Object element);

    /**
     * Null and empty names are rejected here, so getProperty implementations never receive them.
     */
    default Object __getUndefinedProperty(String var) {
        if (StringUtils.isEmpty(var)) {
            throw new RuleException(String.format("%s not supported empty property", getNumber()));
        }
        return getProperty(var);
    }

    /**
     * Only null is rejected; any other object, including an empty string, is passed on to
     * getElement.
     */
    default Object __getUndefinedElement(Object id) {
        if (Objects.isNull(id)) {
            throw new RuleException(String.format("%s not supported empty element", getNumber()));
        }
        return getElement(id);
    }

    /**
     * Compares numbers case-insensitively, so "ACCT" against a RuleObject numbered "acct" gives 0.
     * Any argument that is neither a RuleObject nor a String, including null, gives -1.
     */
    default int scriptCompareTo(Object o) {
        String other;
        if (o instanceof RuleObject) {
            other = ((RuleObject) o).getNumber();
        } else if (o instanceof String) {
            other = (String) o;
        } else {
            return -1;
        }
        return getNumber().compareToIgnoreCase(other);
    }


}
