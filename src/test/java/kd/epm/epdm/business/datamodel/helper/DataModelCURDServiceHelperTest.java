/*
 * Tests for writing rows into table data models through queued tasks. createCUDid stores a request
 * as a task, and toRequest takes it back as the runner would. create, update and delete then run
 * it against the model's table and set the task's status. validity checks the model named in a
 * request before any of that. A task can be taken back only once. Update and delete with no filter
 * are refused, and a refused request still marks its task.
 */
package kd.epm.epdm.business.datamodel.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.business.mservice.EPDMCUDRequest;
import kd.epm.epbs.business.mservice.EPDMFilter;
import kd.epm.epdm.business.etl.helper.MainModelCreateServiceHelper;
import kd.epm.epdm.business.etl.helper.MainModelTestData;

class DataModelCURDServiceHelperTest {

    @BeforeAll
    static void setUp() {
        MainModelTestData.setUp();
    }

    private static EPDMCUDRequest request(long model, String action, EPDMFilter... filters) {
        // The app is fixed to "epbs"; the model is the data model's id as text.
        EPDMCUDRequest request = new EPDMCUDRequest();
        request.setModel(String.valueOf(model));
        request.setApp("epbs");
        request.setAction(action);
        // Copied into an ArrayList so the list can grow, which Arrays.asList does not allow.
        request.setFilters(new ArrayList<>(Arrays.asList(filters)));
        return request;
    }

    /** Queues the request and takes it back as the task runner does; returns {task id, request}. */
    private static Object[] queue(EPDMCUDRequest request) {
        long id = DataModelCURDServiceHelper.createCUDid(request);
        // Returns the task id and the request read back from that task.
        return new Object[] {id, DataModelCURDServiceHelper.toRequest(id, EPDMCUDRequest.class).get(0)};
    }

    private static Map<String, Object> row(long fid, String number, String name, int amount) {
        Map<String, Object> row = new HashMap<>();
        // The id key is upper case here while the other keys are lower case.
        row.put("FID", fid);
        row.put("fnumber", number);
        row.put("fname", name);
        row.put("famount", amount);
        return row;
    }

    private static String status(long task) {
        // Status is read straight from the stored task row.
        return BusinessDataServiceHelper.loadSingle(task, "epdm_query_task").getString("status");
    }

    @Test
    void rowsAreCreatedUpdatedAndDeletedThroughQueuedTasks() {
        // Each test uses its own model and table, so rows from other tests do not affect the
        // counts.
        long model = MainModelTestData.tableModel("DM_W1");

        Object[] c = queue(request(model, "C"));
        // Both rows are inserted and the count says so.
        assertEquals(2, DataModelCURDServiceHelper.create((EPDMCUDRequest) c[1], (long) c[0],
                Arrays.asList(row(1, "A01", "O'Brien", 10), row(2, "A02", "Lee", 20))).get("count"));
        // A task that ran is left at status "3". The second test shows a refused one at "2".
        assertEquals("3", status((long) c[0]));

        Object[] u = queue(request(model, "U", new EPDMFilter("fnumber", "=", "A01")));
        Map<String, Object> updated = DataModelCURDServiceHelper.update((EPDMCUDRequest) u[1], (long) u[0],
                Collections.singletonMap("famount", new BigDecimal("15.5")));
        assertEquals(1, updated.get("count"));
        // Worked: the single filter fnumber = "A01" renders as "WHERE 1=1 and fnumber = 'A01'".
        // The leading 1=1 lets every filter join with "and".
        assertEquals("WHERE 1=1 and fnumber = 'A01'", updated.get("where"));

        // Worked: fname = 'Lee' OR fid in (7, 8). Only Lee's row exists among these, so one row is
        // deleted.
        Object[] d = queue(request(model, "D", new EPDMFilter("fname", "=", "Lee").or(new EPDMFilter("fid", "in", Arrays.asList(7L, 8L)))));
        assertEquals(1, DataModelCURDServiceHelper.delete((EPDMCUDRequest) d[1], (long) d[0]).get("count"));

        // The apostrophe in O'Brien survives the insert, and the update's decimal 15.5 is stored.
        assertEquals(Arrays.asList("A01|O'Brien|15.5"), MainModelTestData.rows("t_dm_w1", "fnumber, fname, famount"));
        // Taking back a task that has already run is refused, so a task cannot run twice.
        assertEquals("当前查询已经执行完毕，请勿重复提交。", assertThrows(KDBizException.class,
                () -> DataModelCURDServiceHelper.toRequest((long) d[0], EPDMCUDRequest.class)).getMessage());
    }

    @Test
    void updateAndDeleteWithoutFiltersAreRefusedAndTheTaskFails() {
        long model = MainModelTestData.tableModel("DM_W2");
        Object[] c = queue(request(model, "C"));
        DataModelCURDServiceHelper.create((EPDMCUDRequest) c[1], (long) c[0], Collections.singletonList(row(1, "B01", "x", 1)));

        Object[] d = queue(request(model, "D"));
        // A delete with no filter is refused before touching the table.
        assertEquals("未设置更新条件，影响数据范围过大。", assertThrows(KDBizException.class,
                () -> DataModelCURDServiceHelper.delete((EPDMCUDRequest) d[1], (long) d[0])).getMessage());
        // The refused task is marked "2" instead of being left pending.
        assertEquals("2", status((long) d[0]));
        Object[] u = queue(request(model, "U"));
        assertEquals("未设置更新条件，影响数据范围过大。", assertThrows(KDBizException.class,
                () -> DataModelCURDServiceHelper.update((EPDMCUDRequest) u[1], (long) u[0], Collections.singletonMap("fname", "y"))).getMessage());
        // After both refusals the single row is unchanged.
        assertEquals(Arrays.asList("B01|x|1"), MainModelTestData.rows("t_dm_w2", "fnumber, fname, famount"));
    }

    @Test
    void onlyKnownTableModelsAndTheirFieldsTakeRows() {
        Map<String, Object> view = MainModelTestData.model("DM_W3", "dm_w3", new Object[] {"fid", "LONG", null, "Y", null});
        // The same model definition saved as a view cannot take rows.
        view.put("type", "DataModel.View");
        long viewId = MainModelCreateServiceHelper.saveModel(view).getLong("id");
        assertEquals("数据模型“DM_W3”（DataModel.View）不支持写入数据。", assertThrows(KDBizException.class,
                () -> DataModelCURDServiceHelper.validity(request(viewId, "C"))).getMessage());
        // An id with no data model is refused with its own message.
        assertEquals("不存在编码为12345的数据模型。", assertThrows(KDBizException.class,
                () -> DataModelCURDServiceHelper.validity(request(12345L, "C"))).getMessage());

        long model = MainModelTestData.tableModel("DM_W4");
        Object[] c = queue(request(model, "C"));
        // A row with a column the model does not define fails the create.
        assertEquals("数据模型中没有字段[fnope]。", assertThrows(KDBizException.class,
                () -> DataModelCURDServiceHelper.create((EPDMCUDRequest) c[1], (long) c[0],
                        Collections.singletonList(Collections.singletonMap("fnope", 1)))).getMessage());
        // The failed create marks its task "2".
        assertEquals("2", status((long) c[0]));
    }
}
