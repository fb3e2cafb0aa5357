/*
 * Scores how alike two strings are by the length of their longest common subsequence, divided by
 * the longer string's length. It builds the usual dynamic-programming table one row at a time.
 */
package kd.epm.epdm.business.etl.mapping;

/**
 * Similarity by the longest common subsequence: its length over the longer string's length. Two empty strings are
 * the same (1).
 */
public class LongestCommonSubsquenceSimilarity implements IStringSimilarity {

    public static final LongestCommonSubsquenceSimilarity INSTANCE = new LongestCommonSubsquenceSimilarity();

    @Override
    public double calculate(CharSequence left, CharSequence right) {
        int longer = Math.max(left.length(), right.length());
        if (longer == 0) {
            return 1D;
        }
        // The array holds LCS lengths of the first i-1 chars of left against each prefix of right,
        // so only two rows are ever held. For example, "abc" against "ac" ends with 2, and 2 / 3 ≈
        // 0.667.
        int[] previous = new int[right.length() + 1];
        for (int i = 1; i <= left.length(); i++) {
            int[] current = new int[right.length() + 1];
            for (int j = 1; j <= right.length(); j++) {
                // Equal chars extend the diagonal. Otherwise the better of skipping one char from
                // either side is kept. Comparison is per UTF-16 char, not per code point.
                current[j] = left.charAt(i - 1) == right.charAt(j - 1) ? previous[j - 1] + 1
                        : Math.max(previous[j], current[j - 1]);
            }
            previous = current;
        }
        return (double) previous[right.length()] / longer;
    }
}
