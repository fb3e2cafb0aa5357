// Stand-in of the host platform's form view, written for this project.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

/**
 * A form shown to the user, with the data model it edits.
 */
public interface IFormView {
    IDataModel getModel();
}
