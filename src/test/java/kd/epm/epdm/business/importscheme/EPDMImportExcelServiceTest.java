/*
 * Runs an Excel import with a new-add scheme against a table that already holds one of the file's
 * keys. It writes a real xlsx file into a temporary folder and waits on the import log. It then
 * checks the log's outcome, its message and the stored rows.
 */
package kd.epm.epdm.business.importscheme;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.cache.AppCache;
import kd.epm.epbs.business.model.ModelTestData;
import kd.epm.epdm.common.constant.EPDMImportLogConstant.ImportTypeEnum;
import kd.epm.epdm.common.constant.EPDMImportLogConstant.ProcessEnum;

class EPDMImportExcelServiceTest {

    @TempDir
    static Path dir;

    @BeforeAll
    static void setUp() {
        ModelTestData.context(42L);
    }

    /** A workbook with a "readme" sheet, then a "data" sheet: a title row, the header row, then the rows. */
    static String workbook(Path file, Object[]... rows) throws Exception {
        try (XSSFWorkbook book = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
            // The readme sheet comes first, so the result shows the import taking the sheet by the
            // scheme's name, not by its position.
            book.createSheet("readme").createRow(0).createCell(0).setCellValue("A9,readme,1");
            Sheet sheet = book.createSheet("data");
            sheet.createRow(0).createCell(0).setCellValue("Balances");
            Row header = sheet.createRow(1);
            String[] names = {"number", "name", "amount"};
            for (int i = 0; i < names.length; i++) {
                header.createCell(i).setCellValue(names[i]);
            }
            for (int r = 0; r < rows.length; r++) {
                // Data rows start at index 2. Data row r=1 (B2) is created at index 3, which is
                // sheet row 4, the row named in the log message.
                Row row = sheet.createRow(r + 2);
                for (int c = 0; c < rows[r].length; c++) {
                    // Numbers are written as doubles. A null leaves the cell uncreated, so the row
                    // has no cell there at all.
                    if (rows[r][c] instanceof Number) {
                        row.createCell(c).setCellValue(((Number) rows[r][c]).doubleValue());
                    } else if (rows[r][c] != null) {
                        row.createCell(c).setCellValue((String) rows[r][c]);
                    }
                }
            }
            book.write(out);
        }
        return file.toString();
    }

    @Test
    void dataSheetRowsBelowTheHeaderAreAddedAndStoredKeysRefused() throws Exception {
        long model = ImportTestData.model("t_imp_x1");
        // B2 is stored in advance, so the file's B2 collides with the candidate key on fnumber.
        DB.execute(null, "INSERT INTO t_imp_x1 (fid, fnumber, fname, famount) VALUES (1, 'B2', 'old', 1)");
        String path = workbook(dir.resolve("x1.xlsx"), new Object[] {"A1", null, 12.5}, new Object[] {"B2", "Beta", 7});
        // fnumber comes from column A and is the candidate key, fname from B with default "none",
        // and famount from C. The start row is 2.
        long scheme = ImportTestData.scheme(model, "data", 2, "xlsx", path,
                new String[] {"fnumber", "A", null, null, "K"}, new String[] {"fname", "B", null, "none", null},
                new String[] {"famount", "C", null, null, null});
        long log = EPDMImportLogHelper.insertNewLog(scheme, ImportTypeEnum.NEW_ADD);

        new EPDMImportExcelService(AppCache.get("epdm"), scheme, log).doImport(path, ImportTypeEnum.NEW_ADD.getNumber());
        // Blocks by polling the log until it leaves the running state, so the assertions below see
        // the final result.
        DynamicObject done = ImportTestData.finished(log);

        assertEquals(ProcessEnum.PARTIAL_SUCCESS.getNumber(), done.getString("process"));
        assertEquals("导入成功1条数据，失败1数据。\n第4行  存在满足候选键的数据，新增失败。", done.getString("desclog"));
        // Rows come in fid order. The stored B2 is untouched, and A1 is added with the default
        // name and amount 12.5.
        assertEquals(Arrays.asList("B2|old|1", "A1|none|12.5"), ImportTestData.rows("t_imp_x1"));
    }
}
