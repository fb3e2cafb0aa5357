/*
 * Query settings on top of RdComInfo: selected columns, per-column filter values, sort and top-N
 * settings, summing, zero-row suppression and report mode. RdResultSet.setMetaData lays out
 * columns from getSelects and keeps this object in the metadata. From there, RdRow.getValueByType
 * reads field types and the transDate flag.
 */
package kd.epm.epbs.business.relation.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDBizException;

public class RdQueryComInfo extends RdComInfo{

    private boolean isReport;
    private List<String> selects;
    /**
     * Maps each column to its allowed values; addFilter lets a column be added only once.
     */
    private Map<String, Object[]> filter = new HashMap<>(16);
    private boolean needDefValueData;
    private boolean transDate;
    private boolean isCache;

    protected boolean needSum;

    private RdSortInfo sortInfo;

    //add 增加是否显示整行数据为0的字段
    private boolean isShowWholeRowZero = true;
    //add 为0过滤的指标
    private List<String> filterZeroFields = new ArrayList<>(16);
    //add 过滤条件过滤了之后的值是否可以填入数据集中
    private boolean dataUseInQuery=false;

    private Set<String> sumcols;
    private Map<String, BigDecimal> sumValue;

    private String templateaAreaInfo;

    public String getTemplateaAreaInfo() {
        return templateaAreaInfo;
    }

    public void setTemplateaAreaInfo(String templateaAreaInfo) {
        this.templateaAreaInfo = templateaAreaInfo;
    }

    public RdQueryComInfo(Long modelId, String bizModelNumber){
        super(modelId, bizModelNumber);
    }

    public RdQueryComInfo(Long modelId, Long bizModelId){
        super(modelId, bizModelId);
    }


    /**
     * Returns a shallow copy, so changes to the returned map do not reach this object and cannot
     * bypass addFilter's duplicate check. The value arrays inside are shared.
     */
    public Map<String, Object[]> getFilter() {
        return new HashMap<>(this.filter);
    }

    /**
     * A second call for the same column throws instead of merging. For example, addFilter("a", 1)
     * followed by addFilter("a", 2) fails on the second call.
     */
    public void addFilter(String col, Object... values) {
        if(this.filter.containsKey(col)){
            throw new KDBizException("RdCommandInfo filter repeat:" + col);
        }
        this.filter.put(col, values);
    }


    public boolean isNeedSum() {
        return needSum;
    }

    public void setNeedSum(boolean needSum) {
        this.needSum = needSum;
    }

    public RdSortInfo getSortInfo() {
        return sortInfo;
    }

    public void setSortInfo(RdSortInfo sortInfo) {
        this.sortInfo = sortInfo;
    }

    public boolean isTransDate() {
        return transDate;
    }

    /**
     * When true, RdRow.getValueByType turns DATETIME values into OA dates.
     */
    public void setTransDate(boolean transDate) {
        this.transDate = transDate;
    }


    public void setSumcols(Set<String> sumcols) {
        this.sumcols = sumcols;
    }

    public Set<String> getSumcols() {
        return sumcols;
    }

    public Map<String, BigDecimal> getSumValue() {
        return sumValue;
    }

    public void setSumValue(Map<String, BigDecimal> sumValue) {
        this.sumValue = sumValue;
    }

    public boolean isShowWholeRowZero() {
        return isShowWholeRowZero;
    }

    public void setShowWholeRowZero(boolean showWholeRowZero) {
        isShowWholeRowZero = showWholeRowZero;
    }

    /**
     * Falls back to an empty list when the field was set to null. That list is new on each call,
     * so anything added to it is lost.
     */
    public List<String> getFilterZeroFields() {
        if(filterZeroFields == null) {
            return new ArrayList<String>(16);
        }else {
            return filterZeroFields;
        }
    }

    public void setFilterZeroFields(List<String> filterZeroFields) {
        this.filterZeroFields = filterZeroFields;
    }

    public boolean isDataUseInQuery() {
        return dataUseInQuery;
    }

    public void setDataUseInQuery(boolean dataUseInQuery) {
        this.dataUseInQuery = dataUseInQuery;
    }

    public List<String> getSelects() {
        return selects;
    }

    public void setSelects(List<String> selects) {
        this.selects = selects;
    }

    public boolean isCache() {
        return isCache;
    }

    public void setCache(boolean cache) {
        isCache = cache;
    }

    public boolean isReport() {
        return isReport;
    }

    /**
     * Turning report mode on also forces transDate and needDefValueData to true. Turning it off
     * leaves both as they were, so set those flags after setReport to override them.
     */
    public void setReport(boolean report) {
        this.isReport = report;
        if(this.isReport){
            transDate = true;
            needDefValueData=true;
        }

    }

    public boolean isNeedDefValueData() {
        return needDefValueData;
    }

    public void setNeedDefValueData(boolean needDefValueData) {
        this.needDefValueData = needDefValueData;
    }
}
