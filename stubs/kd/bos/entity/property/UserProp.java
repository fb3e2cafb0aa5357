// Stand-in of the host platform's entity field property, written for this project.
package kd.bos.entity.property;

public class UserProp extends BasedataProp {
    public UserProp() {
        setBaseEntityId("bos_user");
    }
}
