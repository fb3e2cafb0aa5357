/*
 * Holds the criteria for an audit log search: model, cube, users, time window, operation tag and
 * dimension-member filters, plus flags for sort order, cube filtering and history lookup. The
 * ApiTest annotations describe the fields for API tests. An attached IOlapLogListFunction can
 * customise member numbers and operate-type clauses, and it is left out of JSON. Equality and
 * hashing cover only the search criteria and the sort flag, so changing the other settings does
 * not change either result.
 */
package kd.epm.epbs.business.log.audit;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.epbs.business.log.IOlapLogListFunction;
import kd.epm.epbs.common.apitest.ApiTestModel;
import kd.epm.epbs.common.apitest.ApiTestParam;
import kd.epm.epbs.common.cache.model.Dimension;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

@ApiTestModel("审计日志查询条件")
public class AuditLogQueryParam implements Serializable {

    private static final long serialVersionUID = -4343173060131422235L;

    @ApiTestParam("体系ID")
    private Long modelId;

    @ApiTestParam("Cube编码")
    private String cubeNumber;

    @ApiTestParam("用户ID数组")
    private Long[] userIds;

    @ApiTestParam(value = "日志开始时间", example = "2024-01-01 12:00:00")
    private Date startTime;

    @ApiTestParam(value = "日志结束时间", example = "2024-01-10 12:00:00")
    private Date endTime;

    @ApiTestParam("操作类型编码")
    private String transactionTag;

    /**
     * Keyed by dimension; each set holds the member numbers to filter on for that dimension.
     */
    @ApiTestParam("维度成员编码")
    private Map<String, Set<String>> dimMemberMap;

    /**
     * When false (the default), the sort is not ascending by time.
     */
    private boolean isSortByTimeAsc = false;

    private List<Dimension> dimensionList;

    /**
     * Starts as true, so cube filtering is on unless a caller turns it off.
     */
    private boolean filterCube = true;

    /**
     * Set to true for the history lookup; OlapAuditServiceHelper.search runs one search with this
     * flag false and one with it true.
     */
    private boolean history=false;

    @JsonIgnore
    private IOlapLogListFunction function;

    public AuditLogQueryParam() {
    }

    /**
     * Covers the common case of model, cube and time window. userIds, transactionTag and
     * dimMemberMap stay null, and the flags keep their field defaults.
     */
    public AuditLogQueryParam(Long modelId, String cubeNumber, Date startTime, Date endTime) {
        this.modelId = modelId;
        this.cubeNumber = cubeNumber;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long[] getUserIds() {
        return userIds;
    }

    public void setUserIds(Long[] userIds) {
        this.userIds = userIds;
    }

    public String getCubeNumber() {
        return cubeNumber;
    }

    public void setCubeNumber(String cubeNumber) {
        this.cubeNumber = cubeNumber;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public String getTransactionTag() {
        return transactionTag;
    }

    public void setTransactionTag(String transactionTag) {
        this.transactionTag = transactionTag;
    }

    public Map<String, Set<String>> getDimMemberMap() {
        return dimMemberMap;
    }

    public void setDimMemberMap(Map<String, Set<String>> dimMemberMap) {
        this.dimMemberMap = dimMemberMap;
    }

    public boolean isSortByTimeAsc() {
        return isSortByTimeAsc;
    }

    public void setSortByTimeAsc(boolean sortByTimeAsc) {
        isSortByTimeAsc = sortByTimeAsc;
    }

    public List<Dimension> getDimensionList() {
        return dimensionList;
    }

    public void setDimensionList(List<Dimension> dimensionList) {
        this.dimensionList = dimensionList;
    }

    public boolean isFilterCube() {
        return filterCube;
    }

    public void setFilterCube(boolean filterCube) {
        this.filterCube = filterCube;
    }

    public IOlapLogListFunction getFunction() {
        return function;
    }

    public void setFunction(IOlapLogListFunction function) {
        this.function = function;
    }

    public boolean isHistory() {
        return history;
    }

    public void setHistory(boolean history) {
        this.history = history;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AuditLogQueryParam that = (AuditLogQueryParam) o;

        return new EqualsBuilder()
                .append(isSortByTimeAsc, that.isSortByTimeAsc)
                .append(modelId, that.modelId)
                .append(cubeNumber, that.cubeNumber)
                .append(userIds, that.userIds)
                .append(startTime, that.startTime)
                .append(endTime, that.endTime)
                .append(transactionTag, that.transactionTag)
                .append(dimMemberMap, that.dimMemberMap)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(modelId)
                .append(cubeNumber)
                .append(userIds)
                .append(startTime)
                .append(endTime)
                .append(transactionTag)
                .append(dimMemberMap)
                .append(isSortByTimeAsc)
                .toHashCode();
    }
}
