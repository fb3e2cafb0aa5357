package kd.epm.epbs.business.page.model;

import java.io.Serializable;

import kd.bos.form.IFormView;

/**
 * A part of a dynamic page (area, entry or element), by its sign (the key of its control) and
 * name. addToFront builds its design-time look; bindCtrlMapping adds what it needs to an open
 * view's data.
 */
public abstract class PageBasicInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * The sign is also the key the runtime control is looked up by, so parts of one page that
     * share a sign reach the same control.
     */
    private String sign;
    private String name;

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public abstract void bindCtrlMapping(IFormView view);

    public abstract void addToFront();
}
