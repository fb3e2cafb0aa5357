/*
 * Reads the first attachment of an import scheme and lists what a user can pick from it: the sheet
 * names of an xls or xlsx workbook, or the title-row columns of a chosen sheet or of a
 * comma-separated text file. Each entry becomes a ComboItem whose value is the sheet name, the
 * Excel column letter or the 1-based column number. File bytes come through
 * EPDMImportSchemeHelper.fileInputStream. Read failures are rethrown as KDBizException, with an
 * expired-cache message when the content is not an Office XML package.
 */
package kd.epm.epdm.business.importscheme;

import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.field.ComboItem;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.util.ThrowableHelper;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.openxml4j.exceptions.NotOfficeXmlFileException;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class EPDMImportSchemeAttService {
    /**
     * Attachment rows of the scheme; both analyze methods read only element 0 and its fbasedataid
     * base data, taking the file type and url from it.
     */
    private final DynamicObjectCollection attachment;


    public EPDMImportSchemeAttService(DynamicObjectCollection attachment) {
        this.attachment = attachment;
    }

    /**
     * 分析附件中的Sheet页
     *
     * @return Sheet页
     */
    public List<ComboItem> analyzeSheetComboItems() {
        List<ComboItem> comboItems = Lists.newArrayList();
        // An empty attachment collection, or one without base data, yields an empty list rather
        // than an error.
        if (CollectionUtils.isEmpty(this.attachment)) {
            // 未找到附属文件信息
            return comboItems;
        }
        DynamicObject dynamicObject = this.attachment.get(0);
        DynamicObject baseData = dynamicObject.getDynamicObject("fbasedataid");
        if (null == baseData) {
            // 未找到文件信息
            return comboItems;
        }
        String type = baseData.getString("type");
        // Picks the POI workbook class by the stored file type: HSSF for xls, XSSF for xlsx; any
        // other type returns no sheets.
        Function<InputStream, Workbook> buildWorkBookAction;
        if (EPDMImportSchemeHelper.XLS.equals(type)) {
            // 传统excel
            buildWorkBookAction = this::getHSSFWorkbook;
        } else if (EPDMImportSchemeHelper.XLSX.equals(type)) {
            // EXCEL2007及之后的版本
            buildWorkBookAction = this::getXSSFWorkbook;
        } else {
            // 暂时不处理其他文件
            return comboItems;
        }
        String url = baseData.getString("url");
        // 根据附件类型做不同的流读取
        FileService service = FileServiceFactory.getAttachmentFileService();
        // Both resources are closed by try-with-resources, and the workbook is closed before the
        // stream it was built from because it is declared second.
        try (InputStream inputStream = EPDMImportSchemeHelper.fileInputStream(url, service);
             Workbook workBook = buildWorkBookAction.apply(inputStream)) {
            Iterator<Sheet> sheetIterator = workBook.sheetIterator();
            // Sheets are added in workbook order, with the sheet name used as both label and
            // value.
            sheetIterator.forEachRemaining(sheet -> {
                String sheetName = sheet.getSheetName();
                comboItems.add(new ComboItem(new LocaleString(sheetName), sheetName));
            });
        } catch (Exception ex) {
            // NotOfficeXmlFileException means the bytes are not an xlsx package, and the user is
            // told to upload the file again.
            if (ex instanceof NotOfficeXmlFileException) {
                throw new KDBizException(ResManager.loadKDString("文件缓存已过期，请重新上传使用。",
                        "EPDMImportSchemeAttService_1", "epm-epbs-business"));
            } else {
                // EPDMImportException already carries a user message, such as the expired
                // temporary file from fileInputStream, so it is passed on unchanged; other
                // failures are summarized by ThrowableHelper.
                if (ex instanceof EPDMImportException) {
                    throw new KDBizException(ex.getMessage());
                }
                throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(ex, 30));
            }
        }
        return comboItems;
    }

    /**
     * 根据文件信息分析Sheet页对应的所有列字段，Excel文件未指定sheetName时返回空
     * 其他文件类型按逗号分隔读取标题行数据
     *
     * @param sheetName sheetName
     * @return 列字段
     */
    public List<ComboItem> analyzeColNameComboItems(String sheetName, String startCol, int startRow) {
        // startCol is checked against the file type and turned into a 1-based index, and startRow
        // is 1-based, so titleRow and titleStartCol below are their 0-based forms. Example:
        // startCol "C" with startRow 2 reads row index 1 from column index 2 onward.
        List<ComboItem> comboItems = Lists.newArrayList();
        if (CollectionUtils.isEmpty(this.attachment)) {
            // 未找到附属文件信息
            return comboItems;
        }
        if (StringUtils.isEmpty(startCol)) {
            return comboItems;
        }
        DynamicObject dynamicObject = this.attachment.get(0);
        DynamicObject baseData = dynamicObject.getDynamicObject("fbasedataid");
        // The type decides both the accepted startCol format (letters for xls and xlsx, digits
        // otherwise) and which reading path runs below.
        String type = baseData.getString("type");
        String url = baseData.getString("url");
        // A start column in the wrong format for the type, such as "1" for an xlsx file or "B" for
        // a text file, gives an empty list.
        if (!EPDMImportSchemeHelper.startColCheck(startCol, type)) {
            return comboItems;
        }
        int startColIndex = EPDMImportSchemeHelper.parseIntCol(startCol, type);
        final int titleRow = startRow - 1;
        final int titleStartCol = startColIndex - 1;
        FileService service = FileServiceFactory.getAttachmentFileService();
        if (EPDMImportSchemeHelper.XLS.equals(type) || EPDMImportSchemeHelper.XLSX.equals(type)) {
            // 传统excel和EXCEL2007及之后的版本
            // 加载指定Sheet页
            if (null == sheetName) {
                // 如果没指定sheetName 则默认返回
                return comboItems;
            }
            try (InputStream inputStream = EPDMImportSchemeHelper.fileInputStream(url, service)) {
                ExcelReader reader = new ExcelReader();
                // ExcelReader passes each parsed row to this handler. Only the row whose sheet
                // name matches and whose 0-based row number equals titleRow adds items.
                SheetHandler sheetHandler = new SheetHandler() {
                    @Override
                    public void handleRow(ParsedRow parsedRow) {
                        if (!parsedRow.getSheetName().equals(sheetName) || titleRow != parsedRow.getRowNum()) {
                            return;
                        }
                        Map<Integer, String> data = parsedRow.getData();
                        data.forEach((col, cellValue) -> {
                            // Cells left of the start column are skipped. The 0-based map key is
                            // turned back into a letter, so key 2 becomes "C" and the label reads
                            // "C " followed by the cell text.
                            if (titleStartCol > col) {
                                return;
                            }
                            String colLabel = EPDMImportSchemeHelper.convertToExcelColumnName(col + 1);
                            comboItems.add(new ComboItem(new LocaleString(colLabel + " " + cellValue), colLabel));
                        });
                    }

                    @Override
                    public boolean isInterrupt() {
                        // Answers true whenever the handler's current sheet is the requested
                        // sheet.
                        return getSheetName().equals(sheetName);
                    }
                };
                // 读取原始数据，如 #21.512564
                sheetHandler.setReadOriginalNum(Boolean.TRUE);
                reader.read(inputStream, sheetHandler);
            } catch (Exception ex) {
                if (ex instanceof NotOfficeXmlFileException) {
                    throw new KDBizException(ResManager.loadKDString("文件缓存已过期，请重新上传使用。",
                            "EPDMImportSchemeAttService_1", "epm-epbs-business"));
                } else {
                    throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(ex, 30));
                }
            }

        } else {
            // 其他文件类型按行读取，以逗号分隔列
            try (InputStream inputStream = EPDMImportSchemeHelper.fileInputStream(url, service);
                 BufferedReader bf = new BufferedReader(new InputStreamReader(inputStream))) {
                String line = null;
                // Reads lines up to and including titleRow, so line ends up holding the title
                // line. Example: startRow 3 reads three lines and keeps the third. A file shorter
                // than that leaves line null and gives no items.
                for (int i = 0; i <= titleRow; i++) {
                    // 读取到标题行数据，作为动态列头
                    line = bf.readLine();
                    if (line == null) {
                        break;
                    }
                }
                if (line != null) {
                    // Split as the CSV import splits its rows, so the column numbers offered
                    // here are the ones the import reads.
                    String[] split = EPDMImportCSVService.splitCsvLine(line);
                    // Fields before the start column are skipped and values are 1-based numbers;
                    // with startCol "2", the second field becomes item "2".
                    for (int i = titleStartCol; i < split.length; i++) {
                        int colNumber = (i + 1);
                        comboItems.add(new ComboItem(new LocaleString(colNumber + " " + split[i]), colNumber + ""));
                    }
                }
            } catch (Exception ex) {
                if (ex instanceof NotOfficeXmlFileException) {
                    throw new KDBizException(ResManager.loadKDString("文件缓存已过期，请重新上传使用。",
                            "EPDMImportSchemeAttService_1", "epm-epbs-business"));
                } else {
                    throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(ex, 30));
                }
            }

        }
        return comboItems;
    }

    /**
     * 加载传统型Excel
     */
    private Workbook getHSSFWorkbook(InputStream inputStream) {
        // Wraps the HSSFWorkbook constructor to fit Function<InputStream, Workbook>. An
        // IOException becomes a KDBizException, which the caller's catch block wraps again through
        // ThrowableHelper.
        try {
            return new HSSFWorkbook(inputStream);
        } catch (IOException e) {
            throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
        }
    }

    /**
     * 加载EXCEL2007及之后的版本
     */
    private Workbook getXSSFWorkbook(InputStream inputStream) {
        // The xlsx counterpart of getHSSFWorkbook; only IOException is converted here, and other
        // exceptions reach the caller's handler unchanged.
        try {
            return new XSSFWorkbook(inputStream);
        } catch (IOException e) {
            throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
        }
    }
}
