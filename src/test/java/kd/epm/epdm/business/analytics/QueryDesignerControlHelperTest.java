/*
 * Tests the query designer helper. saveDraft turns the designer's form data (model, field rows,
 * filter rows, order rows) into an epdm_analysis scheme, keeping one draft per user and guarding
 * changes with a creator check. query runs a saved scheme on a table model's rows and fills
 * headers made from the field labels. listFilter gives the filters that limit a list to the
 * schemes the current user may see. The form data is a DynamicObject behind a small IDataModel,
 * and each test sets the current user first.
 */
package kd.epm.epdm.business.analytics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.model.ModelTestData;
import kd.epm.epdm.business.etl.helper.MainModelTestData;

class QueryDesignerControlHelperTest {

    @BeforeAll
    static void setUp() {
        MainModelTestData.setUp();
    }

    /** The current user, stored as a platform user unless stored before. */
    private static void user(long id) {
        RequestContext.get().setCurrUserId(id);
        // The user is saved only when not yet stored, so a second call with the same id adds no
        // duplicate.
        if (BusinessDataServiceHelper.loadSingle(id, "bos_user") == null) {
            ModelTestData.save("bos_user", "id", id, "number", "U" + id, "name", "user " + id);
        }
    }

    /** The query designer's form data, as the open form holds it. */
    private static IDataModel designer(DynamicObject data) {
        // Passes on the entity type, field values and entry rows of the wrapped object.
        return new IDataModel() {
            @Override
            public MainEntityType getDataEntityType() {
                return (MainEntityType) data.getDataEntityType();
            }

            @Override
            public Object getValue(String name) {
                return data.get(name);
            }

            @Override
            public kd.bos.dataentity.entity.DynamicObjectCollection getEntryEntity(String entryName) {
                return data.getDynamicObjectCollection(entryName);
            }
        };
    }

    /** The designer on the model: fields (field, label, func), filters (field, compare, value, type), orders (field, ordby). */
    private static DynamicObject design(long model, String[][] fields, String[][] filters, String[][] orders) {
        DynamicObject data = BusinessDataServiceHelper.newDynamicObject("epdm_analyticsdesign_full");
        data.set("model", model);
        for (String[] f : fields) {
            DynamicObject row = data.getDynamicObjectCollection("fields").addNew();
            row.set("field", f[0]);
            row.set("label", f[1]);
            row.set("func", f[2]);
            // iscount is true exactly when the row carries a func, such as the COLASMD expression.
            row.set("iscount", f[2] != null);
        }
        for (String[] f : filters) {
            DynamicObject row = data.getDynamicObjectCollection("filters").addNew();
            row.set("filter_field", f[0]);
            row.set("filter_compare", f[1]);
            row.set("filter_value", f[2]);
            row.set("filter_datatype", f[3]);
            // Every filter row is joined with "and".
            row.set("union", "and");
        }
        for (String[] o : orders) {
            DynamicObject row = data.getDynamicObjectCollection("orders").addNew();
            row.set("order_field", o[0]);
            row.set("ordby", o[1]);
        }
        return data;
    }

    @Test
    void saveDraftKeepsOneDraftPerUserWithTheDesignersEntries() {
        user(4201L);
        long model = MainModelTestData.tableModel("DM_QD1");
        // The filters are famount > 0, a row with an empty field, and fname equal to a single
        // space.
        DynamicObject data = design(model, new String[][] {{"fnumber", "编码", null}, {"famount", "double", "COLASMD(famount+famount)"}},
                new String[][] {{"famount", ">", "0", "decimal"}, {"", "=", "x", "varchar"}, {"fname", "=", " ", "varchar"}},
                new String[][] {{"fnumber", "desc"}});

        long id = QueryDesignerControlHelper.saveDraft(designer(data), 0L, true, false).getLong("id");
        // The second save with scheme id 0 returns the same id, so the user keeps one draft
        // instead of gaining another.
        long again = QueryDesignerControlHelper.saveDraft(designer(data), 0L, true, false).getLong("id");

        assertEquals(id, again);
        DynamicObject draft = BusinessDataServiceHelper.loadSingle(id, "epdm_analysis");
        // The draft's number is the user id, its status is "1", and its creator and model come
        // from the user and the design.
        assertEquals("4201|1|4201|" + model, draft.getString("number") + "|" + draft.getString("status") + "|"
                + draft.getLong("creatorid_id") + "|" + draft.getLong("model_id"));
        assertEquals(Arrays.asList("fnumber", "famount"), Arrays.asList(draft.getDynamicObjectCollection("fields").get(0).getString("field"),
                draft.getDynamicObjectCollection("fields").get(1).getString("field")));
        List<Map> filters = JSON.parseArray(draft.getString("filters"), Map.class);
        // Filters are stored as JSON text. The row with an empty field is dropped, and the
        // single-space value is saved as _blank().
        assertEquals(Arrays.asList("famount>0", "fname=_blank()"), Arrays.asList(
                filters.get(0).get("filter_field") + "" + filters.get(0).get("filter_compare") + filters.get(0).get("filter_value"),
                filters.get(1).get("filter_field") + "" + filters.get(1).get("filter_compare") + filters.get(1).get("filter_value")));
        // With no groups set, groups is stored as an empty JSON array.
        assertEquals("[]", draft.getString("groups"));
    }

