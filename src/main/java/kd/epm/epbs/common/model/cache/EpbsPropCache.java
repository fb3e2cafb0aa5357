package kd.epm.epbs.common.model.cache;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.PropBean;
import kd.epm.epbs.common.model.bean.PropValueBean;

/**
 * The custom properties of one dimension of a model and their values, read on first use.
 */
public class EpbsPropCache {
    private final long modelId;
    private final long dimensionId;
    /**
     * Null until the first getProperties call; read once per instance.
     */
    private List<PropBean> props;

    public EpbsPropCache(long modelId, long dimensionId) {
        this.modelId = modelId;
        this.dimensionId = dimensionId;
    }

    /** The dimension's custom properties, by number. */
    public synchronized List<PropBean> getProps() {
        // EpbsPropCacheHelper makes a new instance on every call, so this list lives only as long
        // as its holder.
        if (props == null) {
            props = new ArrayList<>();
            for (DynamicObject dy : QueryServiceHelper.query("epbs_customproperty", "id,number,name",
                    new QFilter("model", "=", modelId).and("dimension", "=", dimensionId).toArray(), "number")) {
                PropBean bean = new PropBean();
                EpbsModelCache.fill(bean, dy);
                props.add(bean);
            }
        }
        return props;
    }

    /**
     * The dimension's members (in the view; in every view for view 0) that hold the property value, by the
     * member-value links (epbs_memberpropvalue).
     */
    public List<MemberBean> getMembers(long propValueId, long viewId) {
        // A fresh member cache is built on every call, so the result reflects saved members.
        EpbsMemberCache members = EpbsMemberCacheHelper.get(modelId, dimensionId);
        List<MemberBean> result = new ArrayList<>();
        // The links are queried on every call; nothing here is cached.
        for (DynamicObject dy : QueryServiceHelper.query("epbs_memberpropvalue", "member",
                new QFilter("propvalue", "=", propValueId).toArray())) {
            MemberBean m = members.getMember(dy.getLong("member"));
            // Links to members not found in this dimension are skipped. A view id of 0 keeps
            // members of every view.
            if (m != null && (viewId == 0L || m.getViewId() == viewId)) {
                result.add(m);
            }
        }
        return result;
    }

    /** The value with the id, if it is a value of one of the dimension's properties; else null. */
    public PropValueBean getPropValue(long propValueId) {
        DynamicObject dy = QueryServiceHelper.queryOne("epbs_custompropvalue", "id,number,name",
                new QFilter("id", "=", propValueId).and("property.dimension", "=", dimensionId).toArray());
        if (dy == null) {
            return null;
        }
        PropValueBean bean = new PropValueBean();
        EpbsModelCache.fill(bean, dy);
        return bean;
    }
}
