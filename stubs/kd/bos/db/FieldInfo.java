// Stand-in of the host platform's column description, written for this project.
package kd.bos.db;

/**
 * One column of a table: its name (lower case), its SQL type name (e.g. VARCHAR, BIGINT) and its length.
 */
public class FieldInfo {
    private final String fieldName;
    private final String dataType;
    private final int dataLength;

    public FieldInfo(String fieldName, String dataType, int dataLength) {
        this.fieldName = fieldName;
        this.dataType = dataType;
        this.dataLength = dataLength;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getDataType() {
        return dataType;
    }

    public int getDataLength() {
        return dataLength;
    }
}
