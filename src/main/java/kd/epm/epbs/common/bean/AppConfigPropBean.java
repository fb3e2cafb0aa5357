package kd.epm.epbs.common.bean;

import java.io.Serializable;

import kd.epm.epbs.common.configuration.enums.IAppConfigProp;

/**
 * An app setting named by its key, as sent to another app.
 */
public class AppConfigPropBean implements IAppConfigProp, Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Only the key is held, so the object names a setting without its value.
     */
    private final String key;

    public AppConfigPropBean(String key) {
        this.key = key;
    }

    @Override
    public String getKey() {
        return key;
    }
}
