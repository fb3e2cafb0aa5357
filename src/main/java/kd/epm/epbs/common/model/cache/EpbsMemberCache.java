package kd.epm.epbs.common.model.cache;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.enums.model.AggoprtEnum;
import kd.epm.epbs.common.model.bean.BaseMemberBean;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.bean.MemberBean;

/**
 * The members of one dimension of a model, in all its views, read from the dimension type's
 * member tree entity on first use.
 */
public class EpbsMemberCache {
    /**
     * member.shortname reads the base member's short name through the member reference in the same
     * query.
     */
    private static final String FIELDS = "id,number,name,parent,view,level,longnumber,description,enable,isleaf,"
            + "ispreset,isstandard,aggoprt,member,member.shortname";

    private final long modelId;
    private final long dimensionId;
    /**
     * Null until the first getMemberMap call; then loaded once and kept for the cache's life.
     */
    private Map<Long, MemberBean> members;

    public EpbsMemberCache(long modelId, long dimensionId) {
        this.modelId = modelId;
        this.dimensionId = dimensionId;
    }

    public long getDimensionId() {
        return dimensionId;
    }

    /** Every member, by id, in the order of the dimension's display sequence. */
    public synchronized Map<Long, MemberBean> getMemberMap() {
        if (members == null) {
            members = new LinkedHashMap<>();
            DimTypeBean dimType = EpbsModelCacheHelper.get(modelId).getDimTypeByDimensionId(dimensionId);
            // Ordered by level, then dseq: a parent precedes its children, and peers follow the
            // display sequence.
            for (DynamicObject dy : QueryServiceHelper.query(dimType.getMemberTreemodel(), FIELDS,
                    new QFilter("model", "=", modelId).and("dimension", "=", dimensionId).toArray(), "level,dseq")) {
                MemberBean bean = new MemberBean();
                EpbsModelCache.fill(bean, dy);
                bean.setParentId(dy.getLong("parent"));
                bean.setViewId(dy.getLong("view"));
                bean.setLevel(dy.getInt("level"));
                bean.setLongNumber(dy.getString("longnumber"));
                bean.setDesc(dy.getString("description"));
                // enable is stored as a string; anything but "1", null included, means disabled.
                bean.setEnable("1".equals(dy.getString("enable")));
                bean.setLeaf(dy.getBoolean("isleaf"));
                bean.setPreset(dy.getBoolean("ispreset"));
                bean.setStandardYear(dy.getBoolean("isstandard"));
                bean.setAggoprt(AggoprtEnum.getByValue(dy.getString("aggoprt")));
                BaseMemberBean base = new BaseMemberBean();
                base.setId(dy.getLong("member"));
                base.setShortName(dy.getString("member.shortname"));
                bean.setBaseMemberBean(base);
                members.put(bean.getId(), bean);
            }
        }
        return members;
    }

    /** The member with the id, or null. */
    public MemberBean getMember(long memberId) {
        return getMemberMap().get(memberId);
    }

    /** The member with the number in the view, or null. */
    public MemberBean getMember(Long viewId, String number) {
        // viewId must not be null, because it is unboxed for the comparison. Each call scans every
        // member.
        return getMemberMap().values().stream().filter(m -> m.getViewId() == viewId && m.getNumber().equals(number))
                .findFirst().orElse(null);
    }

    /** The member with the number in the view with the number, or null. */
    public MemberBean getMember(String viewNumber, String number) {
        EpbsModelCache model = EpbsModelCacheHelper.get(modelId);
        // Members whose view the model does not know are skipped before the view number is
        // compared.
        return getMemberMap().values().stream().filter(m -> m.getNumber().equals(number) && model.getViewById(m.getViewId()) != null
                && model.getViewById(m.getViewId()).getNumber().equals(viewNumber)).findFirst().orElse(null);
    }

    /** The dimension's members in the view; in every view for view 0. */
    public List<MemberBean> getMembers(long viewId) {
        List<MemberBean> result = new ArrayList<>();
        for (MemberBean m : getMemberMap().values()) {
            if (viewId == 0L || m.getViewId() == viewId) {
                result.add(m);
            }
        }
        return result;
    }

    /**
     * The members the scope (a RangeEnum index) takes around the member: itself, its children, all below it, its
     * peers, or the leaves or non-leaves below it, with or without itself; none when the member is unknown.
     */
    public List<MemberBean> getMembers(long memberId, int scope) {
        List<MemberBean> result = new ArrayList<>();
        MemberBean self = getMember(memberId);
        if (self == null) {
            return result;
        }
        // Self is added for ONLY, DIRECTSUB, ALL and PEERS; the _EXCLUDE scopes, ALL_DETAIL and
        // ALL_NOTDETAIL leave it out.
        boolean withSelf = scope == RangeEnum.ONLY.getIndex() || scope == RangeEnum.DIRECTSUB.getIndex()
                || scope == RangeEnum.ALL.getIndex() || scope == RangeEnum.PEERS.getIndex();
        if (withSelf) {
            result.add(self);
        }
        if (scope == RangeEnum.PEERS.getIndex() || scope == RangeEnum.PEERS_EXCLUDE.getIndex()) {
            // Peers share the parent id and the view; for a top member, parent 0, they are the
            // view's other top members.
            getMemberMap().values().stream().filter(m -> m.getParentId() == self.getParentId() && m != self
                    && m.getViewId() == self.getViewId()).forEach(result::add);
        } else if (scope != RangeEnum.ONLY.getIndex()) {
            boolean direct = scope == RangeEnum.DIRECTSUB.getIndex() || scope == RangeEnum.DIRECTSUB_EXCLUDE.getIndex();
            List<MemberBean> below = new ArrayList<>();
            addBelow(self, direct, below);
            for (MemberBean m : below) {
                // Under P with leaf A and B holding leaf C, the walk gives A, B, C: ALL_DETAIL
                // keeps A and C, ALL_NOTDETAIL keeps B, other scopes keep all three. An index that
                // is no RangeEnum scope falls through here and yields everything below, without
                // self.
                if (scope == RangeEnum.ALL_DETAIL.getIndex() ? m.isLeaf() : scope != RangeEnum.ALL_NOTDETAIL.getIndex() || !m.isLeaf()) {
                    result.add(m);
                }
            }
        }
        return result;
    }

    /** The members the range takes around the member, as getMembers(memberId, range index). */
    public List<MemberBean> getMembers(long memberId, RangeEnum range) {
        return getMembers(memberId, range.getIndex());
    }

    /**
     * Scans the whole map for each member visited and follows only the parent's view; the parent
     * ids must hold no loop.
     */
    private void addBelow(MemberBean parent, boolean direct, List<MemberBean> below) {
        for (MemberBean m : getMemberMap().values()) {
            if (m.getParentId() == parent.getId() && m.getViewId() == parent.getViewId()) {
                below.add(m);
                if (!direct) {
                    addBelow(m, false, below);
                }
            }
        }
    }

    /** The members with the ids, in the order of the ids; unknown ids are left out. */
    public List<MemberBean> getMembers(List<Long> memberIds) {
        List<MemberBean> result = new ArrayList<>(memberIds.size());
        for (Long id : memberIds) {
            // A null id in the list throws when unboxed for getMember(long).
            MemberBean member = getMember(id);
            if (member != null) {
                result.add(member);
            }
        }
        return result;
    }
}
