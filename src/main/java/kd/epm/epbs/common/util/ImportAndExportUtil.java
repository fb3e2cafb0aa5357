package kd.epm.epbs.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import kd.bos.cache.CacheFactory;

import org.apache.poi.ss.usermodel.Workbook;

/**
 * Workbooks handed to the user as downloads.
 */
public final class ImportAndExportUtil {
    /** Seconds a written file stays downloadable. */
    private static final int TIMEOUT = 7200;

    private ImportAndExportUtil() {
    }

    /** Writes the workbook as "fileName.xlsx" to the temporary-file cache and returns its download URL. */
    public static String writeFile(Workbook wb, String fileName) {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            wb.write(out);
            return CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(fileName + ".xlsx", new ByteArrayInputStream(out.toByteArray()), TIMEOUT);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
