package kd.epm.epbs.business.olap.exception;

import kd.bos.exception.KDBizException;

/**
 * A multidimensional query that could not be built or run; the message is shown to the user.
 */
public class MDQueryException extends KDBizException {
    /**
     * Fixed at 1; the class adds no fields of its own to serialize.
     */
    private static final long serialVersionUID = 1L;

    public MDQueryException(String message) {
        super(message);
    }
}
