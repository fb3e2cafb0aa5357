/*
 * Runs EPDMImportCSVService against CSV files written into a JUnit temporary directory. Each test
 * creates its own table and scheme through ImportTestData, so no test sees another's rows.
 * importFile opens a log, starts doImport and waits until the log leaves RUNNING. The log's
 * process value and desclog text are then checked, along with the table's rows. The desclog row
 * numbers count the header as row 1. The first test also reads the progress record the import
 * leaves in the shared cache. The last test checks that a failed read leaves no thread inside a
 * method named checkoutData.
 */
package kd.epm.epdm.business.importscheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.epm.epbs.business.model.ModelTestData;
import kd.epm.epdm.business.etl.EtlTestData;
import kd.epm.epdm.business.etl.helper.MainModelTestData;
import kd.epm.epdm.common.constant.EPDMImportLogConstant.ImportTypeEnum;
import kd.epm.epdm.common.constant.EPDMImportLogConstant.ProcessEnum;
import kd.epm.epdm.common.enums.DataModelPresetEnum;

class EPDMImportCSVServiceTest {
    /**
     * The same "epdm" cache goes to every service, and the first test reads its EPDMImportInfo
     * back from it.
     */
    private static final IAppCache CACHE = AppCache.get("epdm");

    @TempDir
    static Path dir;

    @BeforeAll
    static void setUp() {
        ModelTestData.context(42L);
    }

    private static String csv(String name, String... lines) throws Exception {
        // Lines are written in UTF-8, one per CSV row. The returned path is used both as the
        // scheme's attachment url and as doImport's argument.
        return Files.write(dir.resolve(name), Arrays.asList(lines), StandardCharsets.UTF_8).toString();
    }

    private static DynamicObject importFile(long scheme, String path, ImportTypeEnum type) throws Exception {
        // The log must exist before the service starts, since the service is given its id and
        // finished polls that same log.
        long log = EPDMImportLogHelper.insertNewLog(scheme, type);
        new EPDMImportCSVService(CACHE, scheme, log).doImport(path, type.getNumber());
        // finished polls the log every 100 ms, up to 300 times, and fails the test if it never
        // leaves RUNNING.
        return ImportTestData.finished(log);
    }

    @Test
    void goodRowsAreUpsertedByCandidateKeyAndBadRowsAreLoggedWithTheirRowNumbers() throws Exception {
        long model = ImportTestData.model("t_imp_c1");
        // The stored A1 row has fid 1; the import must update it and keep that key.
        DB.execute(null, "INSERT INTO t_imp_c1 (fid, fnumber, fname, famount) VALUES (1, 'A1', 'old', 1)");
        // File rows: 1 header, 2 A1, 3 B2 with amount xx, 4 C3, 5 C3 again. fnumber is the
        // candidate key, so A1 is updated and C3 inserted. B2 fails the decimal type and row 5 is
        // ignored as a duplicate: 2 succeed, 2 fail.
        String path = csv("c1.csv", "number,name,amount", "A1,Alpha,10", "B2,Beta,xx", "C3,Gamma,5", "C3,Gamma2,6");
        // Each mapping is {field, file column, fixed value, default value, "K" for candidate key},
        // with data starting at row 1 and no sheet.
        long scheme = ImportTestData.scheme(model, null, 1, "csv", path,
                new String[] {"fnumber", "1", null, null, "K"}, new String[] {"fname", "2", null, null, null},
                new String[] {"famount", "3", null, null, null});
        long log = EPDMImportLogHelper.insertNewLog(scheme, ImportTypeEnum.OVERRIDE_NEW);
        // Right after insertNewLog, before any import runs, the log already counts as running and
        // maps back to its scheme.
        assertTrue(EPDMImportLogHelper.isRunning(log));
        assertEquals(scheme, EPDMImportLogHelper.queryScheme(log));

        new EPDMImportCSVService(CACHE, scheme, log).doImport(path, ImportTypeEnum.OVERRIDE_NEW.getNumber());
        DynamicObject done = ImportTestData.finished(log);

        assertEquals(ProcessEnum.PARTIAL_SUCCESS.getNumber(), done.getString("process"));
        String desc = done.getString("desclog");
        assertTrue(desc.startsWith("导入成功2条数据，失败2数据。"), desc);
        assertTrue(desc.contains("第3行  方案列映射famount对应文件中第3列（列名amount）[值xx]与数据表字段类型不一致，无法保存。"), desc);
        assertTrue(desc.contains("第5行  候选键与第4行相同，已忽略。"), desc);
        assertEquals(Arrays.asList("A1|Alpha|10", "C3|Gamma|5"), ImportTestData.rows("t_imp_c1"));
        // The update kept fid 1, so a key match updates the stored row rather than adding one.
        assertEquals(1L, DB.queryDataSet("test", null, "SELECT fid FROM t_imp_c1 WHERE fnumber = 'A1'").next().getLong("fid"));

        // The progress record is keyed by the scheme and the log id as a string.
        EPDMImportInfo info = CACHE.get(EPDMAbstractImportService.getSuspendKey(scheme, String.valueOf(log)), EPDMImportInfo.class);
        assertTrue(info.isResolveComplete() && info.isImportComplete());
        // Four data rows were read; the header is not counted in the total.
        assertEquals(4, info.getTotal());
        assertEquals(2, info.getFail());
    }

