/*
 * Holds one row of the authorization setting entries: a group id, a permission flag and an ordered
 * list of detail beans.
 */
package kd.epm.epbs.business.permission.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 对接授权设置 分录单行样式
 */
public class AuthSetRowBean  implements Serializable {
    private static final long serialVersionUID = -1L;
    /**
     * Created in both constructors and never replaced, so callers add details through getDetails
     * and never see null.
     */
    List<AuthSetDetailBean> details;
    /**
     * 对应授权设置分录pkid
     */
    private long groupId;

    private boolean hasPerm;

    public AuthSetRowBean(long groupId) {
        // A row built without a flag starts with no permission.
        this(groupId, false);
    }

    public AuthSetRowBean(long groupId, boolean hasPerm) {
        this.details = new ArrayList<>(10);
        this.groupId = groupId;
        this.hasPerm = hasPerm;
    }

    public List<AuthSetDetailBean> getDetails() {
        return details;
    }

    public long getGroupId() {
        return groupId;
    }

    public boolean isHasPerm() {
        return hasPerm;
    }

    public void setHasPerm(boolean hasPerm) {
        this.hasPerm = hasPerm;
    }


}
