package kd.epm.epbs.common.model.bean;

/**
 * A relation (a column) of a relation business model, as stored in epbs_relationmodelentity.
 */
public class RelationFieldBean extends BaseBean {
    private static final long serialVersionUID = 1L;
    /**
     * Only the id is kept here; FieldBean holds the dimension itself instead.
     */
    private long dimensionId;
    /**
     * Kept as the raw code string, not as an enum.
     */
    private String dataTye;

    /** The id of the dimension whose members the relation holds; 0 when it holds none. */
    public long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(long dimensionId) {
        this.dimensionId = dimensionId;
    }

    /** The code of the relation's data type (BizModelErTypeEnum). */
    public String getDataTye() {
        return dataTye;
    }

    public void setDataTye(String dataTye) {
        this.dataTye = dataTye;
    }
}
