/*
 * The mapping node. It only adds a list of MappingEntry rows, under "mapping_entries", to
 * DataBase's input and output ids.
 */
package kd.epm.epdm.business.etl.vo.iscx.node;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import kd.epm.epdm.business.etl.vo.iscx.field.MappingEntry;
import kd.epm.epdm.business.etl.vo.iscx.flow.CatalogEnum;

/**
 * The mapping of source fields onto target fields.
 */
public class FieldMapping extends DataBase {

    /**
     * One entry per source-to-target pair, kept in list order.
     */
    @JsonProperty("mapping_entries")
    private List<MappingEntry> mappingEntries;

    public FieldMapping(CatalogEnum catalog) {
        super(catalog);
    }

    public List<MappingEntry> getMappingEntries() {
        return mappingEntries;
    }

    public void setMappingEntries(List<MappingEntry> mappingEntries) {
        this.mappingEntries = mappingEntries;
    }
}
