/*
 * Describes one query parameter, filled from a task-entry row. RunningConfig.Param subclasses it
 * to carry the values for a run.
 */
package kd.epm.epdm.business.etl.vo.iscx.field;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epdm.business.etl.vo.iscx.flow.ParamTypeEnum;

/**
 * An input parameter of the query; its type is one of ParamTypeEnum's numbers.
 */
public class Param implements IField {

    private String number;

    private String name;

    private String type;

    private String value;

    private String desc;

    /**
     * Whether the parameter takes several values. Its getter is getMultiple, not isMultiple.
     */
    private boolean multiple;

    @Override
    public Param init(DynamicObject src) {
        setNumber(src.getString("param_number"));
        setName(src.getString("param_name"));
        // The row stores the enum name in param_type, and only the matching ParamTypeEnum number
        // is kept. So type and the row's column differ in form.
        setType(ParamTypeEnum.getByName(src.getString("param_type")).getNumber());
        setValue(src.getString("param_value"));
        setDesc(src.getString("param_desc"));
        // Read with getBoolean from the ismultiple column.
        setMultiple(src.getBoolean("ismultiple"));
        return this;
    }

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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public boolean getMultiple() {
        return multiple;
    }

    public void setMultiple(boolean multiple) {
        this.multiple = multiple;
    }
}
