// Stand-in of the host platform's id generator, written for this project: ids from the one H2 database's sequence.
package kd.bos.id;

public final class ID {
    private ID() {
    }

    public static long genLongId() {
        return IDService.get().genLongId();
    }
}
