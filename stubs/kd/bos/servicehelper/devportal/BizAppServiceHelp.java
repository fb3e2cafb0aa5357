// Stand-in of the host platform's app registry service, written for this project.
package kd.bos.servicehelper.devportal;

import kd.bos.entity.EntityMetadataCache;

public final class BizAppServiceHelp {
    private BizAppServiceHelp() {
    }

    /** The id of the app the form belongs to (the "app" of its schema). */
    public static String getAppIdByFormNum(String formNum) {
        return EntityMetadataCache.getDataEntityType(formNum).getAppId();
    }
}
