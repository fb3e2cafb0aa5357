// Stand-in of the host platform's result-set handler, written for this project.
package kd.bos.db;

import java.sql.ResultSet;

/**
 * Reads the rows of a query (DB.query) into a result.
 */
public interface ResultSetHandler<T> {
    T handle(ResultSet rs) throws Exception;
}
