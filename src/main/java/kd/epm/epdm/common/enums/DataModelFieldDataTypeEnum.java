package kd.epm.epdm.common.enums;

/**
 * Business data types of a data model's fields.
 */
public enum DataModelFieldDataTypeEnum {
    VARCHAR, TEXT, BOOLEAN, LONG, INTEGER, DECIMAL, DATETIME
}
