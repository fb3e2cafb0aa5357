/*
 * Flattens a data model's nested field tree into a list of maps and opens the field-selection
 * form. getFieldsByDataModel loads the model's fields and hands them to buildRow. buildRow walks
 * the tree depth first, tags each kept field with pid, fullnumber and isLeaf, and appends it in
 * parent-before-children order. fillData then copies those maps row by row into an entry
 * collection. showFieldSelectorForm opens the selection form with the model id and the values
 * already chosen in an entry.
 */
package kd.epm.epdm.business.etl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.common.constant.EPDMETLTaskConstant;
import kd.epm.epdm.common.util.IDataModelUtils;

public class EtlFieldSelectFormPluginHelper {
    
    /**
     * 遍历数据模型所有字段。包括子字段和子实体字段
     * @param list 数据列表
     * @param dataModelFields 模型字段
     * @param pid 父id
     * @param parentFullNumber 父全路径
     */
    private static void buildRow(List<Map<String, Object>> list,
                                 JSONArray dataModelFields,
                                 Long pid,
                                 String parentFullNumber,
                                 Map<String,Object> presetFixMap,
                                 List<String> selectedList,
                                 List<String> filterList) {
        if(dataModelFields == null){
            return;
        }
        for (Object dataModelField : dataModelFields) {
            JSONObject field = (JSONObject) dataModelField;
            Long id = field.getLong("id");
            String fullNumber = field.getString("field");
            String dataType = field.getString("data_type");
            if (parentFullNumber != null) {
                // Paths join with a dot, so a child name under parent customer yields fullnumber
                // customer.name; top-level fields keep their own name.
                fullNumber = parentFullNumber + "." + fullNumber;
            }
            // REF fields pass both checks, so their children can still be reached; any other field
            // is kept only when filterList is null or names its full path, and is then dropped if
            // selectedList already holds that path.
            if("REF".equals(dataType) || filterList == null || filterList.contains(fullNumber)){
                if(!"REF".equals(dataType) && selectedList!=null && selectedList.contains(fullNumber)){
                    continue;
                }
            }else{
                continue;
            }
            // pid and fullnumber are written into the JSON object itself, and that same object is
            // what gets added to the returned list.
            field.put("pid", pid);
            field.put("fullnumber", fullNumber);
            // A field in the preset fix mapping is skipped together with its whole subtree, since
            // the recursion below is never reached for it.
            if (presetFixMap != null && presetFixMap.containsKey(fullNumber)) {
                continue;
            }
            // The parent is added before its children are walked, so each field's descendants
            // follow it directly in the list.
            list.add(field);
            JSONArray fields = field.getJSONArray("fields");
            // isLeaf depends only on whether a fields array exists, so a parent whose array is
            // empty or whose children were all filtered out is still marked as not a leaf.
            if (fields != null) {
                buildRow(list, fields, id, fullNumber, presetFixMap,selectedList,filterList);
                field.put("isLeaf", false);
            }else {
              field.put("isLeaf", true);
            }
        }
    }
    
    /**
     * 根据数据模型id获取所有字段
     * @param dataModelId 数据模型id
     * @return 所有字段
     */
    public static List<Map<String,Object>> getFieldsByDataModel(Long dataModelId,
            List<String> selectedList,
            List<String> filterList) {
        // When this model has no preset fix entry, presetFixMap is null and no field is skipped
        // for that reason.
        Map<String, Object> presetFixMap = (Map) EPDMETLTaskConstant.PRESET_DM_FIX_MAPPING.get(dataModelId);
        JSONArray dataModelFields = DataModelServiceHelper.get().getDataModelFields(dataModelId);
        List<Map<String, Object>> list = new ArrayList<>(10);
        // Top-level fields get pid 0 and no parent path.
        buildRow(list, dataModelFields, 0L, null, presetFixMap, selectedList,filterList);
        return list;
    }

    /**
     * 填充数据
     * @param list 列表值
     * @param entryEntity 分录实体
     */
    public static void fillData(List<Map<String,Object>> list,DynamicObjectCollection entryEntity){
        // Rows are matched by index, so the entry must hold no more rows than list has maps; extra
        // maps are ignored.
        for (int i = 0; i < entryEntity.size(); i++) {
            Map<String,Object> field = list.get(i);
            DynamicObject dynamicObject = entryEntity.get(i);
            dynamicObject.set("id", field.get("id"));
            dynamicObject.set("pid", field.get("pid"));
            dynamicObject.set("fullnumber", field.get("fullnumber"));
            dynamicObject.set("field", field.get("field"));
            dynamicObject.set("data_type", field.get("data_type"));
            dynamicObject.set("label", field.get("label"));
            dynamicObject.set("is_multiple", field.get("is_multiple"));
            dynamicObject.set("is_required", field.get("is_required"));
            dynamicObject.set("is_primary_key", field.get("is_primary_key"));
            dynamicObject.set("is_private", field.get("is_private"));
            // The map key isLeaf is stored under the entry field is_leaf.
            dynamicObject.set("is_leaf", field.get("isLeaf"));
        }
    }

    /**
     * 显示字段选择页面
     * @param form 当前表单插件
     * @param model 当前数据实体
     * @param modelName 数据实体数据模型字段编码
     * @param fieldKey 已选择字段字段编码
     * @param entryName 分录编码
     * @param row 行号
     */
    public static void showFieldSelectorForm(AbstractFormPlugin form, IDataModel model, String modelName, String fieldKey, String entryName, int row) {
        IFormView view = form.getView();
        long modelId = IDataModelUtils.getDynamicObjectId(modelName, model);
        // An id of 0 means no data model is set in modelName, so the user is told to pick one and
        // nothing opens.
        if (modelId == 0) {
            view.showTipNotification(ResManager.loadKDString("请先选择数据模型。",
                "EtlFieldSelectFormPluginHelper_1",
                "epm-epbs-business"), 5000);
            return;
        }
        Map<String, Object> param = new HashMap<>(16);
        Map<String, Object> customData = new HashMap<>(16);
        // The row number is passed to the selection form inside customData under the key $row.
        customData.put("$row", row);
        param.put("customData", customData);
        param.put("resourceId", modelId);
        if(null != fieldKey) {
            DynamicObjectCollection entryEntity = model.getEntryEntity(entryName);
            if (null != entryEntity && !entryEntity.isEmpty()) {
                // Every row's fieldKey value is collected, empty ones included; selectList is left
                // out when fieldKey is null or the entry has no rows.
                List<String> selectList = entryEntity.stream().map(o -> o.getString(fieldKey))
                    .collect(Collectors.toList());
                param.put("selectList", selectList);
            }
        }
        // entryName doubles as the callback id for the selection form.
        FormOpener.showForm(form, "epdm_etl_field_select", "", param, entryName);
    }
}
