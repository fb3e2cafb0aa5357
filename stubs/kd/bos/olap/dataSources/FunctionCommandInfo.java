// Stand-in of the host platform's OLAP function call, written for this project: a function name and its parameters.
package kd.bos.olap.dataSources;

import kd.bos.olap.common.PropertyBag;

public class FunctionCommandInfo extends CommandInfo {
    private final String name;
    private final PropertyBag parameters;

    public FunctionCommandInfo(String name, PropertyBag parameters) {
        this.name = name;
        this.parameters = parameters;
    }

    public String getName() {
        return name;
    }

    public PropertyBag getParameters() {
        return parameters;
    }

    @Override
    public String toString() {
        return "FUNCTION " + name + parameters;
    }
}
