package kd.epm.epbs.common.model.cache;

/**
 * Member caches by model and dimension. Members change with every save, so each call gives a
 * cache that reads them anew; its holder keeps what it read.
 */
public final class EpbsMemberCacheHelper {
    private EpbsMemberCacheHelper() {
    }

    public static EpbsMemberCache get(long modelId, long dimensionId) {
        return new EpbsMemberCache(modelId, dimensionId);
    }

    /** The members of the model's dimension with the number. */
    public static EpbsMemberCache get(long modelId, String dimNumber) {
        // An unknown dimension number makes getDimension return null, so getId throws a
        // NullPointerException.
        return get(modelId, EpbsModelCacheHelper.get(modelId).getDimension(dimNumber).getId());
    }
}
