package kd.epm.epbs.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Ranges of members around a chosen member; the index is the value kept for a choice.
 */
public enum RangeEnum {
    ONLY(10, "仅自己"),
    DIRECTSUB_EXCLUDE(20, "直接下级（不含自己）"),
    DIRECTSUB(30, "直接下级（含自己）"),
    ALL_EXCLUDE(40, "所有下级（不含自己）"),
    ALL(50, "所有下级（含自己）"),
    PEERS_EXCLUDE(60, "同级（不含自己）"),
    PEERS(70, "同级（含自己）"),
    ALL_DETAIL(80, "所有明细"),
    ALL_NOTDETAIL(90, "所有非明细");

    private final int index;
    private final String name;

    RangeEnum(int index, String name) {
        this.index = index;
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        // The key is built from the index, e.g. ALL gives "RangeEnum_50", so changing an index
        // loses that range's translations.
        return ResManager.loadKDString(name, "RangeEnum_" + index, "epm-epbs-common");
    }

    /** The range whose index is the given text, or null when none is. */
    public static RangeEnum getRangeByVal(String val) {
        for (RangeEnum range : values()) {
            // The text must match exactly: "50" gives ALL, while "050" or " 50" gives null.
            if (String.valueOf(range.index).equals(val)) {
                return range;
            }
        }
        return null;
    }
}
