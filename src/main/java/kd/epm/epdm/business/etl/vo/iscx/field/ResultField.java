package kd.epm.epdm.business.etl.vo.iscx.field;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A field the load writes to the target model; it has the same parts as a field the query reads.
 */
public class ResultField extends QueryField {

    /**
     * This only narrows the return type, so a chained init yields a ResultField.
     */
    @Override
    public ResultField init(DynamicObject src) {
        super.init(src);
        return this;
    }
}
