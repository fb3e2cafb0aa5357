package kd.epm.epdm.common.database;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.StringUtils;

/**
 * Reads a data model's definition.
 */
public final class ModelUtils {
    private ModelUtils() {
    }

    /** The model's details (its details_tag JSON: fields, digest format, …); empty when it has none. */
    public static JSONObject getDataModelDetails(DynamicObject res) {
        String details = res.getString("details_tag");
        return StringUtils.isEmpty(details) ? new JSONObject() : JSON.parseObject(details);
    }
}
