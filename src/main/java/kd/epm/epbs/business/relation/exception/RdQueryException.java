/*
 * Unchecked exception for query-side errors; RdResultSet throws it when the cursor is moved or
 * read from an invalid position.
 */
package kd.epm.epbs.business.relation.exception;

@SuppressWarnings("squid:S2166")
public class RdQueryException extends RuntimeException{

    private static final long serialVersionUID = 1L;

    public RdQueryException() {
    }

    public RdQueryException(final String message) {
        super(message);
    }

    public RdQueryException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
