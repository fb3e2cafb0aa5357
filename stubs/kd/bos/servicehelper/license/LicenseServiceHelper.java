// Stand-in of the host platform's licence service (the licence server), written for this project: it always refuses.
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public final class LicenseServiceHelper {
    /**
     * The licence product version the stand-in server reports; above 1.0, so that no check is
     * skipped as being on an old licence.
     */
    private static final String PRODUCT_VERSION = "2.0";

    private LicenseServiceHelper() {
    }

    /**
     * The licence information of the app, or null when the app holds no licence. The stand-in
     * licence server grants nothing, so this is always null.
     */
    public static String checkAppInLicenseCtrl(String appId) {
        return null;
    }

    public static String getProductVersion() {
        return PRODUCT_VERSION;
    }

    /** Whether the user may use the app's business object: refused. */
    public static LicenseCheckResult checkByAppAndBizObj(String appId, String bizObjId, Long userId) {
        return refuse("app " + appId + ", object " + bizObjId + ", user " + userId);
    }

    /** Whether the app's modules are licensed: refused. */
    public static LicenseCheckResult checkLicenseModules(String appId) {
        return refuse("app " + appId);
    }

    /** Whether the licence group is held: refused. */
    public static LicenseCheckResult checkPerformGroup(String groupNumber) {
        return refuse("group " + groupNumber);
    }

    private static LicenseCheckResult refuse(String what) {
        return new LicenseCheckResult(false, "No licence for " + what + ".");
    }
}
