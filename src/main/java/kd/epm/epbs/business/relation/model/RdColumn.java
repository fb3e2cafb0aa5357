package kd.epm.epbs.business.relation.model;

/**
 * One column of a result's metadata: its name and its zero-based position.
 */
public class RdColumn {

    private final String mdName;
    private final int index;

    public RdColumn(String mdName, int index) {
        this.mdName = mdName;
        // Positions start at 0, so the third column has index 2.
        this.index = index;
    }

    public String getMdName() {
        return mdName;
    }

    public int getIndex() {
        return index;
    }
}
