package kd.epm.epbs.common.model.bean;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.epbs.common.enums.model.BizModelTypeEnum;

/**
 * A business model (epbs_bizmodel): its kind, its cube and the dimensions it uses.
 */
public class BizModelBean extends BaseBean {
    private static final long serialVersionUID = 1L;
    private String cube;
    private BizModelTypeEnum bizModelType;
    /**
     * Insertion-ordered, so dimensions and relations iterate in the order they were put.
     */
    private final Map<Long, BizModelDimBean> dimMap = new LinkedHashMap<>();
    private final Map<Long, RelationFieldBean> relationFieldMap = new LinkedHashMap<>();

    /** The number of the model's cube; empty for a model without one. */
    public String getCube() {
        return cube;
    }

    public void setCube(String cube) {
        this.cube = cube;
    }

    public BizModelTypeEnum getBizModelType() {
        return bizModelType;
    }

    public void setBizModelType(BizModelTypeEnum bizModelType) {
        this.bizModelType = bizModelType;
    }

    /** The dimensions used, by dimension id. */
    public Map<Long, BizModelDimBean> getDimMap() {
        // The bean's own map, with no setter; callers fill it through this getter.
        return dimMap;
    }

    /** The relations of a relation model, by relation id. */
    public Map<Long, RelationFieldBean> getRelationFieldMap() {
        return relationFieldMap;
    }
}
