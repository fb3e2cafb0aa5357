// Stand-in of the host platform's OLAP metadata item, written for this project: one named object with properties.
package kd.bos.olap.dataSources;

import kd.bos.olap.common.PropertyBag;

public class MetadataItem {
    private String name;
    private final PropertyBag properties = new PropertyBag();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public PropertyBag getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        return name + properties;
    }
}
