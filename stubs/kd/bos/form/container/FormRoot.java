// Stand-in of the host platform's form root container, written for this project.
package kd.bos.form.container;

/**
 * The outermost container of a form.
 */
public class FormRoot extends Container {
}
