/*
 * Adds a SQL statement and its title to the field and default-value settings inherited from
 * ValueConvertRule; Jackson writes the title as sql_title and the statement under the key sql.
 */
package kd.epm.epdm.business.etl.vo.iscx.node;

import com.fasterxml.jackson.annotation.JsonProperty;

import kd.epm.epdm.business.etl.vo.iscx.flow.CatalogEnum;

/**
 * Converts by a SQL statement.
 */
public class SqlRule extends ValueConvertRule {

    private String sql;

    @JsonProperty("sql_title")
    private String sqlTitle;

    public SqlRule(CatalogEnum catalog) {
        super(catalog);
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public String getSqlTitle() {
        return sqlTitle;
    }

    public void setSqlTitle(String sqlTitle) {
        this.sqlTitle = sqlTitle;
    }
}
