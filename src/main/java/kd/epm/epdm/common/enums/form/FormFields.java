package kd.epm.epdm.common.enums.form;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The fields of one form, in their enum's order, and the copies between its data objects and maps.
 */
public class FormFields {
    private final String formId;
    private final List<FromField> fields;

    public FormFields(String formId, FromField[] fields) {
        this.formId = formId;
        // Arrays.asList wraps the array and does not copy it. The unmodifiable view stops callers
        // of fields() from changing the list.
        this.fields = Collections.unmodifiableList(Arrays.asList(fields));
    }

    public String getFormId() {
        return formId;
    }

    public List<FromField> fields() {
        return fields;
    }

    /** The field names joined by commas, for a query. */
    public String selectFields() {
        return fields.stream().map(FromField::getName).collect(Collectors.joining(","));
    }

    public Map<String, FromField> mapFields() {
        Map<String, FromField> map = new LinkedHashMap<>();
        fields.forEach(f -> map.put(f.getName(), f));
        return map;
    }

    /** Every field's value on the object, by field name. */
    public Map<String, Object> getMap(DynamicObject dy) {
        Map<String, Object> map = new LinkedHashMap<>();
        fields.forEach(f -> map.put(f.getName(), dy.get(f.getName())));
        return map;
    }

    /** A new object of the form holding the map's values of the form's fields; other keys are left out. */
    public DynamicObject mapToDy(Map<String, Object> map) {
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(formId);
        // containsKey decides, not the value. A key mapped to null sets the field to null; an
        // absent key leaves the new object's default.
        fields.stream().filter(f -> map.containsKey(f.getName())).forEach(f -> dy.set(f.getName(), map.get(f.getName())));
        return dy;
    }
}
