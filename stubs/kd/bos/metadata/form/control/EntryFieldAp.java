// Stand-in of the host platform's form designer entry field appearance, written for this project.
package kd.bos.metadata.form.control;

/**
 * Design-time look of a field shown as a column of an entry grid.
 */
public class EntryFieldAp extends FieldAp {
}
