package kd.epm.epdm.business.datamodel.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.common.util.D;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetFormHepler;
import kd.epm.epdm.business.etl.helper.MainModelCreateServiceHelper;
import kd.epm.epdm.business.etl.helper.MainModelFieldServiceHelper;
import kd.epm.epdm.common.constant.EPDMPresetFieldConstant;
import kd.epm.epdm.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epdm.common.enums.form.EpdmDmPresetEnum;

/**
 * The service "MainModelService": data models and their tables. Requests are maps: "model" is the model's id,
 * "link" and "dbRoute" pick the data link (empty: the app's own database).
 */
public class MainModelService {

    /** Saves the model (its fields under "details") and creates its table; data: {"id", "table"}. */
    public EPDMDataResponse<Map<String, Object>> create(Map<String, Object> request) {
        return ServiceAnswer.of(() -> {
            // The model is saved before its table is created. If createTable throws, the answer is
            // code 500, but the model has already been saved.
            DynamicObject model = MainModelCreateServiceHelper.saveModel(request);
            long id = model.getLong(EpdmDatamodelEnum.id.name());
            MainModelCreateServiceHelper.createTable(id, D.s(request.get("link")), D.s(request.get("dbRoute")));
            Map<String, Object> data = new HashMap<>();
            data.put("id", id);
            data.put("table", EpdmDatamodelEnum.table.getString(model));
            return data;
        });
    }

    /** The model's field rows, with the fields named in "cols" (all when empty). */
    public EPDMDataResponse<List<Map<String, Object>>> fields(Map<String, Object> request) {
        // "cols" must be a List of field names or absent. Any other value fails the cast and gives
        // code 500.
        return ServiceAnswer.of(() -> MainModelFieldServiceHelper.queryDetails(D.l(request.get("model")),
                (List<String>) request.get("cols")));
    }

    /** Adds the field ("field": its row's values) to the model and its table; data: {"id", "field"}. */
    public EPDMDataResponse<Map<String, Object>> addField(Map<String, Object> request) {
        return ServiceAnswer.of(() -> {
            // "field" must be a map of the row's values. Any other value fails the cast.
            DynamicObject field = MainModelFieldServiceHelper.add(D.l(request.get("model")), D.s(request.get("link")),
                    D.s(request.get("dbRoute")), (Map<String, Object>) request.get("field"));
            Map<String, Object> data = new HashMap<>();
            data.put("id", field.getPkValue());
            data.put("field", EpdmDmPresetEnum.field.getString(field));
            return data;
        });
    }

    /** Marks the model's field ("field": its name) deleted; data: {"field"}. */
    public EPDMDataResponse<Map<String, Object>> delField(Map<String, Object> request) {
        return ServiceAnswer.of(() -> {
            Map<String, Object> data = new HashMap<>();
            data.put("field", MainModelFieldServiceHelper.delete(D.l(request.get("model")), D.s(request.get("field"))));
            return data;
        });
    }

    /**
     * Rebuilds the model's field list as the integration platform shows it from the model's fields that are not
     * deleted (the key field "fid" comes first anyway); data: {"id", "msg"}.
     */
    public EPDMDataResponse<Map<String, Object>> iscReverse(Map<String, Object> request) {
        return ServiceAnswer.of(() -> {
            long model = D.l(request.get("model"));
            // Rows with status "-1" and the "fid" key field are both dropped from the list that is
            // sent.
            List<Map<String, Object>> fields = MainModelFieldServiceHelper.queryDetails(model, null).stream()
                    .filter(f -> !"-1".equals(D.s(f.get(EpdmDmPresetEnum.status.name())))
                            && !EPDMPresetFieldConstant.FID.get("field").equals(f.get(EpdmDmPresetEnum.field.name())))
                    .map(f -> {
                        Map<String, Object> field = new HashMap<>();
                        // No field sent this way is marked private.
                        field.put("is_private", "0");
                        field.put("is_primary_key", f.get(EpdmDmPresetEnum.isprimary.name()));
                        field.put("field", f.get(EpdmDmPresetEnum.field.name()));
                        // The platform's "label" comes from the field's content column.
                        field.put("label", f.get(EpdmDmPresetEnum.content.name()));
                        field.put("is_required", f.get(EpdmDmPresetEnum.required.name()));
                        field.put("data_type", f.get(EpdmDmPresetEnum.datatype.name()));
                        return field;
                    }).collect(Collectors.toList());
            return DataModelPresetFormHepler.updateTableModel(model, fields);
        });
    }
}
