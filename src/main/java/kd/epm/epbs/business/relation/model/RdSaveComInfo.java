/*
 * Save request on top of RdComInfo: the rows to insert, the names of the inserted columns, and a
 * set of created ids. Each getter returns the stored list or set itself, so callers fill it in
 * place. toString serializes the whole object to JSON.
 */
package kd.epm.epbs.business.relation.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;

public class RdSaveComInfo extends RdComInfo{
    private List<RdRow> rdRows = new ArrayList<>(16);
    // 插入的字段
    private List<String> insertColumns = new ArrayList<>(16);

    // 生成的ids
    private Set<Long> createIds = new HashSet<>(16);


    public RdSaveComInfo(Long modelId,String bizModelNumber){
        super(modelId, bizModelNumber);
    }

    public RdSaveComInfo(Long modelId, Long bizModelId){
        super(modelId, bizModelId);
    }

    /**
     * 待插入的数据
     * @return List RdRow
     */
    public List<RdRow> getRdRows() {
        return rdRows;
    }

    public void setRdRows(List<RdRow> rdRows) {
        this.rdRows = rdRows;
    }

    /**
     * Being a set, it keeps a repeated id only once.
     */
    public Set<Long> getCreateIds() {
        return createIds;
    }

    public List<String> getInsertColumns() {
        return insertColumns;
    }

    public void setInsertColumns(List<String> insertColumns) {
        this.insertColumns = insertColumns;
    }


    @Override
    public String toString() {
        return SerializationUtils.toJsonString(this);
    }
}
