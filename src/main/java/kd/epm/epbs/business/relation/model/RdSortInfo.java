/*
 * Sort and top-N settings attached to a query through RdQueryComInfo.setSortInfo: a top field with
 * a count, plus a scheme id. The numeric fields default to 0 and the field name to null.
 */
package kd.epm.epbs.business.relation.model;

public class RdSortInfo {

    private long cslschemeId;

    private String topField;

    private int topCount;

    public String getTopField() {
        return topField;
    }

    public void setTopField(String topField) {
        this.topField = topField;
    }

    public int getTopCount() {
        return topCount;
    }

    public void setTopCount(int topCount) {
        this.topCount = topCount;
    }

    public long getCslschemeId() {
        return cslschemeId;
    }

    public void setCslschemeId(long cslschemeId) {
        this.cslschemeId = cslschemeId;
    }
}
