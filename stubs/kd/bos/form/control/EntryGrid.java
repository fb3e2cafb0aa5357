// Stand-in of the host platform's entry grid control, written for this project.
package kd.bos.form.control;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.container.Container;

/**
 * The grid showing an entry's rows; its key is the entry's key and its items are the columns.
 */
public class EntryGrid extends Container {
    /** The rows of the grid's entry in the view's model. */
    public EntryData getEntryData() {
        return new EntryData(getModel().getEntryEntity(getKey()).toArray(new DynamicObject[0]));
    }
}
