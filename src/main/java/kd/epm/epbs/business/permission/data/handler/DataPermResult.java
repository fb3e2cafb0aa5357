/*
 * Gathers permission results per group set id and row key in two parallel maps, one for included
 * records and one for excepted records. Each row keeps a set of values per dimension. A separate
 * set records failure flags for pairs of group set and key.
 */
package kd.epm.epbs.business.permission.data.handler;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DataPermResult<T> {
    /**
     * Maps group set id to row key to row. Inner maps and rows are created on first add, so
     * repeated adds for the same ids merge their values into one DataPermRowResult.
     */
    private Map<Long, Map<String, DataPermRowResult<T>>> mapkey = new HashMap<>(16);
    private Map<Long, Map<String, DataPermRowResult<T>>> exceptMapKey = new HashMap<>(16);

    /**
     * Holds group set and key joined by '&', so id 7 with key "a" is stored as "7&a".
     */
    private Set<String> outkeys = new HashSet<>(16);

    public void addRecord(Long groupSetId, String key, String dimNumber, Collection<T> t) {
        Map<String, DataPermRowResult<T>> dataPermRowResultMap = mapkey.computeIfAbsent(groupSetId, k -> {
            return new HashMap<>(16);
        });
        dataPermRowResultMap.computeIfAbsent(key, rowKey -> {
            return new DataPermRowResult<>();
        }).addDimValue(dimNumber, t);
    }

    public void addExceptRecord(Long groupSetId, String key, String dimNumber, Collection<T> t) {
        Map<String, DataPermRowResult<T>> dataPermRowResultMap = exceptMapKey.computeIfAbsent(groupSetId, k -> {
            return new HashMap<>(16);
        });
        dataPermRowResultMap.computeIfAbsent(key, rowKey -> {
            return new DataPermRowResult<>();
        }).addDimValue(dimNumber, t);
    }

    /**
     * Gives null, not an empty map, for a group set that was never added.
     */
    public Map<String, DataPermRowResult<T>> getRows(Long groupSetId) {
        return mapkey.get(groupSetId);
    }

    public Map<String, DataPermRowResult<T>> getExceptRows(Long groupSetId) {
        return exceptMapKey.get(groupSetId);
    }

    /**
     * Returns the live internal map, so the caller's changes to it show up here.
     */
    public Map<Long, Map<String, DataPermRowResult<T>>> getAllRows() {
        return mapkey;
    }

    public Map<Long, Map<String, DataPermRowResult<T>>> getAllExceptRows() {
        return exceptMapKey;
    }

    /**
     * 标志key失败标记
     * @param groupsetId
     * @param key
     * @return
     */
    public boolean isFailFlag(String groupsetId, String key) {
        // Only an exact match of the same joined string counts as flagged.
        return outkeys.contains(groupsetId + "&" +key);
    }

    /**
     * 记录失败标记
     * @param groupsetId
     * @param key
     */
    public void addFailFlag(String groupsetId, String key) {
        outkeys.add(groupsetId + "&" +key);
    }
}
