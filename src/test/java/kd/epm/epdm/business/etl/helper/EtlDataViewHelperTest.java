/*
 * Tests how EtlDataViewHelper turns a task's filter and sort rows into SQL fragments and previews
 * a model's table through a data link. The where and order strings built here are passed straight
 * into select, which runs them against the real table. Invalid filter input, an unusable link and
 * a missing table are all reported as KDBizException.
 */
package kd.epm.epdm.business.etl.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epdm.business.etl.EtlTestData;

class EtlDataViewHelperTest {

    @BeforeAll
    static void setUp() {
        EtlTestData.setUp();
    }

    /** Filter rows of a task: {column, compare, value, value type, link}. */
    private static DynamicObjectCollection filters(String[]... rows) {
        // The rows sit on a fresh, unsaved task, so no database record is involved.
        DynamicObjectCollection filters = BusinessDataServiceHelper.newDynamicObject("epdm_etl_task").getDynamicObjectCollection("filters");
        for (String[] r : rows) {
            DynamicObject row = filters.addNew();
            row.set("filter_column", r[0]);
            row.set("filter_compare", r[1]);
            row.set("filter_value_fixed", r[2]);
            row.set("filter_type", r[3]);
            row.set("filter_link", r[4]);
        }
        return filters;
    }

    @Test
    void previewOfTheTargetTableKeepsTheFilterAndOrderAndAtMostAHundredRows() {
        // Each of the 150 rows has fid and famount equal to i and fnumber "N" + i.
        DB.execute(null, "CREATE TABLE t_etl_v1 (fid BIGINT PRIMARY KEY, fnumber VARCHAR(20), famount INT)");
        for (int i = 1; i <= 150; i++) {
            DB.execute(null, "INSERT INTO t_etl_v1 VALUES (?, ?, ?)", new Object[] {i, "N" + i, i});
        }
        long model = EtlTestData.model(0L, "t_etl_v1", "[]");
        // A row's link joins it to the next row, so the last row's link is null. "starts with"
        // becomes a like pattern ending in %.
        String where = EtlDataViewHelper.getWhereFromFilterEntity(filters(new String[] {"famount", ">=", "20", "int", "and"},
                new String[] {"fnumber", "starts with", "N", "varchar", null}), null);
        assertEquals(" where famount>=20 and fnumber like 'N%'", where);
        DynamicObjectCollection orders = BusinessDataServiceHelper.newDynamicObject("epdm_etl_task").getDynamicObjectCollection("order_by_fields");
        DynamicObject first = orders.addNew();
        first.set("sort_field", "famount");
        first.set("sort_mode", "DESC");
        // A sort row without a mode is written as ASC.
        orders.addNew().set("sort_field", "fnumber");
        String order = EtlDataViewHelper.getOrderFromFilterEntity(orders);
        assertEquals(" order by famount DESC,fnumber ASC", order);

        Map<String, Integer> fields = new LinkedHashMap<>();
        // The values are JDBC type codes from java.sql.Types: 12 is VARCHAR, 4 INTEGER, and -5
        // BIGINT below.
        fields.put("fnumber", 12);
        fields.put("famount", 4);
        List<Map<String, Object>> rows = EtlDataViewHelper.select(EtlTestData.link().getLong("id"), model, fields, where, order);

        // Sorting by famount descending gives 150 down to 51 within the 100-row cap. Only the two
        // requested columns are returned.
        assertEquals(100, rows.size());
        assertEquals("N150", rows.get(0).get("fnumber"));
        assertEquals(2, rows.get(0).size());
        assertEquals(51, rows.get(99).get("famount"));
    }

