/*
 * Maps the fact-table columns FMONEY, FSOURCE and FLOCK to localized display names. Each constant
 * passes its label first and its column code second, matching the constructor's (name, field)
 * order. The labels come from static helpers that call ResManager.loadKDString while the enum
 * class initializes.
 */
package kd.epm.epbs.business.olap;

import kd.bos.dataentity.resource.ResManager;

public enum FacTabFieldDefEnum {
    FIELD_MONEY(getMoneyField(),"FMONEY"),
    FIELD_SOURCE(getSourceField(),"FSOURCE"),
    FIELD_LOCK(getLockField(),"FLOCK"),
    ;
    private String field;
    private String name;
    FacTabFieldDefEnum(String name,String field){
        this.name=name;
        this.field=field;
    }

    public String getField() {
        return field;
    }

    public String getName(){
        return name;
    }
    private static String getMoneyField(){
        return ResManager.loadKDString("金额字段", "FacTabFieldDefEnum_1", "epm-epbs-business");
    }

    private static String getSourceField(){
        return ResManager.loadKDString("数据来源", "FacTabFieldDefEnum_2", "epm-epbs-business");
    }

    private static String getLockField(){
        return ResManager.loadKDString("报表锁定", "FacTabFieldDefEnum_3", "epm-epbs-business");
    }
}
