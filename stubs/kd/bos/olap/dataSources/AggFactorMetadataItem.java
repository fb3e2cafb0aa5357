// Stand-in of the host platform's OLAP aggregation factor, written for this project: a child member and how it
// adds into its parent.
package kd.bos.olap.dataSources;

public class AggFactorMetadataItem {
    private final String name;
    private final AggOperators operator;

    public AggFactorMetadataItem(String name, AggOperators operator) {
        this.name = name;
        this.operator = operator;
    }

    public String getName() {
        return name;
    }

    public AggOperators getOperator() {
        return operator;
    }

    @Override
    public String toString() {
        return name + ":" + operator;
    }
}
