// Stand-in of the host platform's app metadata cache, written for this project.
package kd.bos.entity;

public final class AppMetadataCache {
    private AppMetadataCache() {
    }

    /**
     * The app registered under the number. The stand-in has no app registry: every app exists and
     * its id is its number (e.g. app "epbs" has id "epbs").
     */
    public static AppInfo getAppInfo(String appNum) {
        return new AppInfo(appNum);
    }
}
