package kd.epm.epdm.business.etl.vo.iscx.node;

import com.fasterxml.jackson.annotation.JsonProperty;

import kd.epm.epdm.business.etl.vo.iscx.flow.CatalogEnum;

/**
 * Converts by a table of constants, one "source:target" pair per line.
 */
public class ConstLookupTable extends ValueConvertRule {

    /**
     * This is sent as "tlb_tag" and holds the pairs, one "source:target" per line.
     */
    @JsonProperty("tlb_tag")
    private String tlbTag;

    /**
     * The caller chooses the catalog.
     */
    public ConstLookupTable(CatalogEnum catalog) {
        super(catalog);
    }

    public String getTlbTag() {
        return tlbTag;
    }

    public void setTlbTag(String tlbTag) {
        this.tlbTag = tlbTag;
    }
}
