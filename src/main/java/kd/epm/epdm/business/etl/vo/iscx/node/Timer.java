/*
 * Describes a timer-triggered event-model node. Like Manual, it carries a data query under the
 * DataExtract.DataQuery key, and it also carries a schedule string.
 */
package kd.epm.epdm.business.etl.vo.iscx.node;

import com.fasterxml.jackson.annotation.JsonProperty;

import kd.epm.epdm.business.etl.vo.iscx.flow.CatalogEnum;

public class Timer extends EventModelNode{

    @JsonProperty("DataExtract.DataQuery")
    private DataQuery dataQuery;
    /**
     * The schedule is held as plain text; nothing here parses or checks it.
     */
    private String schedule;
    public Timer(CatalogEnum catalog) {
        super(catalog);
    }

    public DataQuery getDataQuery() {
        return dataQuery;
    }

    public void setDataQuery(DataQuery dataQuery) {
        this.dataQuery = dataQuery;
    }

    public String getSchedule() {
        return schedule;
    }

    public void setSchedule(String schedule) {
        this.schedule = schedule;
    }
}
