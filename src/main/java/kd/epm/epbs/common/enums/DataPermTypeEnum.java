package kd.epm.epbs.common.enums;

/**
 * What a data-permission question asks for: members the user may write, read and write, only read, read but
 * not write, may not see, manage or give on.
 */
public enum DataPermTypeEnum {
    /**
     * READ_WRITE is 3, which is ONLY_READ 1 plus WRITE 2. MANAGE 16 and GIVE 32 equal the permval
     * bits.
     */
    ONLY_READ(1),
    WRITE(2),
    READ_WRITE(3),
    NO(4),
    READ_NO(5),
    MANAGE(16),
    GIVE(32);

    private final int val;

    DataPermTypeEnum(int val) {
        this.val = val;
    }

    public int getVal() {
        return val;
    }
}
