package kd.epm.epbs.business.log.audit;

import com.google.common.collect.Lists;

import java.util.List;

import kd.epm.epbs.common.enums.AppTypeEnum;

/**
 * Legacy audit index layouts, one per group of application numbers. Each entry holds the index
 * name format, the summary and data type segments, and whether member numbers are shown and cubes
 * are filtered. getByAppNum picks the layout for an app number.
 */
public enum OldAuditIndex {
    CM("audit-%s-%s.%s", "summary", "data",false,false, Lists.newArrayList(AppTypeEnum.CM.getAppNum(),AppTypeEnum.RPT.getAppNum())),
    EB("epm-audit-%s-%s.%s", "business", "olap",true,true, Lists.newArrayList(AppTypeEnum.BGMD.getAppNum(),AppTypeEnum.EB.getAppNum(),AppTypeEnum.BG.getAppNum())),
    ;
    private String indexFmt;
    private String summary;
    private String data;
    private boolean showNumber;
    private boolean filterCube;
    /**
     * App numbers that use this layout; getByAppNum checks them in constant order.
     */
    List<String> appNums;

    OldAuditIndex( String indexFmt, String summary, String data, boolean showNumber, boolean filterCube, List<String> appNums) {
        this.indexFmt = indexFmt;
        this.summary = summary;
        this.data = data;
        this.showNumber = showNumber;
        this.filterCube = filterCube;
        this.appNums = appNums;
    }

    /**
     * Scans the constants in declaration order and returns the first whose app numbers contain
     * appNum. An unlisted or null appNum gives null, which callers must handle.
     */
    public static OldAuditIndex getByAppNum(String appNum) {
        for (OldAuditIndex value : values()) {
            if (value.appNums.contains(appNum)) {
                return value;
            }
        }
        return null;
    }

    public String getIndexFmt() {
        return indexFmt;
    }

    public String getSummary() {
        return summary;
    }

    public String getData() {
        return data;
    }

    public boolean isFilterCube() {
        return filterCube;
    }

    public boolean isShowNumber() {
        return showNumber;
    }
}
