/*
 * Streams an uploaded Excel attachment through the platform ExcelReader. Each row of the named
 * sheet is passed to the caller as an EPDMImportData holding the reader's row number and column
 * map. Rows from other sheets are skipped. Read failures become a KDBizException, and the POI
 * not-an-Office-XML error is reported as an expired file cache.
 */
package kd.epm.epdm.business.importscheme;

import java.io.InputStream;
import java.util.Map;

import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.epm.epbs.common.util.ThrowableHelper;

import org.apache.poi.openxml4j.exceptions.NotOfficeXmlFileException;

public class EPDMImportExcelService extends EPDMAbstractImportService {

    public EPDMImportExcelService(IAppCache appCache, Object schemeId, long logId) {
        super(appCache, schemeId, logId);
    }

    @Override
    public void resolveFile(String fileName, String dataSheetName, Consumer<EPDMImportData> consumer) {

        FileService service = FileServiceFactory.getAttachmentFileService();
        ExcelReader reader = new ExcelReader();
        try (InputStream inputStream = service.getInputStream(fileName)){
            SheetHandler sheetHandler = new SheetHandler() {
                @Override
                public void handleRow(ParsedRow row) {
                    String sheetName = row.getSheetName();
                    // Exact, case-sensitive match; rows of every other sheet are dropped without
                    // notice.
                    if (!sheetName.equals(dataSheetName)) {
                        return;
                    }
                    int rowNum = row.getRowNum();
                    Map<Integer, String> data = row.getData();
                    EPDMImportData importData = new EPDMImportData();
                    importData.setRowIndex(rowNum);
                    importData.setData(data);
                    consumer.accept(importData);
                }

                // Compares the handler's own current sheet name, not a row's, with dataSheetName,
                // and ExcelReader receives the result as the interrupt flag.
                @Override
                public boolean isInterrupt() {
                    return this.getSheetName().equals(dataSheetName);
                }
            };
            // Sets the read-original-number option before reading starts. The row numbers given to
            // setRowIndex come from ParsedRow.getRowNum.
            sheetHandler.setReadOriginalNum(Boolean.TRUE);
            reader.read(inputStream, sheetHandler);
        } catch (Exception ex) {
            if (ex instanceof NotOfficeXmlFileException) {
                // 文件缓存已过期，请重新上传使用
                throw new KDBizException(ResManager.loadKDString("文件缓存已过期，请重新上传使用。", "EPDMImportExcelService_1", "epm-epbs-business", new Object[0]));
            }
            throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(ex, 30));
        }

    }

}
