/*
 * Reads the rule parameters of an ETL task record and collects the target fields of a data model.
 * Both parameter readers query the epdm_etl_task entity by id and select fields of its params
 * entry, so the query yields one row per parameter line. The field collector walks a nested JSON
 * field tree depth-first. It rewrites each child's "field" to a dotted path built from its
 * ancestors, and keeps leaves by a preset rule or a required rule. All members are static and the
 * constructor refuses instantiation.
 */
package kd.epm.epdm.business.etl.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.common.constant.EPDMETLTaskConstant;
import kd.epm.epdm.common.enums.DataModelPresetEnum;

public class EPDMETLTaskHelper {
    /**
     * Keys of the per-parameter maps built by getParamConfigById; callers read the maps by these
     * names.
     */
    public static final String NUMBER = "number";
    public static final String VALUE = "value";
    public static final String NAME = "name";
    public static final String TYPE = "type";
    public static final String DESC = "desc";

    //key = number(规则参数), value= name (规则参数)
    public static Map<String, String> getNumberNameMapById(Object pkValue) {
        QFilter qFilter = new QFilter("id", "=", pkValue);
        String number = "params.param_number";//规则参数
        String name = "params.param_name";//参数名称
        String selectFields = String.join(",", number, name);
        DynamicObjectCollection query = QueryServiceHelper.query("epdm_etl_task", selectFields, new QFilter[]{qFilter});
        // Rows whose parameter number is null are dropped before collecting; for a repeated number
        // the merge function keeps the earlier row's name, so numbers A,A with names x,y give
        // {A=x}.
        return query.stream().filter(dy -> dy.getString(number) != null).collect(
                Collectors.toMap(dy -> dy.getString(number),
                        dy -> dy.getString(name), (v1, v2) -> v1));//重复key取第1个value生效
    }

    //每个规则参数一个Map：number/value/name/type/desc
    public static List<Map<String, Object>> getParamConfigById(long id, Consumer<Map<String, Object>> changeValueFunc) {
        List<Map<String, Object>> list = new LinkedList<>();

        QFilter qFilter = new QFilter("id", "=", id);
        String number = "params.param_number";//规则参数
        String name = "params.param_name";//参数名称
        String type = "params.param_type";//参数类型
        String desc = "params.param_desc";//参数说明
        String value = "params.param_value";//参数值
        String selectFields = String.join(",", number, name, type, desc, value);
        DynamicObjectCollection rows = QueryServiceHelper.query("epdm_etl_task", selectFields, new QFilter[]{qFilter});
        // The list keeps the query's row order, with one map per params entry line.
        for (DynamicObject dynamicObject : rows) {
            Map<String, Object> fieldMap = new HashMap<>(16);
            fieldMap.put(NUMBER, dynamicObject.getString(number));
            fieldMap.put(VALUE, dynamicObject.getString(value));
            fieldMap.put(NAME, dynamicObject.getString(name));
            fieldMap.put(TYPE, dynamicObject.getString(type));
            fieldMap.put(DESC, dynamicObject.getString(desc));

            changeValueFunc.accept(fieldMap);   //可以变更操作变量值或清空
            // The callback runs before the map is added, so any edits it makes to the map appear
            // in the returned list.
            list.add(fieldMap);
        }
        return list;
    }
    /**
     * Throws on every call, so the class is only used through its static methods.
     */
    private EPDMETLTaskHelper() {
        String msg = String.format(ResManager.loadKDString("%1$s类为常量类，无法继承和实例化。",
                "EPDMETLTaskHelper_1", "epm-epbs-business", new Object[0]), getClass().getName());
        throw new IllegalStateException(msg);
    }

    public static List<JSONObject> getTarFields(DynamicObject dataModel) {
        long dataModelId = dataModel.getLong("id");
        // The model counts as preset when the enum lookup by id returns a value; that flag picks
        // the leaf-selection rule in the recursive overload.
        DataModelPresetEnum dataModelPreset = DataModelPresetEnum.getDataModelPreset(dataModelId);
        JSONArray dataModelFields = DataModelServiceHelper.get().getDataModelFields(dataModel);
        //key=field，顶级数据模型为key， (辅助核算项== dimension)， 预置模型需要过滤掉
        Map<String, Object> presetDmFixmap = EPDMETLTaskConstant.PRESET_DM_FIX_MAPPING.get(dataModelId);

        // The fix map may be null for a model without an entry, and the recursive overload then
        // excludes nothing; the null parent keeps top-level field names as they are.
        return getTarFields(dataModelFields, presetDmFixmap, dataModelPreset != null, null);
    }

    public static List<JSONObject> getTarFields(JSONArray dataModelFields, Map<String, Object> presetDmFixmap,
                                                   boolean isPreset, String parentFullNumber) {
        List<JSONObject> list = new ArrayList<JSONObject>(10);
        for (Object dataModelField : dataModelFields) {
            JSONObject fieldObj = (JSONObject) dataModelField;

            //field数据模型和飞梭都需要的属性 field/fields。 //预置模型需要根据此字段，过滤辅助核算项。
            String fullNumber = fieldObj.getString("field");
            // Mutates the caller's JSONObject: a child "number" under parent "org" becomes
            // "org.number", and deeper levels chain, e.g. "org.parent.number".
            if (parentFullNumber != null) {
                fullNumber = parentFullNumber + "." + fullNumber;
                fieldObj.put("field", fullNumber);//更新
            }

            JSONArray fields = fieldObj.getJSONArray("fields");
            // A node with a "fields" array is only a container: its children are collected
            // recursively with the extended path, and the node itself is not added.
            if (fields != null) {
                list.addAll(getTarFields(fields, presetDmFixmap, isPreset, fullNumber));
            } else {
                if (isPreset) {
                    // Preset models keep every leaf except those whose full dotted path is a key
                    // in the fix map.
                    if (presetDmFixmap != null && presetDmFixmap.containsKey(fullNumber)) {
                        continue;
                    }
                    list.add(fieldObj);
                } else {
                    // For other models only leaves with is_required true are kept; a missing or
                    // false flag drops the field.
                    if (fieldObj.getBoolean("is_required") != null && fieldObj.getBoolean("is_required")) {
                        list.add(fieldObj);
                    }
                }
            }
        }
        return list;
    }
}
