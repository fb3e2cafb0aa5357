/*
 * Checks that table rows become a KSQL script: one DELETE for the filter, then one INSERT per row
 * listing the chosen columns. It also checks that an empty result or an unknown column raises a
 * business error with a fixed message.
 */
package kd.epm.epbs.business.paramsetting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.common.enums.AppDBRouteEnum;

class KsqlExportUtilTest {

    @BeforeAll
    static void setUp() {
        DB.execute(AppDBRouteEnum.EPBS.getDbRoute(), "CREATE TABLE t_epbs_ksql_export (fid BIGINT, fname VARCHAR(50), famount DECIMAL(10,2))");
        // The rows cover a doubled apostrophe, a NULL and a zero, each of which the script must
        // write correctly.
        DB.execute(AppDBRouteEnum.EPBS.getDbRoute(), "INSERT INTO t_epbs_ksql_export VALUES (1, 'O''Neil', 1.50), (2, NULL, 3), (3, 'x', 0)");
    }

    @Test
    void tableRowsBecomeTheirInsertScript() {
        // Row 2's amount 3 comes back as 3.00, matching the column's scale of 2; the apostrophe
        // stays doubled and NULL is written bare.
        assertEquals("DELETE FROM t_epbs_ksql_export WHERE fid < 3;\n"
                + "INSERT INTO t_epbs_ksql_export (fid,fname,famount) VALUES (1, 'O''Neil', 1.50);\n"
                + "INSERT INTO t_epbs_ksql_export (fid,fname,famount) VALUES (2, NULL, 3.00);\n",
                KsqlExportUtil.getKsql("t_epbs_ksql_export", "*", "fid < 3"));
        // With a single named column, only that column appears in the INSERT column list and
        // values.
        assertEquals("DELETE FROM t_epbs_ksql_export WHERE fid = 3;\nINSERT INTO t_epbs_ksql_export (fname) VALUES ('x');\n",
                KsqlExportUtil.getKsql("t_epbs_ksql_export", "fname", "fid = 3"));
    }

    @Test
    void noRowsGiveNoScriptAndNoFile() {
        // No matching rows give an empty script, while exportKsql refuses the same filter with an
        // error.
        assertEquals("", KsqlExportUtil.getKsql("t_epbs_ksql_export", "*", "fid > 9"));
        KDBizException e = assertThrows(KDBizException.class, () -> KsqlExportUtil.exportKsql("t_epbs_ksql_export", "*", "fid > 9"));
        assertEquals("导出失败,请检查数据", e.getMessage());
        // An unknown column with a null filter fails with the general export message.
        e = assertThrows(KDBizException.class, () -> KsqlExportUtil.getKsql("t_epbs_ksql_export", "fnothing", null));
        assertEquals("导出KSQL失败", e.getMessage());
    }
}
