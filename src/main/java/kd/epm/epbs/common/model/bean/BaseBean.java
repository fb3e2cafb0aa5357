package kd.epm.epbs.common.model.bean;

import java.io.Serializable;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * What every model record has: id, number and multilingual name.
 */
public class BaseBean implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * id is a primitive, so a bean never filled keeps id 0 rather than null.
     */
    private long id;
    private String number;
    /**
     * May stay null; getNameString then returns null instead of throwing.
     */
    private ILocaleString name;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public ILocaleString getName() {
        return name;
    }

    public void setName(ILocaleString name) {
        this.name = name;
    }

    /** The name in the current language; null when there is no name. */
    public String getNameString() {
        return name == null ? null : name.getLocaleValue();
    }
}
