// Stand-in of the host platform's form data model, written for this project.
package kd.bos.entity.datamodel;

import kd.bos.entity.MainEntityType;

/**
 * The data model behind a form view.
 */
public interface IDataModel {
    /** The type of the form's data; properties added to it at run time are part of the form's data. */
    MainEntityType getDataEntityType();

    /** The value of the field on the form; a model that holds no values refuses. */
    default Object getValue(String name) {
        throw new UnsupportedOperationException("the model holds no values");
    }
}
