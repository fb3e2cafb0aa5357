/*
 * Checks how sheet names and header columns are listed from a scheme's attached file, for xlsx and
 * csv alike. The tests also check the helper that converts, defaults and validates start columns,
 * using Excel letters for xlsx and xls and 1-based numbers for csv. Files are written into a
 * temporary folder, and each scheme is saved only to carry its attachment.
 */
package kd.epm.epdm.business.importscheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.ComboItem;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.business.model.ModelTestData;

class EPDMImportSchemeAttServiceTest {

    @TempDir
    static Path dir;

    @BeforeAll
    static void setUp() {
        ModelTestData.context(42L);
    }

    /**
     * The scheme has model 0 and no mappings; only its attachment collection is used.
     */
    private static DynamicObjectCollection attachment(String type, String path) {
        long scheme = ImportTestData.scheme(0L, null, 1, type, path);
        return BusinessDataServiceHelper.loadSingle(scheme, "epdm_importscheme").getDynamicObjectCollection("attachment");
    }

    private static List<String> items(List<ComboItem> items) {
        return items.stream().map(i -> i.getValue() + "=" + i.getCaption().getLocaleValue()).collect(Collectors.toList());
    }

    @Test
    void sheetsAndHeaderColumnsOfTheSchemeFileAreListed() throws Exception {
        String xlsx = EPDMImportExcelServiceTest.workbook(dir.resolve("a.xlsx"), new Object[] {"A1", "x", 1});
        EPDMImportSchemeAttService excel = new EPDMImportSchemeAttService(attachment("xlsx", xlsx));
        // Each item shows value=caption, and sheets are listed in workbook order.
        assertEquals(Arrays.asList("readme=readme", "data=data"), items(excel.analyzeSheetComboItems()));
        // Starting at column B and reading headers from row 2, each item pairs the column letter
        // with "letter header". Column A is left out.
        assertEquals(Arrays.asList("B=B name", "C=C amount"), items(excel.analyzeColNameComboItems("data", "B", 2)));
        // "2" is not a column letter for an xlsx file, so nothing is listed.
        assertEquals(0, excel.analyzeColNameComboItems("data", "2", 2).size());

        String csv = Files.write(dir.resolve("a.csv"), Arrays.asList("title", "number,name,amount")).toString();
        EPDMImportSchemeAttService text = new EPDMImportSchemeAttService(attachment("csv", csv));
        assertEquals(0, text.analyzeSheetComboItems().size());
        // A csv file has no sheets, and its columns are numbered from 1. Starting at 2 lists name
        // and amount.
        assertEquals(Arrays.asList("2=2 name", "3=3 amount"), items(text.analyzeColNameComboItems(null, "2", 2)));
        String quoted = Files.write(dir.resolve("q.csv"), Arrays.asList("\"number,code\",name")).toString();
        assertEquals(Arrays.asList("2=2 name"), items(new EPDMImportSchemeAttService(attachment("csv", quoted)).analyzeColNameComboItems(null, "2", 1)),
                "a quoted comma stays inside its column, as the import reads it");
    }

    @Test
    void columnLettersAndNumbersConvertBothWays() {
        // 28 is 26 + 2, so it maps to "AB". 26 maps to "Z", with no carry.
        assertEquals("AB", EPDMImportSchemeHelper.convertToExcelColumnName(28));
        assertEquals("Z", EPDMImportSchemeHelper.convertToExcelColumnName(26));
        assertEquals(28, EPDMImportSchemeHelper.parseIntCol("AB", EPDMImportSchemeHelper.XLSX));
        assertEquals(28, EPDMImportSchemeHelper.parseIntCol("28", "csv"));
        assertEquals("C", EPDMImportSchemeHelper.startColConvert("3", EPDMImportSchemeHelper.XLS));
        // "3x" is not a number, so the xls default "A" is returned.
        assertEquals("A", EPDMImportSchemeHelper.startColConvert("3x", EPDMImportSchemeHelper.XLS));
        assertEquals("28", EPDMImportSchemeHelper.startColConvert("AB", "csv"));
        assertEquals("1", EPDMImportSchemeHelper.startColDefault("csv"));
        assertTrue(EPDMImportSchemeHelper.startColCheck("AB", EPDMImportSchemeHelper.XLSX));
        // A mix of letters and digits is refused for xlsx, "0" is refused for csv, and the
        // one-argument form refuses lower-case "a".
        assertFalse(EPDMImportSchemeHelper.startColCheck("A1", EPDMImportSchemeHelper.XLSX));
        assertFalse(EPDMImportSchemeHelper.startColCheck("0", "csv"));
        assertFalse(EPDMImportSchemeHelper.startColCheck("a"));
    }
}
