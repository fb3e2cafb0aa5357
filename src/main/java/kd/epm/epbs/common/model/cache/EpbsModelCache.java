package kd.epm.epbs.common.model.cache;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.ModelBean;

/**
 * What one model holds: the model itself and its dimensions with their types, read on first use.
 */
public class EpbsModelCache {
    private final long modelId;
    private Map<String, DimensionBean> dimensions;
    private final Map<Long, DimTypeBean> dimTypes = new HashMap<>();

    public EpbsModelCache(long modelId) {
        this.modelId = modelId;
    }

    public ModelBean getModel() {
        return ModelCacheHelper.getModel(modelId);
    }

    /** The model's dimension with the number, or null. */
    public synchronized DimensionBean getDimension(String number) {
        return dimensions().get(number);
    }

    /** The type of the model's dimension with the id; null when the dimension or its type is unknown. */
    public synchronized DimTypeBean getDimTypeByDimensionId(Long dimensionId) {
        DimensionBean dimension = dimensions().values().stream().filter(d -> d.getId() == dimensionId).findFirst().orElse(null);
        if (dimension == null || dimension.getDimTypeId() == 0L) {
            return null;
        }
        return dimTypes.computeIfAbsent(dimension.getDimTypeId(), id -> {
            DynamicObject dy = QueryServiceHelper.queryOne("epbs_dimtype", "id,type", new QFilter[]{new QFilter("id", "=", id)});
            if (dy == null) {
                return null;
            }
            DimTypeBean bean = new DimTypeBean();
            bean.setId(id);
            bean.setType(dy.getString("type"));
            return bean;
        });
    }

    private Map<String, DimensionBean> dimensions() {
        if (dimensions == null) {
            dimensions = new HashMap<>();
            for (DynamicObject dy : QueryServiceHelper.query("epbs_dimension", "id,number,nonemembernumber,dtypeid",
                    new QFilter[]{new QFilter("model", "=", modelId)})) {
                DimensionBean bean = new DimensionBean();
                bean.setId(dy.getLong("id"));
                bean.setNumber(dy.getString("number"));
                bean.setNoneMemberNumber(dy.getString("nonemembernumber"));
                bean.setDimTypeId(dy.getLong("dtypeid"));
                dimensions.put(bean.getNumber(), bean);
            }
        }
        return dimensions;
    }
}
