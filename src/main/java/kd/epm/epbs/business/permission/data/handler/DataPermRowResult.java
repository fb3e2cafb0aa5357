/*
 * One result row: an int permission value, zero unless set, plus a map from dimension to the
 * values gathered for it.
 */
package kd.epm.epbs.business.permission.data.handler;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class DataPermRowResult<T> {
    private int permval = 0;
    private Map<String, Collection<T>> rows;


    public int getPermval() {
        return permval;
    }

    public void setPermval(int permval) {
        this.permval = permval;
    }

    public Map<String, Collection<T>> getRows() {
        return rows;
    }

    public void setRows(Map<String, Collection<T>> rows) {
        this.rows = rows;
    }

    /**
     * Creates the map lazily and merges values into one HashSet per dimension, so duplicates
     * collapse.
     */
    public void addDimValue(String dim,Collection<T> cols){
        if(rows == null){
            rows = new HashMap<>(16);
        }
        rows.computeIfAbsent(dim, k->{
            return new HashSet<>(16);
        }).addAll(cols);
    }

    /**
     * Needs rows to be present first, through addDimValue or setRows. An unknown key answers
     * false.
     */
    public boolean contains(String key,T data){
        Collection<T> ts = rows.get(key);
        if(ts != null){
           return ts.contains(data);
        }
        return false;
    }
}