    @Test
    void bracketedFilterWritesTheLinkBeforeTheBracketAndReturnsTheMatchingRows() {
        DB.execute(null, "CREATE TABLE t_etl_v2 (fid BIGINT PRIMARY KEY, fnumber VARCHAR(20), famount INT)");
        DB.execute(null, "INSERT INTO t_etl_v2 VALUES (1, 'A', 1), (2, 'A', 2), (3, 'B', 1), (4, 'B', 2)");
        // The filter becomes famount=1 and (fnumber='A' or fid=3). Row 1 (1, A) and row 3 (1, B,
        // fid 3) match; rows 2 and 4 fail famount=1.
        DynamicObjectCollection rows = filters(new String[] {"famount", "=", "1", "int", "and"},
                new String[] {"fnumber", "=", "A", "varchar", "or"}, new String[] {"fid", "=", "3", "int", null});
        rows.get(1).set("filter_left_bracket", "(");
        rows.get(2).set("filter_right_bracket", ")");
        Map<String, Integer> fields = new LinkedHashMap<>();
        fields.put("fid", -5);
        List<Map<String, Object>> found = EtlDataViewHelper.select(EtlTestData.link().getLong("id"), EtlTestData.model(0L, "t_etl_v2", "[]"),
                fields, EtlDataViewHelper.getWhereFromFilterEntity(rows, null), " order by fid");
        assertEquals("[1, 3]", found.stream().map(r -> String.valueOf(r.get("fid"))).toList().toString());
    }

    @Test
    void filterRowsRefuseInjectionAndNonNumbersAndSkipVariables() {
        // This value is refused, while "O'Brien" below is accepted with its quote doubled.
        assertThrows(KDBizException.class, () -> EtlDataViewHelper.getWhereFromFilterEntity(
                filters(new String[] {"fname", "=", "x' or 1=1 --", "varchar", null}), null));
        // An int filter whose value does not parse as a number is refused, and the message quotes
        // the value.
        assertEquals("比较值必须是数字类型的，无效值为：abc。", assertThrows(KDBizException.class,
                () -> EtlDataViewHelper.getWhereFromFilterEntity(filters(new String[] {"famount", "=", "abc", "int", null}), null)).getMessage());
        // A column name containing a space is refused.
        assertThrows(KDBizException.class, () -> EtlDataViewHelper.getWhereFromFilterEntity(
                filters(new String[] {"f name", "=", "1", "int", null}), null));
        // The row with a <%year%> variable is skipped, so the where clause starts at fname. "in"
        // writes the comma list inside parentheses.
        assertEquals(" where fname='O''Brien' and famount in (1,2)", EtlDataViewHelper.getWhereFromFilterEntity(filters(
                new String[] {"fyear", "=", "<%year%>", "int", null}, new String[] {"fname", "=", "O'Brien", "varchar", "and"},
                new String[] {"famount", "in", "1,2", "int", null}), null));
        // These skipped rows also drop their links, so nothing dangles before fname='A'.
        assertEquals(" where fname='A'", EtlDataViewHelper.getWhereFromFilterEntity(filters(new String[] {"famount", "contains", "1", "int", "and"},
                new String[] {"fcode", "=", "x", null, "and"}, new String[] {"fname", "=", "A", "varchar", null}), null),
                "a pattern on a number and a row without a value type add nothing");
        assertEquals("", EtlDataViewHelper.getOrderFromFilterEntity(null));

        // A link in state D is refused before the model or table is used.
        MainModelTestData.link("EPM_OFF", "self", "D");
        long off = BusinessDataServiceHelper.loadSingle("isc_database_link", "id",
                new kd.bos.orm.query.QFilter("number", "=", "EPM_OFF").toArray()).getLong("id");
        assertEquals("数据链接[EPM_OFF]状态不可用。", assertThrows(KDBizException.class,
                () -> EtlDataViewHelper.select(off, 1L, null, "", "")).getMessage());
        long model = EtlTestData.model(0L, "t_etl_none", "[]");
        // A model whose table does not exist yields a message that names the table.
        assertTrue(assertThrows(KDBizException.class, () -> EtlDataViewHelper.select(EtlTestData.link().getLong("id"), model,
                null, "", "")).getMessage().contains("t_etl_none"));
    }
}
