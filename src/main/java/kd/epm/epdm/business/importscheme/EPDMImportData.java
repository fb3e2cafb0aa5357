package kd.epm.epdm.business.importscheme;

import java.util.Map;

/**
 * One row read from an import file: its 0-based row index in the sheet, its position among the data rows (-1 for
 * the header), and its cell texts by 0-based column.
 */
public class EPDMImportData {

    /**
     * Both indexes are plain ints, so an unset index reads as 0, not -1.
     */
    private int rowIndex;

    private int dataIndex;

    /**
     * Null until set; keys are 0-based columns, so the first column is key 0.
     */
    private Map<Integer, String> data;

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public int getDataIndex() {
        return dataIndex;
    }

    public void setDataIndex(int dataIndex) {
        this.dataIndex = dataIndex;
    }

    public Map<Integer, String> getData() {
        return data;
    }

    public void setData(Map<Integer, String> data) {
        this.data = data;
    }
}
