package kd.epm.epdm.business.etl.vo.iscx.field;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A field of a request, filled from one row of the task's entry.
 */
public interface IField {

    /**
     * Each implementation returns itself with a narrowed type, so a field can be built and filled
     * in one expression.
     */
    IField init(DynamicObject src);
}
