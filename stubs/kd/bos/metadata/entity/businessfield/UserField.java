// Stand-in of the host platform's form designer field metadata, written for this project.
package kd.bos.metadata.entity.businessfield;

/**
 * User field: a base data field on users.
 */
public class UserField extends BasedataField {
}
