package kd.epm.epbs.business.bd.manage;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.bd.manage.task.dto.DivisionBaseDataInput;
import kd.epm.epbs.common.util.EncryptUtils;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;

/**
 * 基础资料导入导出的工作簿辅助类: the layout shared by the export, the import and the failed-rows file. Each data
 * sheet has a header row 0 and data rows from 1 on; the last sheet describes the base-data object (row 1: 序号,
 * 名称, 编码, 类型 and the encrypted object id in column 4).
 */
public class ManageImportHelper {

    /** Width of a column that widthList does not give, in characters. */
    private static final int DEFAULT_WIDTH = 20;

    /**
     * @description 标题样式: bold text in the color, on grey
     */
    public static XSSFCellStyle getHeadCellStyle(SXSSFWorkbook wb, short color) {
        // Each call adds a new style and font to the workbook, so build it once per workbook and
        // reuse it for every header cell.
        XSSFCellStyle style = getLockCellStyle(wb);
        Font font = wb.createFont();
        font.setBold(true);
        font.setColor(color);
        style.setFont(font);
        return style;
    }

    /**
     * @description 可编辑单元格样式
     */
    public static XSSFCellStyle getCellStyle(SXSSFWorkbook wb) {
        XSSFCellStyle style = (XSSFCellStyle) wb.createCellStyle();
        style.setBorderBottom(BorderStyle.THIN);
        style.setBorderTop(BorderStyle.THIN);
        style.setBorderLeft(BorderStyle.THIN);
        style.setBorderRight(BorderStyle.THIN);
        // Locking only takes effect on a protected sheet, where cells with this style stay
        // editable.
        style.setLocked(false);
        return style;
    }

    /**
     * @description 锁定单元格样式: locked, on grey
     */
    public static XSSFCellStyle getLockCellStyle(SXSSFWorkbook wb) {
        XSSFCellStyle style = getCellStyle(wb);
        style.setLocked(true);
        style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        // The fill colour is painted only with a solid pattern; the colour alone leaves the cell
        // unfilled.
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        return style;
    }

    /**
     * @description 错误原因单元格样式: locked, red text
     */
    public static XSSFCellStyle getLockErrorCellStyle(SXSSFWorkbook wb) {
        XSSFCellStyle style = getLockCellStyle(wb);
        Font font = wb.createFont();
        font.setColor(IndexedColors.RED.getIndex());
        style.setFont(font);
        return style;
    }

    /**
     * @description 构造数据页签: one sheet per maxPage - 1 rows (at least one), each with the header row; the
     * columns take the widths of widthList in order, the others a default; headers in hideList are hidden
     */
    public static void createSheetData(int totalNumber, SXSSFWorkbook wb, List<SXSSFSheet> sheetList, List showHeadList,
                                       XSSFCellStyle headCellStyle, List<String> hideList, int maxPage, List<String> widthList) {
        // Row 0 of each sheet is the header, so a sheet holds maxPage - 1 data rows. maxPage must
        // be at least 2, or the division below fails.
        int perSheet = maxPage - 1;
        // Rounds up: 2500 rows with maxPage 1001 give 3 sheets, and 0 rows still give 1 sheet.
        int count = Math.max(1, (totalNumber + perSheet - 1) / perSheet);
        for (int s = 0; s < count; s++) {
            SXSSFSheet sheet = wb.createSheet();
            SXSSFRow head = sheet.createRow(0);
            for (int i = 0; i < showHeadList.size(); i++) {
                String title = String.valueOf(showHeadList.get(i));
                SXSSFCell cell = head.createCell(i);
                cell.setCellValue(title);
                cell.setCellStyle(headCellStyle);
                // Widths are integers as text, in characters; any other text throws
                // NumberFormatException.
                int width = i < widthList.size() ? Integer.parseInt(widthList.get(i)) : DEFAULT_WIDTH;
                // The unit is 1/256 of a character, so 20 gives 5120. A width above 255 characters
                // throws IllegalArgumentException.
                sheet.setColumnWidth(i, width * 256);
                // Columns are hidden by header text, so a title listed in hideList hides its
                // column on every sheet.
                sheet.setColumnHidden(i, hideList.contains(title));
            }
            sheetList.add(sheet);
        }
    }

