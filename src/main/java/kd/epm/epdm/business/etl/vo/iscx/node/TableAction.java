/*
 * Holds a table-load node's settings for Jackson: the action as data_action, the batch size as
 * batch_size and the result fields as result_fields, with the catalog passed up through DataBase.
 */
package kd.epm.epdm.business.etl.vo.iscx.node;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import kd.epm.epdm.business.etl.vo.iscx.field.ResultField;
import kd.epm.epdm.business.etl.vo.iscx.flow.CatalogEnum;

/**
 * Loads the mapped rows into a table, batch by batch, with the given action (e.g. _SAVE).
 */
public class TableAction extends DataBase {

    @JsonProperty("data_action")
    private String dataAction;

    /**
     * A primitive int, so it reads 0 until set and is always serialized; nothing here checks its
     * range.
     */
    @JsonProperty("batch_size")
    private int batchSize;

    @JsonProperty("result_fields")
    private List<ResultField> resultFields;

    public TableAction(CatalogEnum catalog) {
        super(catalog);
    }

    public String getDataAction() {
        return dataAction;
    }

    public void setDataAction(String dataAction) {
        this.dataAction = dataAction;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    /**
     * Returns the stored list itself, null until set.
     */
    public List<ResultField> getResultFields() {
        return resultFields;
    }

    public void setResultFields(List<ResultField> resultFields) {
        this.resultFields = resultFields;
    }
}
