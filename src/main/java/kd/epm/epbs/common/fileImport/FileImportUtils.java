package kd.epm.epbs.common.fileImport;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.epm.epbs.common.fileImport.entity.Header;
import kd.epm.epbs.common.fileImport.entity.ImportEntity;
import kd.epm.epbs.common.util.ImportAndExportUtil;

/**
 * Writes the Excel sheet of an import entity: its template and the cells below it, and saves it for download.
 */
public class FileImportUtils {
    private final ImportEntity entity;

    public FileImportUtils(ImportEntity entity) {
        this.entity = entity;
    }

    /**
     * A workbook with one sheet named after the entity: its title in row 0, its notes in row 1 and the column names
     * in row 2, in the order of the header map; data goes from row 3 on.
     */
    public Workbook createImportTemplate() {
        Workbook workbook = new XSSFWorkbook();
        // The name must be a valid, unique Excel sheet name (at most 31 characters), or POI
        // throws.
        Sheet sheet = workbook.createSheet(entity.getSheetName());
        // Rows 0 and 1 each hold one cell, in column A.
        setCellStringValue(getCell(getRow(sheet, 0), 0), entity.getSheetTitle());
        setCellStringValue(getCell(getRow(sheet, 1), 0), entity.getSheetNotes());
        Row header = getRow(sheet, 2);
        int column = 0;
        // Columns follow the map's iteration order, so the map must keep the column order data is
        // written in; three headers fill A3 to C3.
        for (Header h : entity.getSheetHeaderMap().values()) {
            setCellStringValue(getCell(header, column++), h.getName());
        }
        // The workbook is not closed here. The caller owns it and closes it once it is saved.
        return workbook;
    }

    /** The sheet's row at the index, made when missing. */
    public Row getRow(Sheet sheet, int index) {
        Row row = sheet.getRow(index);
        return row != null ? row : sheet.createRow(index);
    }

    /** The row's cell at the index, made when missing. */
    public Cell getCell(Row row, int index) {
        Cell cell = row.getCell(index);
        return cell != null ? cell : row.createCell(index);
    }

    /** Writes the text into the cell; null leaves it blank. */
    public void setCellStringValue(Cell cell, String value) {
        cell.setCellValue(value);
    }

    /** Saves the workbook as the file "&lt;fileName&gt;.xlsx" and returns the URL it is downloaded from. */
    public static String saveFileAsUrl(Workbook workbook, String fileName) {
        return ImportAndExportUtil.writeFile(workbook, fileName);
    }
}
