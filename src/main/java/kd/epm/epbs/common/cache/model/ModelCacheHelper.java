package kd.epm.epbs.common.cache.model;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.cache.helper.GlobalCacheServiceHelper;
import kd.epm.epbs.common.model.bean.ModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

/**
 * Models read from epbs_model, kept in the common cache by id.
 */
public final class ModelCacheHelper {
    /**
     * Keys read "epbs_model#42" for model 42.
     */
    private static final String KEY_PREFIX = "epbs_model#";

    private ModelCacheHelper() {
    }

    /** The model with the id, or null when there is none (a missing model is not cached). */
    public static ModelBean getModel(long modelId) {
        // The cached ModelBean is one shared object. Changes to it are seen by every caller until
        // the key is invalidated.
        return (ModelBean) GlobalCacheServiceHelper.getCommonCache().getOrLoad(KEY_PREFIX + modelId, () -> loadModel(modelId));
    }

    /** What the model holds (its dimensions, business models, rule sets, ...), read on first use. */
    public static EpbsModelCache get(long modelId) {
        return EpbsModelCacheHelper.get(modelId);
    }

    /** Drops all that is cached of the model, so it is read anew. */
    public static void invalidateModelKeyById(long modelId) {
        // Drops both caches, this bean and what EpbsModelCacheHelper holds, so neither keeps a
        // stale copy after the other is reread.
        GlobalCacheServiceHelper.getCommonCache().invalidateByKey(KEY_PREFIX + modelId);
        EpbsModelCacheHelper.invalidateModelKeyById(modelId);
    }

    /** Drops all that is cached of each model (by its "id"). */
    public static void invalidateModelKey(Collection<DynamicObject> models) {
        // Each element must have a long "id". Every model in the collection is dropped, one at a
        // time.
        models.forEach(m -> invalidateModelKeyById(m.getLong("id")));
    }

    /** The number the model shows; empty when there is no such model. */
    public static String getShowNumber(long modelId) {
        ModelBean model = getModel(modelId);
        return model == null ? "" : model.getShowNumber();
    }

    private static ModelBean loadModel(long modelId) {
        // Filtered on id, so at most one row matches. Only these five fields are read.
        DynamicObject dy = QueryServiceHelper.queryOne("epbs_model", "id,number,name,shownumber,srcappnum",
                new QFilter[]{new QFilter("id", "=", modelId)});
        if (dy == null) {
            return null;
        }
        ModelBean bean = new ModelBean();
        // fill runs first; shownumber and srcappnum are set after it, so these two values are the
        // ones that stay.
        EpbsModelCache.fill(bean, dy);
        bean.setShowNumber(dy.getString("shownumber"));
        bean.setSrcAppNum(dy.getString("srcappnum"));
        return bean;
    }
}
