package kd.epm.epdm.business.datamodel.helper;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epdm.common.database.ModelUtils;

/**
 * 数据模型-模型定义
 */
public class DataModelServiceHelper {

    /**
     * The class holds no state, so the one instance is shared by all callers.
     */
    private static final DataModelServiceHelper INSTANCE = new DataModelServiceHelper();

    public static DataModelServiceHelper get() {
        return INSTANCE;
    }

    /**
     * The model's field list as its integration resource holds it (the details' "fields": field, label, data_type,
     * is_primary_key, is_required, … and, for a group, its own "fields"); empty when the model has none.
     */
    public JSONArray getDataModelFields(long dataModelId) {
        // The model's id is used as the resource's id.
        DynamicObject res = BusinessDataServiceHelper.loadSingle(dataModelId, "iscx_resource");
        JSONArray fields = res == null ? null : ModelUtils.getDataModelDetails(res).getJSONArray("fields");
        // Callers never get null: a missing resource or a missing "fields" gives a new empty
        // array.
        return fields == null ? new JSONArray() : fields;
    }

    public JSONArray getDataModelFields(DynamicObject dataModel) {
        // dataModel must not be null.
        return getDataModelFields(dataModel.getLong("id"));
    }
}
