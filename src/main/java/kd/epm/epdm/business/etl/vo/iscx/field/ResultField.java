package kd.epm.epdm.business.etl.vo.iscx.field;

import com.fasterxml.jackson.annotation.JsonProperty;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A field the load writes to the target model.
 */
public class ResultField implements IField {

    private String field;

    private String label;

    @JsonProperty("data_type")
    private String dataType;

    @Override
    public ResultField init(DynamicObject src) {
        setField(src.getString("field"));
        setLabel(src.getString("label"));
        setDataType(src.getString("data_type"));
        return this;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }
}
