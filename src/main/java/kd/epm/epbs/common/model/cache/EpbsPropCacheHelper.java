package kd.epm.epbs.common.model.cache;

/**
 * Custom-property caches by model and dimension; like members, each call reads them anew.
 */
public final class EpbsPropCacheHelper {
    private EpbsPropCacheHelper() {
    }

    public static EpbsPropCache get(long modelId, long dimensionId) {
        // A new cache is built on every call; callers never share one.
        return new EpbsPropCache(modelId, dimensionId);
    }

    /** The custom properties of the model's dimension with the number. */
    public static EpbsPropCache get(long modelId, String dimNumber) {
        // An unknown dimension number throws a NullPointerException, because getDimension returns
        // null.
        return get(modelId, EpbsModelCacheHelper.get(modelId).getDimension(dimNumber).getId());
    }
}
