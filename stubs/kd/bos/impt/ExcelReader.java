// Stand-in of the host platform's Excel reader, written for this project: reads .xls and .xlsx with Apache POI.
package kd.bos.impt;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class ExcelReader {

    /** Hands every row with a value to the handler, sheet by sheet; blank cells are left out of a row's data. */
    public void read(InputStream in, SheetHandler handler) throws IOException {
        DataFormatter formatter = new DataFormatter();
        try (Workbook workbook = WorkbookFactory.create(in)) {
            for (Sheet sheet : workbook) {
                handler.setSheetName(sheet.getSheetName());
                for (Row row : sheet) {
                    Map<Integer, String> data = new LinkedHashMap<>();
                    for (Cell cell : row) {
                        String text = handler.isReadOriginalNum() && cell.getCellType() == CellType.NUMERIC
                                ? BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString()
                                : formatter.formatCellValue(cell);
                        if (!text.isEmpty()) {
                            data.put(cell.getColumnIndex(), text);
                        }
                    }
                    if (!data.isEmpty()) {
                        handler.handleRow(new SheetHandler.ParsedRow(sheet.getSheetName(), row.getRowNum(), data));
                    }
                }
                if (handler.isInterrupt()) {
                    return;
                }
            }
        }
    }
}
