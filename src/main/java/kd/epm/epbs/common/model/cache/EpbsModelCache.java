package kd.epm.epbs.common.model.cache;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.cache.permset.AuthSetBeanCache;
import kd.epm.epbs.common.enums.AppDBRouteEnum;
import kd.epm.epbs.common.enums.model.BizModelTypeEnum;
import kd.epm.epbs.common.enums.model.PeriodTypeEnum;
import kd.epm.epbs.common.model.bean.BaseBean;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelDimBean;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.ModelBean;
import kd.epm.epbs.common.model.bean.RelationFieldBean;
import kd.epm.epbs.common.model.bean.ViewBean;

/**
 * What one model holds: the model itself, its dimensions with their types and views, and its
 * business models, each read on first use.
 */
public class EpbsModelCache {
    /**
     * The model id is the only state kept from construction; everything else is read from the
     * database on first use.
     */
    private final long modelId;
    /**
     * Null until the first dimensions() call; it is then built once and kept until the cache is
     * dropped.
     */
    private Map<String, DimensionBean> dimensions;
    /**
     * Filled one type at a time; an id that matches nothing records no entry and is queried again
     * on each call.
     */
    private final Map<Long, DimTypeBean> dimTypes = new HashMap<>();
    private final Map<Long, ViewBean> views = new HashMap<>();
    private Map<Long, BizModelBean> bizModels;

    /**
     * Made on first call and kept for this cache's life, so every caller shares one rule-set
     * cache.
     */
    private AuthSetBeanCache authSet;

    public EpbsModelCache(long modelId) {
        this.modelId = modelId;
    }

    /** The model's authorisation rule sets. */
    public synchronized AuthSetBeanCache getAuthSet() {
        if (authSet == null) {
            authSet = new AuthSetBeanCache(modelId);
        }
        return authSet;
    }

    public ModelBean getModel() {
        return ModelCacheHelper.getModel(modelId);
    }

    /** The entity the model's app keeps the records of the named entity in; the apps here use the entity itself. */
    public String getMetaDataEntity(String entityNumber) {
        return entityNumber;
    }

    /** The database route of the model's tables. */
    public DBRoute getAppDBRoute() {
        return AppDBRouteEnum.EPBS.getDbRoute();
    }

    /** The model's dimension with the number, or null. */
    public synchronized DimensionBean getDimension(String number) {
        return dimensions().get(number);
    }

    /** The model's dimension with the id, or null. */
    public synchronized DimensionBean getDimensionById(long dimensionId) {
        return dimensions().values().stream().filter(d -> d.getId() == dimensionId).findFirst().orElse(null);
    }

    /** The type of the model's dimension with the id; null when the dimension or its type is unknown. */
    public synchronized DimTypeBean getDimTypeByDimensionId(Long dimensionId) {
        // A null dimension id throws a NullPointerException on unboxing. The nested synchronized
        // call is safe, because the lock is re-entrant.
        DimensionBean dimension = getDimensionById(dimensionId);
        // A type id of 0 counts as no type, and is answered without a query.
        if (dimension == null || dimension.getDimTypeId() == 0L) {
            return null;
        }
        return getDimTypeById(dimension.getDimTypeId());
    }

    /** The dimension type with the id, or null. */
    public synchronized DimTypeBean getDimTypeById(long dimTypeId) {
        // When the lambda returns null, HashMap records nothing, so an unknown type id runs its
        // query again on every call.
        return dimTypes.computeIfAbsent(dimTypeId, id -> {
            DynamicObject dy = QueryServiceHelper.queryOne("epbs_dimtype", "id,number,name,type,membertreemodel,basemembermodel",
                    new QFilter[]{new QFilter("id", "=", id)});
            if (dy == null) {
                return null;
            }
            DimTypeBean bean = new DimTypeBean();
            fill(bean, dy);
            bean.setType(dy.getString("type"));
            bean.setMemberTreemodel(dy.getString("membertreemodel"));
            bean.setBaseMemberModel(dy.getString("basemembermodel"));
            return bean;
        });
    }

    /** The member tree entity of the dimension's type. */
    public String getMemberTreeModelByDimensionId(Long dimensionId) {
        // Throws a NullPointerException when the dimension or its type is unknown, because
        // getDimTypeByDimensionId then returns null.
        return getDimTypeByDimensionId(dimensionId).getMemberTreemodel();
    }

    /** The view (or view group) with the id, or null. */
    public synchronized ViewBean getViewById(Long viewId) {
        // As with dimension types, an unknown view id caches nothing and is queried again on each
        // call.
        return views.computeIfAbsent(viewId, id -> {
            DynamicObject dy = QueryServiceHelper.queryOne("epbs_struct_view", "id,number,name,parent,periodtype",
                    new QFilter[]{new QFilter("id", "=", id)});
            if (dy == null) {
                return null;
            }
            ViewBean bean = new ViewBean();
            fill(bean, dy);
            bean.setGroupId(dy.getLong("parent"));
            bean.setPeriodTypeEnum(PeriodTypeEnum.getByValue(dy.getString("periodtype")));
            return bean;
        });
    }

    /** The top member of the dimension in the view: the member numbered like the dimension; null when there is none. */
    public MemberBean getRoot(String dimNumber, Long viewId) {
        // An unknown dimension number throws a NullPointerException. The member cache is built
        // anew here, so it reflects saved members.
        DimensionBean dimension = getDimension(dimNumber);
        return EpbsMemberCacheHelper.get(modelId, dimension.getId()).getMember(viewId, dimNumber);
    }

