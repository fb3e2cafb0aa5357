package kd.epm.epbs.common.model.bean.relation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.epbs.common.model.bean.BaseBean;

/**
 * A relation model: a business model whose data lies in a data-model table, one column per relation.
 */
public class RelationModelBean extends BaseBean {
    private static final long serialVersionUID = 1L;
    private long bizDataModelId;
    /**
     * Keyed by relation number in read order; a later relation with the same number replaces the
     * earlier.
     */
    private final Map<String, FieldBean> fieldBeanMap = new LinkedHashMap<>();
    /**
     * Numbers in read order, each added once per row marked must-input.
     */
    private final List<String> mustInputFields = new ArrayList<>();

    /** The id of the data model (epdm_dm) holding the table; 0 before the table is built. */
    public long getBizDataModelId() {
        return bizDataModelId;
    }

    public void setBizDataModelId(long bizDataModelId) {
        this.bizDataModelId = bizDataModelId;
    }

    /** The relations by number. */
    public Map<String, FieldBean> getFieldBeanMap() {
        return fieldBeanMap;
    }

    /** The numbers of the relations that must be filled in. */
    public List<String> getMustInputFields() {
        return mustInputFields;
    }
}
