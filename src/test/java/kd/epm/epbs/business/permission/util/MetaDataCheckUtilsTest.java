/*
 * Builds three metadata tables in an in-memory meta database, inserts four forms, and checks which
 * ones the scan reports, grouped as app, then isv, then entity numbers. It then puts two rows into
 * the check table and runs syncDB with the scan result. The final check shows which rows stay,
 * which are replaced and which are added.
 */
package kd.epm.epbs.business.permission.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.util.ProjectConstant;

class MetaDataCheckUtilsTest {
    /**
     * The scan reads this tag from a form's design text. It is wrapped in an outer x element so
     * the tag sits inside a larger document.
     */
    private static final String CONTROL = "<DimensionControl>%s</DimensionControl>";

    /** The platform's form metadata: a form (with its isv) in an app, its design text naming its isolation dimension. */
    private static void form(String id, String number, String app, String isv, String dimension) {
        // Each form gets its own app row, "app_" plus the form id, so two forms with the same app
        // number still have separate app rows.
        DB.execute(DBRoute.meta, "INSERT INTO t_meta_bizapp (fid, fnumber) VALUES (?, ?)", new Object[] {"app_" + id, app});
        DB.execute(DBRoute.meta, "INSERT INTO t_meta_formdesign (fid, fisv) VALUES (?, ?)", new Object[] {id, isv});
        DB.execute(DBRoute.meta, "INSERT INTO t_meta_entitydesign (fid, fnumber, fbizappid, fdata) VALUES (?, ?, ?, ?)",
                new Object[] {id, number, "app_" + id, "<x>" + String.format(CONTROL, dimension) + "</x>"});
    }

    @Test
    void scanFindsIsolatedFormsOutsideTheSuiteAndSyncReplacesTheRows() {
        // These tables hold only the columns the scan reads. The design text column has no length
        // limit.
        DB.execute(DBRoute.meta, "CREATE TABLE t_meta_bizapp (fid VARCHAR(36), fnumber VARCHAR(50))");
        DB.execute(DBRoute.meta, "CREATE TABLE t_meta_formdesign (fid VARCHAR(36), fisv VARCHAR(50))");
        DB.execute(DBRoute.meta, "CREATE TABLE t_meta_entitydesign (fid VARCHAR(36), fnumber VARCHAR(50), fbizappid VARCHAR(36), fdata VARCHAR)");
        // f1 and f3 are reported. f2 is left out though its app cm also holds f3; the two differ
        // in isv and dimension. f4 is left out because of its DIM_ORG dimension.
        form("f1", "cust_report", "custapp", "isv1", "DIM_EPM_MODEL");
        form("f2", "cm_report", "cm", "kingdee", "DIM_BCM_MODEL");
        form("f3", "cm_ext", "cm", "isv2", "DIM_DM_MODEL");
        form("f4", "cust_other", "custapp", "isv1", "DIM_ORG");
        Map<String, Map<String, List<String>>> found = MetaDataCheckUtils.scanData();
        // Each isv maps to a list, so one app with forms from several isvs gives one inner entry
        // per isv.
        assertEquals(Map.of("custapp", Map.of("isv1", List.of("cust_report")), "cm", Map.of("isv2", List.of("cm_ext"))), found);

        // The result of this query is not read; it only runs before the raw insert below.
        QueryServiceHelper.query("epbs_metadata_check", "id", null);
        // Two rows are set up before the sync: "error" must survive it and "old" must be gone
        // after it.
        DB.execute(ProjectConstant.DB_ROUTE, "INSERT INTO t_epbs_metadata_check (fid, fappnum, fisv) VALUES (1, 'error', 'x'), (2, 'old', 'x')");
        MetaDataCheckUtils.syncDB(found);
        Map<String, String> rows = new TreeMap<>();
        QueryServiceHelper.query("epbs_metadata_check", "appnum,isv,entitynums", null)
                .forEach(row -> rows.put(row.getString("appnum"), row.getString("isv") + ":" + row.getString("entitynums")));
        // After the sync, cm and custapp hold the scan's forms and "old" has been deleted. The
        // "error" row is kept as it was, so its entity numbers read as null.
        assertEquals(Map.of("cm", "isv2:cm_ext", "custapp", "isv1:cust_report", "error", "x:null"), rows);
    }
}
