// Stand-in of the host platform's entry grid data, written for this project.
package kd.bos.form.control;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The rows an entry grid shows.
 */
public class EntryData {
    private final DynamicObject[] dataEntitys;

    public EntryData(DynamicObject[] dataEntitys) {
        this.dataEntitys = dataEntitys;
    }

    public DynamicObject[] getDataEntitys() {
        return dataEntitys;
    }
}