    /** The member a business model takes for the dimension by default: its "none" member in the view, or null. */
    public MemberBean getDefaultMember(Long bizModelId, Long dimensionId, Long viewId) {
        // An unknown dimension id throws a NullPointerException. A dimension with no none-member
        // number gives whatever getMember returns for null.
        DimensionBean dimension = getDimensionById(dimensionId);
        return EpbsMemberCacheHelper.get(modelId, dimensionId).getMember(viewId, dimension.getNoneMemberNumber());
    }

    /** The model's business models, by id. */
    public synchronized Map<Long, BizModelBean> getBizModelMap() {
        // Built once: business models, dimension links and relation fields saved later are not
        // seen until EpbsModelCacheHelper.invalidateModelKeyById drops this cache.
        if (bizModels == null) {
            // Insertion-ordered, so iteration follows the query's row order.
            bizModels = new LinkedHashMap<>();
            for (DynamicObject dy : QueryServiceHelper.query("epbs_bizmodel", "id,number,name,cubenumber,type",
                    new QFilter[]{new QFilter("model", "=", modelId)})) {
                BizModelBean bean = new BizModelBean();
                fill(bean, dy);
                bean.setCube(dy.getString("cubenumber"));
                bean.setBizModelType(BizModelTypeEnum.getByValue(dy.getString("type")));
                bizModels.put(bean.getId(), bean);
            }
            // Both later queries filter on these keys, so each row's bizmodel is already in the
            // map and get never returns null.
            for (DynamicObject dy : QueryServiceHelper.query("epbs_dimmodelref", "bizmodel,dimension,dimviews.view",
                    new QFilter[]{new QFilter("bizmodel", "in", bizModels.keySet())})) {
                // The query gives one row per view entry. For example, a dimension linked with
                // views 5 and 7 gives two rows, and the set becomes {5, 7}.
                BizModelDimBean dim = bizModels.get(dy.getLong("bizmodel")).getDimMap()
                        .computeIfAbsent(dy.getLong("dimension"), k -> new BizModelDimBean());
                // A link with no view entries gives view 0; the set then stays empty, which
                // getBizModelAllDimMembers reads as every view.
                if (dy.getLong("dimviews.view") != 0L) {
                    dim.getViewIds().add(dy.getLong("dimviews.view"));
                }
            }
            for (DynamicObject dy : QueryServiceHelper.query("epbs_relationmodelentity", "id,number,name,bizmodel,dimensionid,datatye",
                    new QFilter[]{new QFilter("bizmodel", "in", bizModels.keySet())})) {
                RelationFieldBean field = new RelationFieldBean();
                fill(field, dy);
                field.setDimensionId(dy.getLong("dimensionid"));
                field.setDataTye(dy.getString("datatye"));
                bizModels.get(dy.getLong("bizmodel")).getRelationFieldMap().put(field.getId(), field);
            }
        }
        return bizModels;
    }

    /** The model's business model with the id, or null. */
    public BizModelBean getBizModelById(long bizModelId) {
        return getBizModelMap().get(bizModelId);
    }

    /** The business model with the number, or null. */
    public BizModelBean getBizModelByNum(String number) {
        // If two business models share a number, the first in query order wins.
        return getBizModelMap().values().stream().filter(b -> b.getNumber().equals(number)).findFirst().orElse(null);
    }

    /** Every member of the dimension in the business model's views; in all views when it names none. */
    public Set<MemberBean> getBizModelAllDimMembers(long bizModelId, String dimNumber) {
        DimensionBean dimension = getDimension(dimNumber);
        // An unknown business model or dimension number throws a NullPointerException.
        BizModelDimBean dim = getBizModelById(bizModelId).getDimMap().get(dimension.getId());
        Set<MemberBean> members = new LinkedHashSet<>();
        for (MemberBean m : EpbsMemberCacheHelper.get(modelId, dimension.getId()).getMemberMap().values()) {
            // With no link for the dimension, or a link with no views, every member is kept;
            // otherwise only members of the linked views are kept.
            if (dim == null || dim.getViewIds().isEmpty() || dim.getViewIds().contains(m.getViewId())) {
                members.add(m);
            }
        }
        return members;
    }

    /** The dimensions' numbers by their short numbers. */
    public synchronized Map<String, String> getShortDimNum2DimNum() {
        Map<String, String> numbers = new HashMap<>();
        // If two dimensions share a short number, the one iterated last wins, and HashMap order is
        // unspecified.
        dimensions().values().forEach(d -> numbers.put(d.getShortNumber(), d.getNumber()));
        return numbers;
    }

    /**
     * Only called from synchronized methods, so the map is built once and is never seen half
     * filled.
     */
    private Map<String, DimensionBean> dimensions() {
        if (dimensions == null) {
            dimensions = new HashMap<>();
            for (DynamicObject dy : QueryServiceHelper.query("epbs_dimension", "id,number,name,shortnumber,nonemembernumber,dtypeid",
                    new QFilter[]{new QFilter("model", "=", modelId)})) {
                DimensionBean bean = new DimensionBean();
                fill(bean, dy);
                bean.setShortNumber(dy.getString("shortnumber"));
                bean.setNoneMemberNumber(dy.getString("nonemembernumber"));
                bean.setDimTypeId(dy.getLong("dtypeid"));
                // Keyed by number; a repeated number keeps the later row.
                dimensions.put(bean.getNumber(), bean);
            }
        }
        return dimensions;
    }

    /** Id, number and name from a query row. */
    public static void fill(BaseBean bean, DynamicObject dy) {
        bean.setId(dy.getLong("id"));
        bean.setNumber(dy.getString("number"));
        // The name is wrapped as a LocaleString built from the row's single string value.
        bean.setName(new LocaleString(dy.getString("name")));
    }
}
