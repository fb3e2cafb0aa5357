package kd.epm.epbs.common.cache.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.cache.helper.GlobalCacheServiceHelper;
import kd.epm.epbs.common.model.bean.ModelBean;

/**
 * Models read from epbs_model, kept in the common cache by id.
 */
public final class ModelCacheHelper {
    private static final String KEY_PREFIX = "epbs_model#";

    private ModelCacheHelper() {
    }

    /** The model with the id, or null when there is none (a missing model is not cached). */
    public static ModelBean getModel(long modelId) {
        return (ModelBean) GlobalCacheServiceHelper.getCommonCache().getOrLoad(KEY_PREFIX + modelId, () -> loadModel(modelId));
    }

    private static ModelBean loadModel(long modelId) {
        DynamicObject dy = QueryServiceHelper.queryOne("epbs_model", "id,shownumber,srcappnum",
                new QFilter[]{new QFilter("id", "=", modelId)});
        if (dy == null) {
            return null;
        }
        ModelBean bean = new ModelBean();
        bean.setId(dy.getLong("id"));
        bean.setShowNumber(dy.getString("shownumber"));
        bean.setSrcAppNum(dy.getString("srcappnum"));
        return bean;
    }
}
