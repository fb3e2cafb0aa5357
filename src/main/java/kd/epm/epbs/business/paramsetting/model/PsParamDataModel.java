/*
 * Pairs a model id with a typed parameter value. transformDy turns each entryentity row of a
 * stored parameter object into one instance, converting its params string with the object's data
 * type, and marks it as not new. Instances built through the constructor keep isAdd true, so
 * callers can tell loaded values from new ones.
 */
package kd.epm.epbs.business.paramsetting.model;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.business.paramsetting.enums.PsDataTypeEnum;
import kd.epm.epbs.business.paramsetting.util.ParamSettingUtils;

public class PsParamDataModel<T> {
    private boolean isAdd = true;
    private long modelId;

    private T param;

    public PsParamDataModel(long modelId, T param) {
        this.modelId = modelId;
        this.param = param;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public T getParam() {
        return param;
    }

    public void setParam(T param) {
        this.param = param;
    }

    public static List<PsParamDataModel> transformDy(DynamicObject dy) {
        PsDataTypeEnum typeEnum = PsDataTypeEnum.getByIndex(dy.getInt("type"));
        return dy.getDynamicObjectCollection("entryentity").stream().map(e -> {
            String params = e.getString("params");
            PsParamDataModel model = new PsParamDataModel(e.getLong("model_id"), ParamSettingUtils.convertParams2Object(typeEnum, params));
            // Rows read from entryentity already exist in the stored object, so they are flagged
            // as not new.
            model.isAdd=false;
            return model;

        }).collect(Collectors.toList());

    }

    public boolean isAdd() {
        return isAdd;
    }
}
