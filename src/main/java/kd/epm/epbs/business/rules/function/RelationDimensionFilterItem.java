package kd.epm.epbs.business.rules.function;

import java.util.Collections;
import java.util.List;

/**
 * A filter on one field of a relational model: the field, its condition ("in", "like", "not in",
 * "not like", "=") and the values compared.
 */
public class RelationDimensionFilterItem {

    private final String name;
    private final String condition;
    private List<Object> values;

    /**
     * values is the list of values, or one value (a field condition) that becomes a list of one;
     * null stays null.
     */
    @SuppressWarnings("unchecked")
    public RelationDimensionFilterItem(String name, String condition, Object values) {
        this.name = name;
        this.condition = condition;
        // A List is kept as the same object, not copied, so later changes to it show here. Any
        // other value becomes an unmodifiable list of one, which rejects add and remove.
        this.values = values == null || values instanceof List ? (List<Object>) values : Collections.singletonList(values);
    }

    public String getName() {
        return name;
    }

    public String getCondition() {
        return condition;
    }

    public List<Object> getValues() {
        return values;
    }

    public void setValues(List<Object> values) {
        this.values = values;
    }
}
