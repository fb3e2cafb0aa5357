// Stand-in of the host platform's bill status property, written for this project: a combo of the bill's states.
package kd.bos.entity.property;

public class BillStatusProp extends ComboProp {
}
