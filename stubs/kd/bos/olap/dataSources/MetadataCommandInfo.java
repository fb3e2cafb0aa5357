// Stand-in of the host platform's OLAP metadata command, written for this project: creates, alters or drops a cube,
// measure, dimension or members. The owner is "cube" for measures and dimensions, "cube.dimension" for members.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.metadata.MetadataTypes;
import kd.bos.olap.metadata.OlapDataTypes;

public class MetadataCommandInfo extends CommandInfo {
    private CommandTypes action;
    private MetadataTypes metadataType;
    private String name;
    private String ownerUniqueName;
    private OlapDataTypes dataType;
    private String defaultMemberName;
    private boolean allowNull = true;
    private final PropertyBag properties = new PropertyBag();
    private final List<MetadataItem> items = new ArrayList<>();

    public CommandTypes getAction() {
        return action;
    }

    public void setAction(CommandTypes action) {
        this.action = action;
    }

    public MetadataTypes getMetadataType() {
        return metadataType;
    }

    public void setMetadataType(MetadataTypes metadataType) {
        this.metadataType = metadataType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOwnerUniqueName() {
        return ownerUniqueName;
    }

    public void setOwnerUniqueName(String ownerUniqueName) {
        this.ownerUniqueName = ownerUniqueName;
    }

    public void setDataType(OlapDataTypes dataType) {
        this.dataType = dataType;
    }

    public String getDefaultMemberName() {
        return defaultMemberName;
    }

    public void setDefaultMemberName(String defaultMemberName) {
        this.defaultMemberName = defaultMemberName;
    }

    public void setAllowNull(boolean allowNull) {
        this.allowNull = allowNull;
    }

    public PropertyBag getProperties() {
        return properties;
    }

    public List<MetadataItem> getItems() {
        return items;
    }

    @Override
    public String toString() {
        return action + " " + metadataType + " " + (ownerUniqueName == null ? "" : ownerUniqueName + ".")
                + (name == null ? "" : name) + " " + properties + (items.isEmpty() ? "" : " " + items);
    }
}
