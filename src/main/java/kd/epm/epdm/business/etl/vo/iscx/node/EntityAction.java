/*
 * The load node. It pairs DataBase's input and output model ids with an operation name and the
 * ResultFields it writes.
 */
package kd.epm.epdm.business.etl.vo.iscx.node;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import kd.epm.epdm.business.etl.vo.iscx.field.ResultField;
import kd.epm.epdm.business.etl.vo.iscx.flow.CatalogEnum;

/**
 * Loads the mapped rows into an entity through one of its operations (e.g. save).
 */
public class EntityAction extends DataBase {

    /**
     * The operation name as a plain string, not checked here.
     */
    private String action;

    /**
     * Target fields, serialized as "result_fields".
     */
    @JsonProperty("result_fields")
    private List<ResultField> resultFields;

    public EntityAction(CatalogEnum catalog) {
        super(catalog);
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public List<ResultField> getResultFields() {
        return resultFields;
    }

    public void setResultFields(List<ResultField> resultFields) {
        this.resultFields = resultFields;
    }
}
