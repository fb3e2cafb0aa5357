/*
 * Rule failure type built on Rhino's WrappedException, so it can be thrown through script
 * execution. The message and error-code constructors wrap a new KDBizException, while the
 * Throwable constructor wraps the given exception directly.
 */
package kd.epm.epbs.business.rules.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

import org.mozilla.javascript.WrappedException;

public class RuleException extends WrappedException {

    private static final long serialVersionUID = -7117222397122709050L;

    public RuleException(final String message) {
        super(new KDBizException(message));
    }

    public RuleException(Throwable exception) {
        super(exception);
    }

    public RuleException(final ErrorCode errorCode, final Object... args) {
        super(new KDBizException(errorCode, args));
    }

    public RuleException(final Throwable cause, final ErrorCode errorCode, final Object... args) {
        super(new KDBizException(cause, errorCode, args));
    }
}
