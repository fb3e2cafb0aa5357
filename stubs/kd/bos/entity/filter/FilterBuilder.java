// Stand-in of the host platform's filter builder, written for this project: turns a filter condition on an entity
// into a QFilter.
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final MainEntityType entityType;
    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition, boolean supportCurrentUserVar) {
        this.entityType = entityType;
        this.condition = condition;
    }

    /**
     * Builds the filter: the rows joined with AND; an "in" row takes all its values, any other row its first one.
     * A field the entity lacks is refused.
     */
    public void buildFilter(boolean ignoreVariable) {
        qFilter = null;
        for (FilterCondition.FilterRow row : condition.getFilterRow()) {
            String field = row.getFieldName();
            if (entityType.getProperty(field.contains(".") ? field.substring(0, field.indexOf('.')) : field) == null) {
                throw new KDBizException("field " + field + " is not in entity " + entityType.getName());
            }
            boolean many = row.getCompareType().trim().toLowerCase(java.util.Locale.ROOT).endsWith("in");
            Object value = many ? row.getValue() : row.getValue().isEmpty() ? null : row.getValue().get(0);
            QFilter f = new QFilter(field, row.getCompareType(), value);
            qFilter = qFilter == null ? f : qFilter.and(f);
        }
    }

    /** The filter buildFilter made; null when the condition has no rows. */
    public QFilter getQFilter() {
        return qFilter;
    }
}
