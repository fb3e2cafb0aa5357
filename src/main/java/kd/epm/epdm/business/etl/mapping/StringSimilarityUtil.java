/*
 * Picks a string similarity algorithm by name and applies it to two character sequences, looking
 * the algorithm up again on every call and handing back shared INSTANCE objects.
 */
package kd.epm.epdm.business.etl.mapping;

import kd.bos.dataentity.resource.ResManager;

public class StringSimilarityUtil {

    /**
     * 算法计算两个字符串的相似度
     * @param algorithm 算法: Jaccard,LongestCommonSubsquence
     * @param left 左边字符串
     * @param right 右边字符串
     * @return 相似度
     */
    public static double calculateSimilarity(String algorithm, CharSequence left, CharSequence right) {
        // A null algorithm name falls back to longest common subsequence; an unknown name throws
        // before any comparison runs.
        final IStringSimilarity similarity = findSimilarityAlgorithm(algorithm);
        return similarity.calculate(left, right);
    }

    public static IStringSimilarity findSimilarityAlgorithm(String algorithm) {
        if (null == algorithm) {
            return LongestCommonSubsquenceSimilarity.INSTANCE;
        }
        return innerFindSimilarityAlgorithm(algorithm);
    }

    private static IStringSimilarity innerFindSimilarityAlgorithm(String algorithm) {
        if ("Jaccard".equals(algorithm)) {
            return JaccardSimilarity.INSTANCE;
        }
        if ("LongestCommonSubsquence".equals(algorithm)) {
            return LongestCommonSubsquenceSimilarity.INSTANCE;
        }
        // Names are matched exactly and case-sensitively, so "jaccard" ends up here, and the
        // localized message puts the rejected name in place of %1$s.
        throw new UnsupportedOperationException(String.format(ResManager.loadKDString("不支持的字符串相似度算法：%1$s。", "StringSimilarityUtil_1", "epm-epbs-business", new Object[0]) , algorithm));
    }

}
