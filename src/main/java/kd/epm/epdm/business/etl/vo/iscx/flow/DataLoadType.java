/*
 * Lists the two data-load node types, each with a dotted name and step 4, exposed through
 * INodeType so FlowType can combine them.
 */
package kd.epm.epdm.business.etl.vo.iscx.flow;

public enum DataLoadType implements INodeType{
    TableAction("DataLoad.TableAction",4), EntityAction("DataLoad.EntityAction",4);;
    private final String name;
    private final int step;

    DataLoadType(String name,int step) {
        this.name = name;
        this.step = step;
    }
    public String getName() {
        return name;
    }

    @Override
    public int getStep() {
        return this.step;
    }


}