    @Test
    void aMappedFieldTheTableLacksFailsTheWholeImport() throws Exception {
        long model = ImportTestData.model("t_imp_c2");
        String path = csv("c2.csv", "number,name", "A1,Alpha");
        long scheme = ImportTestData.scheme(model, null, 1, "csv", path,
                new String[] {"fnumber", "1", null, null, "K"}, new String[] {"fnosuch", "2", null, null, null});

        DynamicObject done = importFile(scheme, path, ImportTypeEnum.OVERRIDE_NEW);

        assertEquals(ProcessEnum.FAIL.getNumber(), done.getString("process"));
        assertEquals("字段[fnosuch]不存在数据库中，全部失败。", done.getString("desclog"));
        assertEquals(Collections.emptyList(), ImportTestData.rows("t_imp_c2"));
    }

    @Test
    void overrideOnlyUpdatesStoredRowsWhoseMappedKeyMatches() throws Exception {
        long model = ImportTestData.model("t_imp_c3");
        // Two stored rows: fid 7 is A1 and fid 8 is B2.
        DB.execute(null, "INSERT INTO t_imp_c3 (fid, fnumber, fname, famount) VALUES (7, 'A1', 'a', 1), (8, 'B2', 'b', 2)");
        // Row 2 (fid 7, A1) matches its stored key and is updated. Row 3 (fid 9, B2) finds stored
        // fid 8 by candidate key, and the keys disagree. Row 4 (C3) has no stored row, and
        // OVERRIDE does not insert.
        String path = csv("c3.csv", "id,number,amount", "7,A1,11", "9,B2,22", "10,C3,33");
        long scheme = ImportTestData.scheme(model, null, 1, "csv", path,
                new String[] {"fid", "1", null, null, null}, new String[] {"fnumber", "2", null, null, "K"},
                new String[] {"famount", "3", null, null, null}, new String[] {"fname", null, "fixed", null, null});

        DynamicObject done = importFile(scheme, path, ImportTypeEnum.OVERRIDE);

        String desc = done.getString("desclog");
        assertEquals(ProcessEnum.PARTIAL_SUCCESS.getNumber(), done.getString("process"));
        assertTrue(desc.contains("第3行  通过候选键在数据表中查得的数据8，与主键fid在文件中映射的第1列值【9】不一致，不能保存。"), desc);
        assertTrue(desc.contains("第4行  不存在满足候选键的数据，覆盖失败。"), desc);
        // B2 keeps its old name and amount because its row was rejected.
        assertEquals(Arrays.asList("A1|fixed|11", "B2|b|2"), ImportTestData.rows("t_imp_c3"));
    }

