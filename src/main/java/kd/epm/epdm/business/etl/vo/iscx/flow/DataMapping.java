/*
 * Lists the mapping node types: field mapping at step 2 and script mapping at step 3, each named
 * with a DataMapping-prefixed dotted key.
 */
package kd.epm.epdm.business.etl.vo.iscx.flow;

public enum DataMapping implements INodeType{
    FieldMapping("DataMapping.FieldMapping",2), ScriptMapping("DataMapping.ScriptMapping",3);;
    private final String name;
    private final int step;

    DataMapping(String name,int step) {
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
