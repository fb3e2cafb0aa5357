/*
 * Checks similarity scores by algorithm name, the default taken for a null name, empty strings,
 * and the refusal of an unknown name.
 */
package kd.epm.epdm.business.etl.mapping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class StringSimilarityUtilTest {

    @Test
    void similarityByNamedAlgorithm() {
        // Character sets {a,b,c} and {a,b,d} share 2 of 4 distinct characters, giving 0.5. Two
        // empty strings score 1.0.
        assertEquals(0.5, StringSimilarityUtil.calculateSimilarity("Jaccard", "abc", "abd"), 1e-9);
        assertEquals(1.0, StringSimilarityUtil.calculateSimilarity("Jaccard", "", ""), 1e-9);
        // The common subsequence "amount" has 6 characters, over the longer length 8, giving 0.75.
        assertEquals(0.75, StringSimilarityUtil.calculateSimilarity("LongestCommonSubsquence", "famount", "amount_f"), 1e-9);
        assertEquals(3.0 / 7, StringSimilarityUtil.calculateSimilarity(null, "forgxyz", "org_id"), 1e-9);
        assertEquals(0.0, StringSimilarityUtil.calculateSimilarity(null, "abc", ""), 1e-9);
        // The lookup is case-sensitive, so lower-case "jaccard" is refused.
        assertEquals("不支持的字符串相似度算法：jaccard。", assertThrows(UnsupportedOperationException.class,
                () -> StringSimilarityUtil.findSimilarityAlgorithm("jaccard")).getMessage());
    }
}
