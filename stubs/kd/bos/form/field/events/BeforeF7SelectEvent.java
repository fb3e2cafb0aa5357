// Stand-in of the host platform's before-F7-select event, written for this project.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;

/**
 * Raised before a base data edit opens its picker: the parameter the picker opens with, the
 * edit's value, and the edit method that asked.
 */
public class BeforeF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final FormShowParameter formShowParameter;
    private final Object originalValue;
    private final String sourceMethod;

    public BeforeF7SelectEvent(Object source, FormShowParameter formShowParameter, Object originalValue, String sourceMethod) {
        super(source);
        this.formShowParameter = formShowParameter;
        this.originalValue = originalValue;
        this.sourceMethod = sourceMethod;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public Object getOriginalValue() {
        return originalValue;
    }

    public String getSourceMethod() {
        return sourceMethod;
    }
}
