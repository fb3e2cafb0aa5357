/*
 * A flow element listing the query's parameters. DataQuery holds it as its param.
 */
package kd.epm.epdm.business.etl.vo.iscx.node;

import java.util.List;

import kd.epm.epdm.business.etl.vo.iscx.Base;
import kd.epm.epdm.business.etl.vo.iscx.field.Param;
import kd.epm.epdm.business.etl.vo.iscx.flow.CatalogEnum;

/**
 * The parameters a run of the query takes.
 */
public class InputParam extends Base {

    /**
     * Serialized under "fields", one Param each.
     */
    private List<Param> fields;

    public InputParam(CatalogEnum catalog) {
        super(catalog);
    }

    public List<Param> getFields() {
        return fields;
    }

    public void setFields(List<Param> fields) {
        this.fields = fields;
    }
}
