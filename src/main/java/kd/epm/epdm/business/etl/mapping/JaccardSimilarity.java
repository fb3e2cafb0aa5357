package kd.epm.epdm.business.etl.mapping;

import java.util.HashSet;
import java.util.Set;

/**
 * Jaccard similarity of the two strings' character sets: shared characters over all characters. Two empty strings
 * are the same (1).
 */
public class JaccardSimilarity implements IStringSimilarity {

    public static final JaccardSimilarity INSTANCE = new JaccardSimilarity();

    @Override
    public double calculate(CharSequence left, CharSequence right) {
        // This works on code points, so a surrogate pair counts as one character.
        Set<Integer> union = new HashSet<>();
        Set<Integer> leftChars = new HashSet<>();
        left.codePoints().forEach(leftChars::add);
        union.addAll(leftChars);
        right.codePoints().forEach(union::add);
        if (union.isEmpty()) {
            return 1D;
        }
        // distinct() counts each shared character once. For example, "abc" and "bcd" share 2 of 4
        // characters, giving 0.5.
        long shared = right.codePoints().distinct().filter(leftChars::contains).count();
        return (double) shared / union.size();
    }
}
