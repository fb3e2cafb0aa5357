package kd.epm.epbs.common.bean;

import java.io.Serializable;

/**
 * The permission item a button of a form is checked against: the form that holds the permission (tarFormId)
 * and the item's id.
 */
public class PermItemBean implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Both start null and are set separately. Nothing here checks that the item belongs to the
     * form.
     */
    private String tarFormId;
    private String permItemId;

    public String getTarFormId() {
        return tarFormId;
    }

    public void setTarFormId(String tarFormId) {
        this.tarFormId = tarFormId;
    }

    public String getPermItemId() {
        return permItemId;
    }

    public void setPermItemId(String permItemId) {
        this.permItemId = permItemId;
    }
}
