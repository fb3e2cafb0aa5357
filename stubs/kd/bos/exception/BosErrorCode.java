// Stand-in of the host platform's common error codes, written for this project.
package kd.bos.exception;

public final class BosErrorCode {
    /** A fault of the system, e.g. reading or writing a file. */
    public static final ErrorCode systemError = new ErrorCode("bos.systemError", "system error");

    private BosErrorCode() {
    }
}
