// Stand-in of the host platform's form operation status, written for this project.
package kd.bos.bill;

/**
 * How a form is opened: to add new data, to edit stored data, or to view it.
 */
public enum OperationStatus {
    ADDNEW,
    EDIT,
    VIEW
}
