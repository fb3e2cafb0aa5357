package kd.epm.epbs.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * The columns every relation-model table has besides its relation columns: the key and the audit columns.
 * The code is the column name (lower case).
 */
public enum ErTableColEnum {
    /**
     * The codes are the table's column names in lower case, so compare them in lower case.
     */
    ID("fid", "ID", "ErTableColEnum_1"),
    CREATOR("fcreatorid", "创建人", "ErTableColEnum_2"),
    CREATETIME("fcreatetime", "创建时间", "ErTableColEnum_3"),
    MODIFIER("fmodifierid", "修改人", "ErTableColEnum_4"),
    MODIFYTIME("fmodifytime", "修改时间", "ErTableColEnum_5"),
    SOURCETYPE("fsourcetype", "来源类型", "ErTableColEnum_6"),
    SOURCESYSTEM("fsourcesystem", "来源系统", "ErTableColEnum_7"),
    COLLECTTASK("fcollecttask", "采集任务", "ErTableColEnum_8"),
    BATCHNO("fbatchno", "批次号", "ErTableColEnum_9"),
    COLLECTTIME("fcollecttime", "采集时间", "ErTableColEnum_10");

    private final String code;
    private final String desc;
    private final String resourceId;

    ErTableColEnum(String code, String desc, String resourceId) {
        this.code = code;
        this.desc = desc;
        this.resourceId = resourceId;
    }

    public String getCode() {
        return code;
    }

    /** The column's caption in the current language. */
    public String getDesc() {
        // desc is only the source text for the resource lookup, so read captions through this
        // method, never from the field.
        return ResManager.loadKDString(desc, resourceId, "epm-epbs-common");
    }
}
