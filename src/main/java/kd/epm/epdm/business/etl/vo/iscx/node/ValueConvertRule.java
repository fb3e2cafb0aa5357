package kd.epm.epdm.business.etl.vo.iscx.node;

import com.fasterxml.jackson.annotation.JsonProperty;

import kd.epm.epdm.business.etl.vo.iscx.flow.CatalogEnum;

/**
 * A rule that converts a source field's value into a target field's value; the default value stands in when it
 * gives none.
 */
public abstract class ValueConvertRule extends DataBase {

    /**
     * Source and target are field names kept as text, written as "src_field" and "tar_field".
     */
    @JsonProperty("src_field")
    private String srcField;

    @JsonProperty("tar_field")
    private String tarField;

    /**
     * The default is text whatever the target field's type, and null when none is set.
     */
    @JsonProperty("def_value")
    private String defValue;

    public ValueConvertRule(CatalogEnum catalog) {
        super(catalog);
    }

    public String getSrcField() {
        return srcField;
    }

    public void setSrcField(String srcField) {
        this.srcField = srcField;
    }

    public String getTarField() {
        return tarField;
    }

    public void setTarField(String tarField) {
        this.tarField = tarField;
    }

    public String getDefValue() {
        return defValue;
    }

    public void setDefValue(String defValue) {
        this.defValue = defValue;
    }
}
