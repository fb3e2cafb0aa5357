// Stand-in of the host platform's form field edit control, written for this project.
package kd.bos.form.field;

/**
 * User edit: a base data edit on users.
 */
public class UserEdit extends BasedataEdit {
}
