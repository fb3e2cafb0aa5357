/*
 * Carries a tab's key (its number) and its name, and turns the name into a title. It is
 * serializable, so it can be kept or sent as it is.
 */
package kd.epm.epbs.business.permission.bean;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 页签bean：页签的编码（页签key）和名称
 */
public class TabBaseBean implements Serializable {
    private static final long serialVersionUID = 1L;

    private String number;

    private String name;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The name as the tab's title. */
    public LocaleString getNameLocaleString() {
        // Builds a new LocaleString from the name on each call, so changing the result leaves this
        // bean unchanged.
        return new LocaleString(name);
    }
}
