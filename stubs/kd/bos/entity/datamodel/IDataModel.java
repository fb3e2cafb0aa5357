// Stand-in of the host platform's form data model, written for this project.
package kd.bos.entity.datamodel;

/**
 * The data model behind a form view.
 */
public interface IDataModel {
}
