package kd.epm.epbs.common.model.cache;

import kd.epm.epbs.common.cache.helper.GlobalCacheServiceHelper;

/**
 * The model caches, one per model id, kept in the common cache.
 */
public final class EpbsModelCacheHelper {
    private static final String KEY_PREFIX = "epbs_model_cache#";

    private EpbsModelCacheHelper() {
    }

    public static EpbsModelCache get(long modelId) {
        // One instance per model id lives in the common cache. A new instance is empty and reads
        // its parts on first use. The cast assumes nothing else is stored under this key.
        return (EpbsModelCache) GlobalCacheServiceHelper.getCommonCache().getOrLoad(KEY_PREFIX + modelId, () -> new EpbsModelCache(modelId));
    }

    /** Drops the model's cache, so the next get reads the model anew. */
    public static void invalidateModelKeyById(long modelId) {
        // Callers that already hold the old instance keep its data; only later get calls see a
        // fresh cache.
        GlobalCacheServiceHelper.getCommonCache().invalidateByKey(KEY_PREFIX + modelId);
    }
}
