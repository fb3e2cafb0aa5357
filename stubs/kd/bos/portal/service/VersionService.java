// Stand-in of the host platform's version service, written for this project: reports the platform it stands for.
package kd.bos.portal.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.portal.service.bo.Version;

public final class VersionService {
    /**
     * The platform version the stand-in reports. It is fixed and new enough that no licence check
     * takes the platform for one too old to ask the licence server.
     */
    public static final String PLATFORM_VERSION = "6.0.3";

    private VersionService() {
    }

    /** The installed products: the platform itself, "cosmic_bos". */
    public static List<Version> getVersionInfos() {
        Version platform = new Version();
        platform.setProductNumber("cosmic_bos");
        platform.setVersion(PLATFORM_VERSION);
        List<Version> versions = new ArrayList<>();
        versions.add(platform);
        return versions;
    }
}
