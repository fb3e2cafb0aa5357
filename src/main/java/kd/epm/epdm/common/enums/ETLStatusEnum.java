package kd.epm.epdm.common.enums;

/**
 * States of an ETL task and of its runs, by number.
 */
public enum ETLStatusEnum {
    Deployed("1", "已部署"),
    ToBeRunning("2", "待运行"),
    Running("3", "运行中"),
    RUN_COMPLETE("4", "运行完成"),
    Stopped("5", "已停止"),
    Error("6", "运行错误");

    private final String number;
    private final String name;

    ETLStatusEnum(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    /** The name of the state with the number; the number itself when no state has it. */
    public static String getName(String number) {
        for (ETLStatusEnum e : values()) {
            // A null number equals no constant's number, so getName(null) returns null.
            if (e.number.equals(number)) {
                return e.name;
            }
        }
        return number;
    }
}
