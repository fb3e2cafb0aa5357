// Stand-in of the host platform's query filter, written for this project: a condition on an entity field path
// ("number", "entryentity.model", "creator.name") with AND/OR filters nested after it, turned into SQL by the ORM
// stand-in (kd.bos.orm.impl.OrmStore).
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.ORMHint;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private String property;
    private String cp;
    private Object value;
    private final List<Object[]> nests = new ArrayList<>();
    private String joinProperty;
    private QFilter joinFilter;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /**
     * A filter that joins the entry (or reference) of joinProperty with joinFilter as its join condition; by itself
     * it keeps every row.
     */
    public static QFilter join(String property, String joinProperty, QFilter joinFilter, ORMHint.JoinHint hint, boolean joinThis) {
        QFilter f = new QFilter(property, "join", null);
        f.joinProperty = joinProperty;
        f.joinFilter = joinFilter;
        return f;
    }

    /** Adds the condition; a null filter adds none. */
    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"AND", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    /** Adds the alternative; a null filter adds none. */
    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"OR", filter});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** The filter, with its nested ones, as text that fromSerializedString reads back. */
    public String toSerializedString() {
        return kd.bos.dataentity.serialization.SerializationUtils.serializeToBase64(this);
    }

    /** The filter toSerializedString wrote; null for null text. */
    public static QFilter fromSerializedString(String text) {
        return (QFilter) kd.bos.dataentity.serialization.SerializationUtils.deSerializeFromBase64(text);
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** Rewrites the field path in place (the platform's internal setter). */
    public void __setProperty(String property) {
        this.property = property;
    }

    public void __setCP(String cp) {
        this.cp = cp;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    /** Each entry is {"AND" or "OR", QFilter}, in the order they were added. */
    public List<Object[]> getNests() {
        return nests;
    }

    public String getJoinProperty() {
        return joinProperty;
    }

    public QFilter getJoinFilter() {
        return joinFilter;
    }

    /**
     * The condition as SQL text with its values written in, e.g. "fid in (1, 2)" or "(fname = 'a''b' OR (fname is
     * null))"; a filter with nested filters is bracketed as a whole.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp);
        if (!cp.trim().toLowerCase(java.util.Locale.ROOT).startsWith("is ")) {
            sb.append(' ').append(literal(value));
        }
        for (Object[] n : nests) {
            sb.append(' ').append(n[0]).append(" (").append(n[1]).append(')');
        }
        return nests.isEmpty() ? sb.toString() : "(" + sb + ")";
    }

    private static String literal(Object v) {
        if (v instanceof Object[]) {
            v = java.util.Arrays.asList((Object[]) v);
        }
        if (v == null) {
            return "null";
        } else if (v instanceof Number) {
            return v.toString();
        } else if (v instanceof Boolean) {
            return (Boolean) v ? "'1'" : "'0'";
        } else if (v instanceof java.util.Collection) {
            List<String> items = new ArrayList<>();
            for (Object item : (java.util.Collection<?>) v) {
                items.add(literal(item));
            }
            return "(" + String.join(", ", items) + ")";
        } else if (v instanceof java.util.Date) {
            return "'" + new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((java.util.Date) v) + "'";
        }
        return "'" + v.toString().replace("'", "''") + "'";
    }
}
