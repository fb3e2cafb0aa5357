// Stand-in of the host platform's OLAP command actions, written for this project.
package kd.bos.olap.common;

public enum CommandTypes {
    create,
    alter,
    drop
}
