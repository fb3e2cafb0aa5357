// Stand-in of the host platform's sheet handler for Excel import, written for this project.
package kd.bos.impt;

import java.util.Map;

/**
 * Receives the rows ExcelReader parses, sheet by sheet.
 */
public abstract class SheetHandler {
    private String sheetName;
    private boolean readOriginalNum;

    /** Called once per non-empty row, in file order. */
    public abstract void handleRow(ParsedRow row);

    /** Asked after each sheet; true stops the reading there. */
    public boolean isInterrupt() {
        return false;
    }

    /** The sheet being read. */
    public String getSheetName() {
        return sheetName;
    }

    void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public boolean isReadOriginalNum() {
        return readOriginalNum;
    }

    /** True reads numeric cells as their stored value (e.g. 21.512564) instead of their displayed text. */
    public void setReadOriginalNum(Boolean readOriginalNum) {
        this.readOriginalNum = Boolean.TRUE.equals(readOriginalNum);
    }

    /** One row: its sheet, its 0-based row number in the sheet and its cell texts by 0-based column. */
    public static class ParsedRow {
        private final String sheetName;
        private final int rowNum;
        private final Map<Integer, String> data;

        public ParsedRow(String sheetName, int rowNum, Map<Integer, String> data) {
            this.sheetName = sheetName;
            this.rowNum = rowNum;
            this.data = data;
        }

        public String getSheetName() {
            return sheetName;
        }

        public int getRowNum() {
            return rowNum;
        }

        public Map<Integer, String> getData() {
            return data;
        }
    }
}
