/*
 * Closeable, cursor-style view over query rows: callers advance with next, read typed values from
 * the current row by column name, and rewind with beforeFirst.
 */
package kd.epm.epbs.business.relation.model;

import java.math.BigDecimal;
import java.util.Date;

public interface IRdResultSet extends AutoCloseable{

    boolean next( );

    void beforeFirst( );

    int getFetchSize();

    void populate(RdQueryComInfo queryComInfo);

    String getString(final String colName);

    Date getDate(final String colName);

    BigDecimal getBigDecimal(final String colName);

    Object getOriginalValue(final String colName);

    RdRow getRow();

    @Override
    void close( );

    RdResultSetMetaData getMetaData();

    boolean isEmpty();
}
