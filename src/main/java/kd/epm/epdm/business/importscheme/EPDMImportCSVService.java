/*
 * Reads an uploaded attachment as CSV text, line by line, and hands each line to the caller as a
 * row of values keyed by zero-based column index. splitCsvLine handles quoted fields and doubled
 * quotes, but each physical line is split on its own, so a line break inside quotes splits the
 * record. Any failure is rethrown as a KDBizException.
 */
package kd.epm.epdm.business.importscheme;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.epm.epbs.common.util.ThrowableHelper;

import org.apache.poi.openxml4j.exceptions.NotOfficeXmlFileException;

public class EPDMImportCSVService extends EPDMAbstractImportService {

    public EPDMImportCSVService(IAppCache appCache, Object schemeId, long logId) {
        super(appCache, schemeId, logId);
    }

    /**
     * dataSheetName is not used, as CSV has no sheets. Rows are numbered from 0 and include the
     * first line, so a header line reaches the consumer as row 0.
     */
    @Override
    public void resolveFile(String fileName, String dataSheetName, Consumer<EPDMImportData> consumer) {

        FileService service = FileServiceFactory.getAttachmentFileService();
        // The stream, reader and buffer close together. No charset is given, so InputStreamReader
        // decodes with the platform default.
        try (InputStream inputStream = service.getInputStream(fileName);
             InputStreamReader reader = new InputStreamReader(inputStream);
             BufferedReader bf = new BufferedReader(reader);){

            int row = 0;
            String line;
            while ((line = bf.readLine()) != null) {
                String[] rowData = splitCsvLine(line);
                Map<Integer,String> colValueMap = new HashMap<>(rowData.length);
                for(int i=0; i < rowData.length; i++){
                    colValueMap.put(i, rowData[i]);
                }
                EPDMImportData importData = new EPDMImportData();
                importData.setRowIndex(row);
                importData.setData(colValueMap);
                consumer.accept(importData);
                row++;
            }
        } catch (Exception ex) {
            // This branch shares the cache-expired message with the Excel service. Every other
            // exception is turned into a message built by ThrowableHelper.
            if (ex instanceof NotOfficeXmlFileException) {
                // 文件缓存已过期，请重新上传使用
                throw new KDBizException(ResManager.loadKDString("文件缓存已过期，请重新上传使用。", "EPDMImportCSVService_1", "epm-epbs-business", new Object[0]));
            }
            throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(ex, 30));
        }

    }

    /**
     * Splits one line on commas outside quotes. A quote opens a quoted section only at the start
     * of a field; inside it, a doubled quote yields one quote and a single quote closes the
     * section. Example: a,"b,""c""",d gives a, then b,"c", then d. A trailing comma yields a
     * trailing empty field.
     */
    static String[] splitCsvLine(String line) {
        List<String> fields = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        boolean inQuotes = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (inQuotes) {
                if (c == '"') {
                    if (i + 1 < line.length() && line.charAt(i + 1) == '"') {
                        sb.append('"');
                        i++;
                    } else {
                        inQuotes = false;
                    }
                } else {
                    sb.append(c);
                }
            } else if (c == '"' && sb.length() == 0) {
                inQuotes = true;
            } else if (c == ',') {
                fields.add(sb.toString());
                sb.setLength(0);
            } else {
                sb.append(c);
            }
        }
        // The last field is added after the loop, so even an empty line yields one empty field.
        fields.add(sb.toString());
        return fields.toArray(new String[0]);
    }

}
