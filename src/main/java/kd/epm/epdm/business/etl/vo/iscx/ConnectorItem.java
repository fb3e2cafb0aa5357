package kd.epm.epdm.business.etl.vo.iscx;

/**
 * A connection a flow uses: its role number ("src" or "tar"), the data link it refers to and the link's type.
 */
public class ConnectorItem {

    /**
     * "src" or "tar": DataFlow's connector settings refer to connections as "$src" and "$tar".
     */
    private String number;

    private String name;

    /**
     * This is the data link this connection refers to.
     */
    private String ref;

    private String type;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRef() {
        return ref;
    }

    public void setRef(String ref) {
        this.ref = ref;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