    @Test
    void onlyTheCreatorMaySaveAChangedScheme() {
        user(4202L);
        DynamicObject data = design(0L, new String[0][], new String[0][], new String[0][]);
        long id = QueryDesignerControlHelper.saveDraft(designer(data), 0L, true, false).getLong("id");

        user(4203L);
        // User 4203 changes the scheme of user 4202 with the last argument false, so the save is
        // refused with a message naming the creator.
        KDBizException refused = assertThrows(KDBizException.class,
                () -> QueryDesignerControlHelper.saveDraft(designer(data), id, true, false));

        assertEquals("只有创建人user 4202才有方案修改权限。", refused.getMessage());
        // The same save with the last argument true goes through, and the saved scheme's creator
        // is then 4203.
        assertEquals(4203L, QueryDesignerControlHelper.saveDraft(designer(data), id, true, true).getLong("creatorid_id"));
    }

    @Test
    void queryRunsTheSchemeThroughTheDataModelService() {
        user(4204L);
        long model = MainModelTestData.tableModel("DM_QD2");
        for (Object[] row : new Object[][] {{1L, "A01", 10}, {2L, "A02", 20}, {3L, "A03", 30}}) {
            DB.execute(null, "INSERT INTO t_dm_qd2 (fid, fnumber, famount) VALUES (?, ?, ?)", row);
        }
        // The labels "Sales-Amt 2" and "2024" show how headers are built from labels.
        DynamicObject scheme = QueryDesignerControlHelper.saveDraft(designer(design(model,
                new String[][] {{"fnumber", "Sales-Amt 2", null}, {"famount", "2024", "COLASMD(famount+famount)"}},
                new String[][] {{"famount", ">", "15", "decimal"}}, new String[][] {{"fnumber", "desc"}})), 0L, true, false);
        LinkedList<String> headers = new LinkedList<>();

        // query fills headers while it builds the rows.
        List<Map<String, Object>> rows = QueryDesignerControlHelper.query(scheme.getLong("id"), headers, null, 10, false);

        // Headers are the labels lower-cased with non-letters turned to "_" and "f" put before a
        // leading digit, e.g. "Sales-Amt 2" gives sales_amt_2 and "2024" gives f2024.
        assertEquals(Arrays.asList("sales_amt_2", "f2024"), headers);
        // famount > 15 keeps A02 (20) and A03 (30). COLASMD(famount+famount) doubles them to 40
        // and 60, and fnumber desc puts A03 first.
        assertEquals(Arrays.asList("A03|60", "A02|40"), Arrays.asList(
                rows.get(0).get("sales_amt_2") + "|" + ((Number) rows.get(0).get("f2024")).intValue(),
                rows.get(1).get("sales_amt_2") + "|" + ((Number) rows.get(1).get("f2024")).intValue()));
    }

    @Test
    void aSchemeWithoutFiltersIsNotQueried() {
        user(4205L);
        DynamicObject scheme = QueryDesignerControlHelper.saveDraft(designer(design(0L, new String[][] {{"fnumber", null, null}},
                new String[0][], new String[0][])), 0L, true, false);

        KDBizException refused = assertThrows(KDBizException.class,
                () -> QueryDesignerControlHelper.query(scheme, new LinkedList<>(), null, 10, true));

        assertEquals("暂不支持全表查询，请配置过滤条件。", refused.getMessage());
    }

    @Test
    void listFilterShowsPublishedSchemesTheUserMaySeeAndTheUsersDraft() {
        // Columns are number, status, security, creator and shared user. For user 4301 the
        // expected visible set is LF-1 (security 4), LF-2 (own), LF-4 (shared with 4301) and the
        // own draft 4301. LF-3, LF-5 and the other user's draft 999 stay hidden.
        Object[][] schemes = {{"LF-1", "2", "4", 999L, null}, {"LF-2", "2", "1", 4301L, null}, {"LF-3", "2", "1", 999L, null},
                {"LF-4", "2", "2", 999L, 4301L}, {"LF-5", "2", "2", 999L, 998L}, {"4301", "1", "1", 4301L, null}, {"999", "1", "4", 999L, null}};
        Set<String> numbers = new HashSet<>();
        for (Object[] s : schemes) {
            DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("epdm_analysis");
            scheme.set("number", s[0]);
            scheme.set("status", s[1]);
            scheme.set("security", s[2]);
            scheme.set("creatorid", s[3]);
            if (s[4] != null) {
                scheme.getDynamicObjectCollection("users").addNew().set("fbasedataid", s[4]);
            }
            kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {scheme});
            numbers.add((String) s[0]);
        }
        user(4301L);

        List<QFilter> filters = QueryDesignerControlHelper.listFilter();
        // Limits the result to the schemes saved here, so rows from other tests do not count.
        filters.add(new QFilter("number", "in", numbers));

        Set<String> seen = new HashSet<>();
        QueryServiceHelper.query("epdm_analysis", "number", filters.toArray(new QFilter[0])).forEach(r -> seen.add(r.getString("number")));
        assertEquals(new HashSet<>(Arrays.asList("LF-1", "LF-2", "LF-4", "4301")), seen);
    }
}
