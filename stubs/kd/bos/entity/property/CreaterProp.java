// Stand-in of the host platform's entity field property, written for this project.
package kd.bos.entity.property;

/**
 * The "created by" field: the user who created the row.
 */
public class CreaterProp extends UserProp {
}
