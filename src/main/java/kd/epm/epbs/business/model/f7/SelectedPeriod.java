/*
 * Holds a chosen year id and period id plus an integer scope, and renders them as two different
 * '@'-joined keys.
 */
package kd.epm.epbs.business.model.f7;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

public class SelectedPeriod implements Serializable {

    private long yearId;
    private long periodId;
    private int scope = 10;

    public SelectedPeriod() {
    }

    public SelectedPeriod(long yearId, long periodId) {
        this.yearId = yearId;
        this.periodId = periodId;
    }

    public SelectedPeriod(long yearId, long periodId,int scope) {
        this.yearId = yearId;
        this.periodId = periodId;
        this.scope = scope;
    }

    public long getYearId() {
        return yearId;
    }

    public void setYearId(long yearId) {
        this.yearId = yearId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    public int getScope() {
        return scope;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }

    /**
     * Joins period and scope, so period 5 with the default scope 10 gives "5@10"; the year is left
     * out.
     */
    public String toSelectString() {
        return this.periodId + "@" + this.scope;
    }

    /**
     * Joins year and period, e.g. year 2 and period 5 give "2@5"; the annotation keeps it out of
     * Jackson output.
     */
    @JsonIgnore
    public String toPeriodKey() {
        return this.yearId + "@" + this.periodId;
    }
}
