package kd.epm.epdm.common.enums.form;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.common.util.D;

/**
 * A field of a form, named by an enum constant, with readers of its value on a data object.
 */
public interface FromField {
    String name();

    /**
     * getName and s both return the constant's name, so that name must equal the form's field key.
     */
    default String getName() {
        return name();
    }

    /** The field's name (short form). */
    default String s() {
        return name();
    }

    default String getString(DynamicObject dy) {
        return dy.getString(getName());
    }

    default long getLong(DynamicObject dy) {
        return dy.getLong(getName());
    }

    /** True for true, a non-zero number, "1", "true" or "Y". */
    default boolean getBoolean(DynamicObject dy) {
        return D.x(dy.get(getName()));
    }
}
