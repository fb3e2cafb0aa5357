package kd.epm.epbs.common.util;

import kd.bos.portal.service.VersionService;
import kd.bos.portal.service.bo.Version;

/**
 * The platform's version, as text and as a number that orders versions.
 */
public final class VersionUtil {
    /** The platform's product number among the installed products. */
    private static final String BOS_PRODUCT = "cosmic_bos";

    private VersionUtil() {
    }

    /** The installed platform's version, e.g. "6.0.3"; null when it is not listed. */
    public static String getBosVersion() {
        // When several entries carry the product number, the first one listed wins.
        return VersionService.getVersionInfos().stream().filter(v -> BOS_PRODUCT.equals(v.getProductNumber()))
                .map(Version::getVersion).findFirst().orElse(null);
    }

    /** Three digits per part, e.g. "6.0.3" gives 6000003; 0 for null or empty text. */
    public static long getVersionNum(String version) {
        long num = 0;
        if (version == null || version.isEmpty()) {
            return num;
        }
        for (String part : version.split("\\.")) {
            // Non-digits are dropped from each part, so "3-SNAPSHOT" counts as 3; a part with no
            // digits counts as 0.
            String digits = part.replaceAll("\\D", "");
            // The numbers order versions only when the versions have the same count of parts. For
            // example, "6.0" gives 6000, below 5000001 for "5.0.1".
            num = num * 1000 + (digits.isEmpty() ? 0 : Long.parseLong(digits));
        }
        return num;
    }
}
