// Stand-in of the host platform's licence service (the licence server), written for this project: it always refuses.
package kd.bos.servicehelper.license;

public final class LicenseServiceHelper {
    private LicenseServiceHelper() {
    }

    /**
     * The licence information of the app, or null when the app holds no licence. The stand-in
     * licence server grants nothing, so this is always null.
     */
    public static String checkAppInLicenseCtrl(String appId) {
        return null;
    }
}