    @Test
    void withoutCandidateKeysTheMappedKeyFindsTheStoredRow() throws Exception {
        // Same layout, but with an INT key column.
        long model = ImportTestData.model("t_imp_c4", "INT");
        DB.execute(null, "INSERT INTO t_imp_c4 (fid, fnumber, fname, famount) VALUES (7, 'A1', 'a', 1)");
        // With no candidate key, fid 7 finds the stored row and is updated to amount 11. fname is
        // not mapped, so it stays "a". fid 8 is new and is inserted with a null fname.
        String path = csv("c4.csv", "id,number,amount", "7,A1,11", "8,B2,22");
        long scheme = ImportTestData.scheme(model, null, 1, "csv", path,
                new String[] {"fid", "1", null, null, null}, new String[] {"fnumber", "2", null, null, null},
                new String[] {"famount", "3", null, null, null});

        DynamicObject done = importFile(scheme, path, ImportTypeEnum.OVERRIDE_NEW);

        // desclog is the assertion message, so a failure shows the import's own error text.
        assertEquals(ProcessEnum.SUCCESS.getNumber(), done.getString("process"), done.getString("desclog"));
        assertEquals(Arrays.asList("A1|a|11", "B2|null|22"), ImportTestData.rows("t_imp_c4"));
    }

    @Test
    void aSystemColumnOfAPresetModelTakesTheFileValueWhenMapped() throws Exception {
        DB.execute(null, "CREATE TABLE t_imp_b1 (fid BIGINT PRIMARY KEY, fnumber VARCHAR(20), fsourcetype VARCHAR(10),"
                + " fcollecttask VARCHAR(20), fbatchno VARCHAR(20), fcollecttime TIMESTAMP)");
        // The preset T_EPM_BALANCE model id marks fsourcetype, fcollecttask, fbatchno and
        // fcollecttime as model columns of this table.
        long model = EtlTestData.model(DataModelPresetEnum.T_EPM_BALANCE.getId(), "t_imp_b1", "[{\"field\":\"fid\",\"data_type\":\"BIGINT\"},"
                + "{\"field\":\"fnumber\",\"data_type\":\"VARCHAR\"},{\"field\":\"fsourcetype\",\"data_type\":\"VARCHAR\"},"
                + "{\"field\":\"fcollecttask\",\"data_type\":\"VARCHAR\"},{\"field\":\"fbatchno\",\"data_type\":\"VARCHAR\"},"
                + "{\"field\":\"fcollecttime\",\"data_type\":\"DATETIME\"}]");
        String path = csv("b1.csv", "number,source", "N1,X");
        long scheme = ImportTestData.scheme(model, null, 1, "csv", path,
                new String[] {"fnumber", "1", null, null, "K"}, new String[] {"fsourcetype", "2", null, null, null});

        DynamicObject done = importFile(scheme, path, ImportTypeEnum.NEW_ADD);

        assertEquals(ProcessEnum.SUCCESS.getNumber(), done.getString("process"), done.getString("desclog"));
        // fsourcetype takes the file's X, and fcollecttime is filled although no mapping names it.
        assertEquals(Arrays.asList("N1|X|true"), MainModelTestData.rows("t_imp_b1", "fnumber, fsourcetype, fcollecttime IS NOT NULL"));
    }

    @Test
    void aFileThatCannotBeReadFailsTheImportAndEndsItsWork() throws Exception {
        long model = ImportTestData.model("t_imp_c5");
        // The path is never written, so reading the file fails.
        String path = dir.resolve("missing.csv").toString();
        long scheme = ImportTestData.scheme(model, null, 1, "csv", path, new String[] {"fnumber", "1", null, null, "K"});

        assertEquals(ProcessEnum.FAIL.getNumber(), importFile(scheme, path, ImportTypeEnum.NEW_ADD).getString("process"));
        // Waits up to 50 × 100 ms for an import thread to leave checkoutData before asserting.
        for (int i = 0; i < 50 && waitingForRows(); i++) {
            Thread.sleep(100);
        }
        assertFalse(waitingForRows(), "no import thread keeps waiting for rows");
    }

    private static boolean waitingForRows() {
        // Scans every live thread's stack for a frame whose method is named checkoutData.
        return Thread.getAllStackTraces().values().stream()
                .anyMatch(stack -> Arrays.stream(stack).anyMatch(frame -> "checkoutData".equals(frame.getMethodName())));
    }
}
