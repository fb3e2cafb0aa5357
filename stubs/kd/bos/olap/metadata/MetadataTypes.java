// Stand-in of the host platform's OLAP metadata kinds, written for this project.
package kd.bos.olap.metadata;

public enum MetadataTypes {
    Cube,
    Measure,
    Dimension,
    Member
}
