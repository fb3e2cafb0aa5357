package kd.epm.epbs.common.model.bean.relation;

import kd.epm.epbs.common.model.bean.BaseBean;
import kd.epm.epbs.common.model.bean.DimensionBean;

/**
 * A relation of a relation model: one column of its table.
 */
public class FieldBean extends BaseBean {
    private static final long serialVersionUID = 1L;
    /**
     * Set from RelationTypeEnum.getByType, so a stored code other than 1, 2 or 4 leaves it null; a
     * switch on null throws.
     */
    private RelationTypeEnum typeEnum;
    private String dataType;
    private boolean connect;
    /**
     * Looked up from the model cache by the relation's dimension id when read.
     */
    private DimensionBean dimension;

    /** What the relation takes its values from; null for a kind not known here. */
    public RelationTypeEnum getTypeEnum() {
        return typeEnum;
    }

    public void setTypeEnum(RelationTypeEnum typeEnum) {
        this.typeEnum = typeEnum;
    }

    /** The code of the relation's data type (BizModelErTypeEnum); empty unless its type is NOTHING. */
    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    /** Whether the relation is connected to base data. */
    public boolean isConnect() {
        return connect;
    }

    public void setConnect(boolean connect) {
        this.connect = connect;
    }

    /** The dimension whose members the relation holds; null when it holds none. */
    public DimensionBean getDimension() {
        return dimension;
    }

    public void setDimension(DimensionBean dimension) {
        this.dimension = dimension;
    }
}
