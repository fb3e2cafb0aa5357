package kd.epm.epbs.common.model.bean;

/**
 * A custom property of a dimension's members (epbs_customproperty).
 */
public class PropBean extends BaseBean {
    /**
     * Adds no field; the type alone marks a record as a property.
     */
    private static final long serialVersionUID = 1L;
}
