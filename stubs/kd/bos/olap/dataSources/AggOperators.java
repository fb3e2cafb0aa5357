// Stand-in of the host platform's OLAP aggregation operators, written for this project.
package kd.bos.olap.dataSources;

public enum AggOperators {
    PLUS,
    SUBTRACT,
    MULTIPLY,
    DIVIDE,
    NoConsolidationInCurrentDimension,
    NoConsolidationInAnyDimension
}
