/*
 * The value-conversion rule that delegates to a Java class named by className.
 */
package kd.epm.epdm.business.etl.vo.iscx.node;

import com.fasterxml.jackson.annotation.JsonProperty;

import kd.epm.epdm.business.etl.vo.iscx.flow.CatalogEnum;

/**
 * Converts by a Java class.
 */
public class JavaRule extends ValueConvertRule {

    /**
     * Fully named class as text, serialized as "class_name".
     */
    @JsonProperty("class_name")
    private String className;

    public JavaRule(CatalogEnum catalog) {
        super(catalog);
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }
}
