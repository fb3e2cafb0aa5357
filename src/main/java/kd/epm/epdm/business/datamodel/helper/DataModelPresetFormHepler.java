/*
 * Rebuilds the field list stored in a data-table resource's details_tag JSON and saves the
 * resource through the platform save operation. The single-argument updateTableModel turns a
 * model's preset field rows into plain field maps and passes them to the two-argument form. That
 * form prepends FID, appends a key column for the voucher or balance preset model, regenerates
 * every field entry with a fresh id, and derives digest_format from name-like fields through
 * setDigestFormatForEntity and innerSetDigestFormat.
 */
package kd.epm.epdm.business.datamodel.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.id.IDService;
import kd.bos.isc.util.misc.Json;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.epm.epbs.common.util.D;
import kd.epm.epdm.common.constant.EPDMPresetFieldConstant;
import kd.epm.epdm.common.enums.DataModelPresetEnum;

public class DataModelPresetFormHepler {

    /**
     * 数据建模-预置字段
     */
    private static final String EPDM_DATAMODEL_PRESET = "epdm_dm_preset";

    /**
     * 更新数据模型
     * @return
     */
    public static Map<String,Object> updateTableModel(long dataModelId){
        // Preset rows are matched on their datamodel field. Each becomes a map with all three
        // flags set to "0", and with field, label and data_type taken from field, content and
        // datatype.
        QFilter filter = new QFilter("datamodel","=",dataModelId);
        String selectFields = "id,field,content,datatype";
        List<DynamicObject> dynamicObjects = new ArrayList<>();
        List<Map<String,Object>> fields = new ArrayList<>();
        DynamicObject[] objects = BusinessDataServiceHelper.load(EPDM_DATAMODEL_PRESET, selectFields, new QFilter[]{filter});
        // When no preset rows exist the list stays empty, and the overload below rejects it.
        if(objects!=null && objects.length >0 ){
            dynamicObjects = Arrays.asList(objects);
        }

        if (!dynamicObjects.isEmpty()){
            fields = dynamicObjects.stream().map(o -> {
                Map<String, Object> field = new HashMap<>(16);
                field.put("is_private", "0");
                field.put("is_primary_key", "0");
                field.put("field", o.getString("field"));
                field.put("label", o.getString("content"));
                field.put("is_required", "0");
                field.put("data_type", o.getString("datatype"));
                return field;
            }).collect(Collectors.toList());
        }
        return updateTableModel(dataModelId, fields);
    }

