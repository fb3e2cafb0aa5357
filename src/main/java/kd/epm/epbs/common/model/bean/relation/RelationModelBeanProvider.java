/*
 * Reads one business model of a model, found by id or by number, together with its relation rows,
 * into a RelationModelBean. Both public lookups pass a filter to load, which takes the entity
 * names from the model's EpbsModelCache. It then fills the bean and keeps each relation's number
 * in the must-input list when it is flagged.
 */
package kd.epm.epbs.common.model.bean.relation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

/**
 * Reads a relation model of a model: the business model (epbs_bizmodel) and its relations
 * (epbs_relationmodelentity).
 */
public final class RelationModelBeanProvider {
    private RelationModelBeanProvider() {
    }

    public static RelationModelBean getRelationModelBeanById(Long modelId, Long bizModelId) {
        return load(modelId, new QFilter("id", "=", bizModelId));
    }

    public static RelationModelBean getRelationModelBeanByNum(Long modelId, String bizModelNumber) {
        return load(modelId, new QFilter("number", "=", bizModelNumber));
    }

    /** The model's business model the filter finds, with its relations; null when there is none. */
    private static RelationModelBean load(Long modelId, QFilter filter) {
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        // The extra model filter means a business model of another model is not found, even when
        // its id or number matches.
        DynamicObject bizModel = QueryServiceHelper.queryOne(modelCache.getMetaDataEntity("epbs_bizmodel"),
                "id,number,name,datamodelid", new QFilter[]{filter, new QFilter("model", "=", modelId)});
        if (bizModel == null) {
            return null;
        }
        RelationModelBean bean = new RelationModelBean();
        EpbsModelCache.fill(bean, bizModel);
        bean.setBizDataModelId(bizModel.getLong("datamodelid"));
        // No order is given, so the field map and must-input list keep the order in which the
        // query returns rows.
        for (DynamicObject dy : QueryServiceHelper.query(modelCache.getMetaDataEntity("epbs_relationmodelentity"),
                "id,number,name,type,datatye,isconnect,ismustinput,dimensionid",
                new QFilter[]{new QFilter("bizmodel", "=", bean.getId())})) {
            FieldBean field = new FieldBean();
            EpbsModelCache.fill(field, dy);
            // An unknown type code leaves the field's type null.
            field.setTypeEnum(RelationTypeEnum.getByType(dy.getString("type")));
            field.setDataType(dy.getString("datatye"));
            field.setConnect(dy.getBoolean("isconnect"));
            field.setDimension(modelCache.getDimensionById(dy.getLong("dimensionid")));
            // If two relations share a number, the later one replaces the earlier in the map, but
            // the must-input list may hold that number twice.
            bean.getFieldBeanMap().put(field.getNumber(), field);
            if (dy.getBoolean("ismustinput")) {
                bean.getMustInputFields().add(field.getNumber());
            }
        }
        return bean;
    }
}
