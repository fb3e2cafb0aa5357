package kd.epm.epbs.common.enums;

/**
 * The permission a data-permission row gives, as bits of its permval; GIVE (may pass the permission on) is
 * added to READ, WRITE or NOT_PERM.
 */
public enum DataPermValEnum {
    /**
     * The values are powers of two so they combine; WRITE plus GIVE is 2 | 32 = 34.
     */
    READ(1),
    WRITE(2),
    NOT_PERM(4),
    EXCEPT(8),
    MANAGE(16),
    GIVE(32);

    private final int val;

    DataPermValEnum(int val) {
        this.val = val;
    }

    public int getVal() {
        return val;
    }
}
