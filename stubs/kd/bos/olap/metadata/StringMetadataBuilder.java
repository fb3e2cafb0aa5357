// Stand-in of the host platform's OLAP reader option that returns dimension members as their names, written for this
// project (the stand-in's readers always do).
package kd.bos.olap.metadata;

public final class StringMetadataBuilder {
    public static final StringMetadataBuilder INSTANCE = new StringMetadataBuilder();

    private StringMetadataBuilder() {
    }
}
