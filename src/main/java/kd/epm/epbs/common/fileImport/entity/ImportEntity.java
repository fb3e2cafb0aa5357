package kd.epm.epbs.common.fileImport.entity;

import java.util.LinkedHashMap;

/**
 * What an import (or export) sheet shows above its data: the sheet's name, a title, notes and the columns in
 * order.
 */
public class ImportEntity {
    /**
     * Insertion order is the sheet's column order, so a replacement map must already be in the
     * wanted order.
     */
    private LinkedHashMap<String, Header> sheetHeaderMap = new LinkedHashMap<>();
    private String sheetTitle;
    private String sheetName;
    private String sheetNotes;

    public LinkedHashMap<String, Header> getSheetHeaderMap() {
        return sheetHeaderMap;
    }

    /**
     * Replaces the map itself rather than its entries, so a map taken earlier from
     * getSheetHeaderMap no longer belongs to the sheet.
     */
    public void setSheetHeaderMap(LinkedHashMap<String, Header> sheetHeaderMap) {
        this.sheetHeaderMap = sheetHeaderMap;
    }

    public String getSheetTitle() {
        return sheetTitle;
    }

    public void setSheetTitle(String sheetTitle) {
        this.sheetTitle = sheetTitle;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public String getSheetNotes() {
        return sheetNotes;
    }

    public void setSheetNotes(String sheetNotes) {
        this.sheetNotes = sheetNotes;
    }
}
