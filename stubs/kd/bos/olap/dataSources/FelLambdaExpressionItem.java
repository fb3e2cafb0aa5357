// Stand-in of the host platform's OLAP calculation item in the server's expression language, written for this
// project: numbers, + - * / and brackets, cell references "dim@member", cube('cube','dim@member,...'), round(x,n),
// abs(x).
package kd.bos.olap.dataSources;

public class FelLambdaExpressionItem extends AbstractLambdaExpressionItem {
}
