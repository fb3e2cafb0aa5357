// Stand-in of the host platform's base-data form show parameter, written for this project: opens one object's form.
package kd.bos.base;

import kd.bos.form.FormShowParameter;

public class BaseShowParameter extends FormShowParameter {
    private Object pkId;

    /** The id of the object the form shows. */
    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }
}
