// Stand-in of the host platform's metadata item, written for this project.
package kd.bos.dataentity.metadata;

public interface IMetadata {
    String getName();
}
