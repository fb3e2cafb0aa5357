package kd.epm.epbs.common.bean;

import kd.epm.epbs.common.enums.AppTypeEnum;

/**
 * A call to an app's common service on behalf of an app: whose settings or items are asked for.
 */
public class EpbsAppContext<T> extends EpbsContext<T> {
    private static final long serialVersionUID = 1L;
    private final AppTypeEnum appType;

    public EpbsAppContext(AppTypeEnum appType, T data) {
        // No operation key: getOpKey is always null here, and the app type takes its place.
        super(null, data);
        this.appType = appType;
    }

    public AppTypeEnum getAppType() {
        return appType;
    }
}