    /**
     * @description 基础资料实体信息页签, added after the data sheets
     */
    public static void createBasicDataObject(SXSSFWorkbook wb, String objectId, XSSFCellStyle headCellStyle) {
        // objectId must be a decimal long and the object must exist; its name, number and type
        // fill the row below.
        DynamicObject object = QueryServiceHelper.queryOne("epbs_basedataobject", "id,number,name,type",
                new QFilter("id", "=", Long.parseLong(objectId)).toArray());
        SXSSFSheet sheet = wb.createSheet(ResManager.loadKDString("基础资料实体信息", "ManageImportHelper_1", "epm-epbs-business"));
        String[] titles = {
                ResManager.loadKDString("序号", "ManageImportHelper_2", "epm-epbs-business"),
                ResManager.loadKDString("名称", "ManageImportHelper_3", "epm-epbs-business"),
                ResManager.loadKDString("编码", "ManageImportHelper_4", "epm-epbs-business"),
                ResManager.loadKDString("类型", "ManageImportHelper_5", "epm-epbs-business"),
                ResManager.loadKDString("标识", "ManageImportHelper_6", "epm-epbs-business")};
        // The id is written encrypted; the values keep the order of the titles.
        String[] values = {"1", object.getString("name"), object.getString("number"), object.getString("type"),
                EncryptUtils.aesEncrypt(objectId)};
        SXSSFRow head = sheet.createRow(0);
        SXSSFRow row = sheet.createRow(1);
        for (int i = 0; i < titles.length; i++) {
            SXSSFCell title = head.createCell(i);
            title.setCellValue(titles[i]);
            title.setCellStyle(headCellStyle);
            row.createCell(i).setCellValue(values[i]);
            sheet.setColumnWidth(i, DEFAULT_WIDTH * 256);
        }
    }

    /**
     * @description 数据行: data row startPage (1 for the first, counted over all sheets of realPage rows each) in
     * its sheet; with withSeq its 序号 (startPage) goes into column 0
     */
    public static SXSSFRow getRows(int startPage, int realPage, List<SXSSFSheet> sheetList, XSSFCellStyle lockCellStyle,
                                   boolean withSeq) {
        // startPage counts data rows from 1 over all sheets, and realPage must equal the rows per
        // sheet used in createSheetData. With 1000, row 1000 is sheet 0 row 1000, and row 1001 is
        // sheet 1 row 1.
        SXSSFSheet sheet = sheetList.get((startPage - 1) / realPage);
        SXSSFRow row = sheet.createRow((startPage - 1) % realPage + 1);
        if (withSeq) {
            SXSSFCell cell = row.createCell(0);
            cell.setCellValue(startPage);
            cell.setCellStyle(lockCellStyle);
        }
        return row;
    }

    /**
     * @description 读取上传的工作簿 (a file of the temporary-file cache) into the input
     */
    public static void setBook(String url, DivisionBaseDataInput input) {
        // The stream is closed once the workbook has been read from it; an IOException leaves as
        // UncheckedIOException.
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
            input.setWorkBook(WorkbookFactory.create(in));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * @description 单元格文本, as shown; null when the row or the cell does not exist
     */
    public static String getCellValue(Sheet sheet, int row, int col) {
        Row r = sheet.getRow(row);
        Cell cell = r == null ? null : r.getCell(col);
        // A number cell holding 5 gives "5", and a formula cell gives its formula text, not its
        // result.
        return cell == null ? null : new DataFormatter().formatCellValue(cell);
    }

    /**
     * @description 行所在页签: the first sheet whose running row total (sheetList) reaches the row; the last sheet
     * for a row past them all
     */
    public static int sheetIndex(int rowCount, List<Integer> sheetList) {
        for (int i = 0; i < sheetList.size(); i++) {
            // sheetList holds running totals. With [1000, 2000, 2500], row 1500 gives 1 and row
            // 3000 gives 2; an empty list gives -1.
            if (rowCount <= sheetList.get(i)) {
                return i;
            }
        }
        return sheetList.size() - 1;
    }
}
