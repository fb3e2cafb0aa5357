package kd.epm.epbs.common.model.bean;

import kd.bos.entity.EntityMetadataCache;

/**
 * A type of dimension as stored in epbs_dimtype.
 */
public class DimTypeBean extends BaseBean {
    private static final long serialVersionUID = 1L;
    private String type;
    /**
     * EpbsMemberCache queries this entity for a dimension's members, by model and dimension.
     */
    private String memberTreemodel;
    private String baseMemberModel;

    /** The entity holding the members of dimensions of this type, as a tree. */
    public String getMemberTreemodel() {
        return memberTreemodel;
    }

    public void setMemberTreemodel(String memberTreemodel) {
        this.memberTreemodel = memberTreemodel;
    }

    /** The table of the member tree entity. */
    public String getMemberTreeTable() {
        // Looks the entity up in the metadata cache on each call; memberTreemodel must be set to a
        // known entity first.
        return EntityMetadataCache.getDataEntityType(memberTreemodel).getAlias();
    }

    /** The entity of the base members the tree members point at (their "member"). */
    public String getBaseMemberModel() {
        return baseMemberModel;
    }

    public void setBaseMemberModel(String baseMemberModel) {
        this.baseMemberModel = baseMemberModel;
    }

    /** One of the DimTypeEnum values. */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
