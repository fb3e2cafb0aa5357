package kd.epm.epdm.business.etl.vo;

import java.util.List;

/**
 * 运行配置：the task to run and the values of its parameters.
 */
public class RunningConfig {

    private long taskId;

    private List<Param> params;

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public List<Param> getParams() {
        return params;
    }

    public void setParams(List<Param> params) {
        this.params = params;
    }

    /**
     * One parameter of the task, matched to the task's parameter rows by number.
     */
    public static class Param {

        private String number;

        private String name;

        private String type;

        private String value;

        private String desc;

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
    }
}
