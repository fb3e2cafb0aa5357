/*
 * Describes a manually triggered event-model node that carries its data query node.
 */
package kd.epm.epdm.business.etl.vo.iscx.node;

import com.fasterxml.jackson.annotation.JsonProperty;

import kd.epm.epdm.business.etl.vo.iscx.flow.CatalogEnum;

public class Manual extends EventModelNode{

    /**
     * Jackson writes and reads this field under the dotted key instead of the Java field name.
     */
    @JsonProperty("DataExtract.DataQuery")
    private DataQuery dataQuery;

    public Manual(CatalogEnum catalog) {
        super(catalog);
    }


    public DataQuery getDataQuery() {
        return dataQuery;
    }

    public void setDataQuery(DataQuery dataQuery) {
        this.dataQuery = dataQuery;
    }
}
