// Stand-in of the host platform's SQL builder, written for this project: SQL text with its parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    /** Appends the text and the values of its "?" marks. */
    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        if (values != null) {
            Collections.addAll(params, values);
        }
        return this;
    }

    /** Appends "&lt;text&gt; IN (?, ...)" with one mark per value; no values match no row. */
    public SqlBuilder appendIn(String text, Object[] values) {
        if (values == null || values.length == 0) {
            sql.append(text).append(" IN (NULL)");
            return this;
        }
        sql.append(text).append(" IN (").append(String.join(",", Collections.nCopies(values.length, "?"))).append(')');
        Collections.addAll(params, values);
        return this;
    }

    public String getSQL() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }
}