    /**
     * 更新预置数据模型结构
     * @return
     */
    public static Map<String,Object> updateTableModel(long id, List<Map<String,Object>> fields){

        // Empty fields are rejected before anything else. A non-empty list is changed in place,
        // since FID and any extra column are inserted into the caller's own list.
        if(fields.isEmpty()){
            throw new KDBizException(ResManager.loadKDString("fields为空,必须传入字段内容。","DataModelPresetFormHepler_1", "epm-epbs-business", new Object[0]));
        }

        //首位默认添加FID字段
        fields.add(0, EPDMPresetFieldConstant.FID);

        //凭证/余额表默认添加字段
        if(DataModelPresetEnum.T_EPM_VOUCHER.getId().equals(id)){
            fields.add(EPDMPresetFieldConstant.VOUCHER_FPKEYID);
        } else if(DataModelPresetEnum.T_EPM_BALANCE.getId().equals(id)){
            fields.add(EPDMPresetFieldConstant.BALANCE_FCURRENCYID);
        }

        //获取当前字段对应数据模型信息
        QFilter filter = new QFilter("id", "=", id).and("type", "=", "DataModel.Table");

        // Only an iscx_resource row with this id and type DataModel.Table qualifies; a row of any
        // other type is reported as not existing.
        DynamicObject object = BusinessDataServiceHelper.loadSingle("iscx_resource", "id,modifier,modifytime,details_tag", new QFilter[]{filter});
        if (object==null){
            throw new KDBizException(String.format(ResManager.loadKDString("id为%s的资源不存在。","DataModelPresetFormHepler_2", "epm-epbs-business", new Object[0]),id));
        }

        // The existing details are kept and only fields and digest_format are replaced, so other
        // keys in details_tag survive the save.
        Map<String, Object> details = (Map<String,Object>) Json.toObject(object.getString("details_tag"));
        if(details==null){
            details = new HashMap<>();
        }
        // Each entry is rebuilt from its flags and text with a newly generated id, so field ids
        // change on every call even when the field list is unchanged.
        List<Map<String,Object>> fields_new = new ArrayList<>(fields.size());
        for(Map<String,Object> field : fields){
            Map<String, Object> temp = new HashMap<>(16);
            temp.put("is_private",D.x(field.get("is_private")));
            boolean is_primary_key = D.x(field.get("is_primary_key"));
            temp.put("is_primary_key",is_primary_key);
            temp.put("field",D.s(field.get("field")));
            temp.put("is_required",D.x(field.get("is_required")));
            temp.put("label",D.s(field.get("label")));
            temp.put("data_type",D.s(field.get("data_type")));
            temp.put("id",D.s(IDService.get().genLongId()));
            fields_new.add(temp);
        }
        details.put("fields", fields_new);

        // digest_format is reset first, so a format from an earlier save is dropped when the new
        // fields contain no name-like field.
        details.put("digest_format", "");
        //1.实体：name/number，编码和名称
        setDigestFormatForEntity(details);

        //设置digest_format不能为null的情况处理
        if(D.s(details.get("digest_format")) == null){
            details.put("digest_format", ResManager.loadKDString("无" ,"DataModelPresetFormHepler_3", "epm-epbs-business", new Object[0]));
        }

        object.set("details_tag",Json.toString(details));


        //保存数据模型表
        OperateOption option = OperateOption.create();
        // The option ishasright is passed as the string "true" to the save operation.
        option.setVariableValue("ishasright", String.valueOf(true));
        String type = object.getDataEntityType().getName();
        OperationResult operationResult = OperationServiceHelper.executeOperate("save",
                type, new DynamicObject[]{object}, option);

        // On failure the first error or validation message is preferred, with the result's overall
        // message as the fallback.
        if(operationResult.isSuccess()){
            Map<String,Object> temp = new HashMap<>(2);
            temp.put("id",id);
            temp.put("msg","success");
            return temp;
        }

        List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
        if(!allErrorOrValidateInfo.isEmpty()){
            throw new KDBizException(allErrorOrValidateInfo.get(0).getMessage());
        }

        throw new KDBizException(operationResult.getMessage());
    }

    /**
     * 根据编码、名称、单据编号字段（number/name/billno/FNumber/FName/FBillNo）设置digest_format
     * @param details
     */
    public static void setDigestFormatForEntity(Map<String,Object> details){

        Object f = details.get("fields");
        // When details has no fields list, it is left unchanged.
        if( !(f instanceof List)) return;
        List<Map<String,Object>> fields = (List<Map<String,Object>>)f;
        Set<String> df = new HashSet<>();
        for(Map<String,Object> field : fields){
            String prop_name = D.s(field.get("field"));
            // Names are compared ignoring case but stored as written, so "Number" and "number"
            // both enter the set as separate entries.
            if("number".equalsIgnoreCase(prop_name) || "name".equalsIgnoreCase(prop_name)) {
                df.add(prop_name);
                continue;
            }
            else if("billno".equalsIgnoreCase(prop_name) || "FNumber".equalsIgnoreCase(prop_name)
                    || "FName".equalsIgnoreCase(prop_name) || "FBillNo".equalsIgnoreCase(prop_name)
            ){
                df.add(prop_name);
                continue;
            }
        }
        innerSetDigestFormat(details,df);
    }

    /**
     * Order follows HashSet iteration, which is unspecified. For {number, name} the result is
     * "#{number}(#{name})" or "#{name}(#{number})", and every element after the first is wrapped
     * in parentheses. An empty set leaves digest_format untouched.
     */
    private static void innerSetDigestFormat(Map<String,Object> details, Set<String> df) {
        if(!df.isEmpty()){
            StringBuilder sb = new StringBuilder();
            String[] array = df.toArray(new String[0]);
            for(int i=0; i< array.length; i++){
                if(i > 0) sb.append('(');
                sb.append("#{");
                sb.append(array[i]);
                sb.append('}');
                if(i > 0)sb.append(')');
            }
            details.put("digest_format",sb.toString());
        }
    }
}
