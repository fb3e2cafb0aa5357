// Stand-in of the host platform's form designer entry appearance, written for this project.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ContainerAp;

/**
 * Design-time look of an entry grid; its items are the looks of its columns.
 */
public class EntryAp extends ContainerAp {
}
