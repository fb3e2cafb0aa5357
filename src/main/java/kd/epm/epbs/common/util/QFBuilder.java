package kd.epm.epbs.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Collects query filters that all have to hold.
 */
public class QFBuilder {
    private final List<QFilter> filters = new ArrayList<>();

    public QFBuilder() {
    }

    public QFBuilder(String property, String cp, Object value) {
        add(property, cp, value);
    }

    public QFBuilder add(String property, String cp, Object value) {
        return add(new QFilter(property, cp, value));
    }

    /** Same as add. */
    public QFBuilder and(String property, String cp, Object value) {
        return add(property, cp, value);
    }

    /** A null filter is left out. */
    public QFBuilder add(QFilter filter) {
        if (filter != null) {
            filters.add(filter);
        }
        return this;
    }

    /** Drops the filters on the property. */
    public QFBuilder remove(String property) {
        // Once the list holds a filter, a null property throws NullPointerException.
        filters.removeIf(f -> property.equals(f.getProperty()));
        return this;
    }

    /** The filters themselves; changes to the list change the builder. */
    public List<QFilter> getFilters() {
        return filters;
    }

    /** A copy of the filters. */
    public List<QFilter> toList() {
        return new ArrayList<>(filters);
    }

    /** Joins the filter to the last one with OR (the first one stands alone). */
    public QFBuilder or(String property, String cp, Object value) {
        if (filters.isEmpty()) {
            return add(property, cp, value);
        }
        // For example, add(a).or(b).add(c) stands for (a OR b) AND c.
        filters.get(filters.size() - 1).or(property, cp, value);
        return this;
    }

    /** All the filters as one (AND); null when there is none. */
    public QFilter toFilter() {
        QFilter all = null;
        for (QFilter f : filters) {
            // For example, [a, b, c] gives a AND b AND c; a single filter comes back as it is.
            all = all == null ? f : all.and(f);
        }
        return all;
    }

    public QFilter[] toArray() {
        // With no filters this gives an empty array, unlike toFilter, which gives null.
        return filters.toArray(new QFilter[0]);
    }

    /** Same as toArray. */
    public QFilter[] toArrays() {
        return toArray();
    }
}
