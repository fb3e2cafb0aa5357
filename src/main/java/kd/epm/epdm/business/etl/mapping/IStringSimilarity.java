package kd.epm.epdm.business.etl.mapping;

/**
 * A measure of how alike two strings are, from 0 (nothing in common) to 1 (the same).
 */
public interface IStringSimilarity {

    /**
     * Both implementations here give 1 for two empty strings, and 0 when only one string is empty.
     */
    double calculate(CharSequence left, CharSequence right);
}
