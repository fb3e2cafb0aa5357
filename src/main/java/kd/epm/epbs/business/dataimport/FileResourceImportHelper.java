/*
 * Matches an incoming import object to an existing stored record and finds an entity's creator
 * field. getLocalDynamicObject builds a filter from the entity's unique fields, listed in a static
 * map, or from its number field otherwise. It queries only the primary key, then loads the full
 * record by that key.
 */
package kd.epm.epbs.business.dataimport;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.CreaterProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @description 文件资源更新服务助手类
 */
public class FileResourceImportHelper {

    /**
     * 获取【创建人in主表】字段
     */
    public static IDataEntityProperty getCreatedByProperty(BasedataEntityType dataEntityType) {

        // Returns the first property that is a CreaterProp, in the collection's iteration order,
        // or null when the entity type has none.
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        for (IDataEntityProperty property : properties) {
            if (property instanceof CreaterProp) {
                return property;
            }

        }

        return null;
    }

    /**
     * 只处理有唯一索引的字段
     */
    public static DynamicObject getLocalDynamicObject(final String entityname, String numberProperty, Object number, DynamicObject importObj) {


        // Example: for epdm_dm the filter becomes catalog.number = importObj's catalog.number and
        // number = importObj's number; numberProperty and number are then unused.
        List<String> unFields = ENTITY_UN_FIELDS_MAP.get(entityname);
        QFilter qFilter = null;

        if (unFields != null) {

            for (String unField : unFields) {
                Object value = importObj.get(unField);
                QFilter qFilter1 = new QFilter(unField, "=", value);
                if (qFilter == null) {
                    qFilter = qFilter1;
                } else {
                    qFilter.and(qFilter1);
                }

            }

        } else {//默认处理number唯一键
            qFilter = new QFilter(numberProperty, "=", number);
        }

        Object pk = null;
        // An empty field list would leave the filter null, so no query runs and null is returned.
        if (qFilter != null) {
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityname);
            if (dataEntityType.getPrimaryKey() != null) {
                String pkKey = dataEntityType.getPrimaryKey().getName();
                // Only the key column is fetched here; loadSingle below loads the complete object,
                // and null is returned when no row matches.
                DynamicObject dynamicObject = QueryServiceHelper.queryOne(entityname, pkKey, qFilter.toArray());
                if (dynamicObject != null) {
                    pk = dynamicObject.get(pkKey);
                }
            }
        }


        if (pk != null) {
            return BusinessDataServiceHelper.loadSingle(pk, entityname);
        }

        return null;
    }



    /**
     * Maps an entity name to the fields that together identify one record; it is filled once in
     * the static block and only read afterwards.
     */
    private final static Map<String, List<String>> ENTITY_UN_FIELDS_MAP = new HashMap<>(16);

    static {
        ENTITY_UN_FIELDS_MAP.put("epdm_dm_preset", Arrays.asList("datamodel.number"
                , "field"));
        //维度
        ENTITY_UN_FIELDS_MAP.put("epdm_dm", Arrays.asList("catalog.number",
                "number"));
    }
}
