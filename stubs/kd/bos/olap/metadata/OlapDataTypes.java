// Stand-in of the host platform's OLAP measure data types, written for this project.
package kd.bos.olap.metadata;

public enum OlapDataTypes {
    decimal,
    int64
}
