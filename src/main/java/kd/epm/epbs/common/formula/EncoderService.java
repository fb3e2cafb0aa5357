package kd.epm.epbs.common.formula;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out the codes that stand for function calls in an encoded expression: _F1_, _F2_, ...
 * No code is part of another, and none holds an operator or a regular-expression character, so
 * callers can find and replace them in the encoded text.
 */
public class EncoderService {

    /**
     * incrementAndGet gives each caller its own number, even when several threads take codes at
     * once.
     */
    private final AtomicInteger sequence = new AtomicInteger();

    public String getCode() {
        return "_F" + sequence.incrementAndGet() + "_";
    }

    /** Codes start again from _F1_. */
    public void reset() {
        // After a reset, earlier codes are handed out again, so don't mix text encoded before and
        // after it.
        sequence.set(0);
    }
}
