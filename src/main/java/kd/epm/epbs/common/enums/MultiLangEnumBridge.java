package kd.epm.epbs.common.enums;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;

/**
 * A multilingual text kept as its resource coordinates (text, key, project) and format arguments,
 * so it is translated when read, in the language of the reader.
 */
public class MultiLangEnumBridge implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String description;
    private final String resourceID;
    private final String systemType;
    private final Object[] args;

    public MultiLangEnumBridge(String description, String resourceID, String systemType, Object... args) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
        // The array is kept as given. Every argument must be serializable for the bridge to
        // serialize.
        this.args = args;
    }

    /** The text in the current language, formatted with the arguments ("%1$s" style). */
    public String loadKDString() {
        return ResManager.loadKDString(description, resourceID, systemType, args);
    }

    /** The text in the current language as a multilingual text. */
    public LocaleString getLocaleString() {
        // The result is built from the current language's text alone.
        return new LocaleString(loadKDString());
    }
}
