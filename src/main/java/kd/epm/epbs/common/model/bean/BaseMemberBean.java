package kd.epm.epbs.common.model.bean;

/**
 * The base member a tree member points at: the record shared by the member's copies in all views.
 */
public class BaseMemberBean extends BaseBean {
    private static final long serialVersionUID = 1L;
    /**
     * EpbsMemberCache fills only the id and this short name of a base member.
     */
    private String shortName;

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }
}
