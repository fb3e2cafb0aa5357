// Stand-in of the host platform's form data model, written for this project.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

/**
 * The data model behind a form view.
 */
public interface IDataModel {
    /** The type of the form's data; properties added to it at run time are part of the form's data. */
    MainEntityType getDataEntityType();

    /** The data the form edits; a model that holds no values refuses. */
    default kd.bos.dataentity.entity.DynamicObject getDataEntity() {
        throw new UnsupportedOperationException("the model holds no values");
    }

    /** The value of the field on the form; a model that holds no values refuses. */
    default Object getValue(String name) {
        throw new UnsupportedOperationException("the model holds no values");
    }

    /** Sets the value of the field on the form; a model that holds no values refuses. */
    default void setValue(String name, Object value) {
        throw new UnsupportedOperationException("the model holds no values");
    }

    /** The data the form edits, with its entries when includeEntry; a model that holds no values refuses. */
    default kd.bos.dataentity.entity.DynamicObject getDataEntity(boolean includeEntry) {
        throw new UnsupportedOperationException("the model holds no values");
    }

    /** Sets the value of the field on the entry's row; a model that holds no values refuses. */
    default void setValue(String name, Object value, int row) {
        throw new UnsupportedOperationException("the model holds no values");
    }

    /** Adds a row to the entry and returns its index; a model that holds no values refuses. */
    default int createNewEntryRow(String entryName) {
        throw new UnsupportedOperationException("the model holds no values");
    }

    /** The entry's row at the index; a model that holds no values refuses. */
    default kd.bos.dataentity.entity.DynamicObject getEntryRowEntity(String entryName, int row) {
        throw new UnsupportedOperationException("the model holds no values");
    }

    /** Removes every row of the form's entry; a model that holds no values refuses. */
    default void deleteEntryData(String entryName) {
        throw new UnsupportedOperationException("the model holds no values");
    }

    /** The rows of the form's entry; a model that holds no values refuses. */
    default DynamicObjectCollection getEntryEntity(String entryName) {
        throw new UnsupportedOperationException("the model holds no values");
    }
}
