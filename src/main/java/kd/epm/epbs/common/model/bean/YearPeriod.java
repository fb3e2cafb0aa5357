package kd.epm.epbs.common.model.bean;

import java.io.Serializable;

/**
 * A period of one year, as picked together in a year-period picker.
 */
public class YearPeriod implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * The year and period are fixed at construction; only the year number is set later, and it is
     * null until then.
     */
    private final long yearId;
    private final long periodId;
    private String yearNumber;

    public YearPeriod(long yearId, long periodId) {
        this.yearId = yearId;
        this.periodId = periodId;
    }

    public void setYearNumber(String yearNumber) {
        this.yearNumber = yearNumber;
    }
}
