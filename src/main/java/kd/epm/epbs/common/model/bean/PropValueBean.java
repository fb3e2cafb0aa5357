package kd.epm.epbs.common.model.bean;

/**
 * One value of an enumerated custom property (epbs_custompropvalue).
 */
public class PropValueBean extends BaseBean {
    /**
     * Adds no field; the type alone marks a record as a property value.
     */
    private static final long serialVersionUID = 1L;
}
