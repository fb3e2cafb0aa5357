/*
 * Ordered column list plus a name-to-position map, together with the query settings the rows
 * belong to. RdRow resolves column names to value positions through getColIndex.
 */
package kd.epm.epbs.business.relation.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RdResultSetMetaData {

    private List<RdColumn> colMetaDatas = new ArrayList<>();

    private Map<String, Integer> snapshot = new HashMap<>();

    private RdQueryComInfo queryComInfo;


    /**
     * 该方法与 列序号相关，主要用于保证添加的列的传入列名的顺序 addColumnMeta.seq 与colMetaDatas中的列序号保持一致。
     * @param colName  列名
     * @return boolean
     */
    public boolean addColumnMeta(String colName) {
        // The position is taken before the add, so in an empty list "a" gets 0 and the next column
        // gets 1. Adding a name again points the map at the newer position, while the list keeps
        // both entries.
        this.snapshot.put(colName, colMetaDatas.size());
        return this.colMetaDatas.add(new RdColumn(colName, colMetaDatas.size()));
    }

    public int getColIndex(String colName) {
        // Returns -1 for an unknown name, which RdRow.getValue turns into null.
        return this.snapshot.getOrDefault(colName, -1);
    }


    public int getColumCount() {
        return this.colMetaDatas.size();
    }


    public List<RdColumn> getColMetaDatas() {
        return colMetaDatas;
    }


    public RdQueryComInfo getQueryComInfo() {
        return queryComInfo;
    }

    public void setQueryComInfo(RdQueryComInfo queryComInfo) {
        this.queryComInfo = queryComInfo;
    }

}
