// Stand-in of the host platform's ORM hints, written for this project.
package kd.bos.orm;

public class ORMHint {
    public enum JoinHint {
        INNER, LEFT, RIGHT, FULL
    }
}
