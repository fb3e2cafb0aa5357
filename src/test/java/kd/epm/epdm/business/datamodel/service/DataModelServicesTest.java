/*
 * Tests for reaching the data-model services by name through the service dispatcher, as other apps
 * do. The main-model service creates a model and its table, adds and deletes fields, lists them,
 * and rebuilds the integration resource's fields. The CUD service queues several pkey-tagged
 * requests under one task id and runs them in one call. The query service turns a request into a
 * query id whose data can be read only once. Replies carry code 200 on success and 500 with a
 * message on failure.
 */
package kd.epm.epdm.business.datamodel.service;

import static kd.epm.epdm.business.etl.helper.MainModelTestData.columns;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.epbs.business.mservice.EPDMCUDRequest;
import kd.epm.epbs.business.mservice.EPDMDataRequest;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.business.mservice.EPDMFilter;
import kd.epm.epbs.business.mservice.EPDMOrder;
import kd.epm.epdm.business.etl.helper.MainModelTestData;

/** The data-model services as other apps reach them: by name, through the service dispatcher. */
class DataModelServicesTest {

    @BeforeAll
    static void setUp() {
        MainModelTestData.setUp();
    }

    private static EPDMDataResponse<Object> call(String service, String method, Object request) {
        // The request is the single argument of the named method.
        return (EPDMDataResponse<Object>) DispatchServiceHelper.invokeBizService("epm", "epdm", service, method, new Object[] {request});
    }

    private static Map<String, Object> map(Object... keyValues) {
        // Takes alternating key and value arguments. An odd count would fail on the missing value.
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    private static EPDMCUDRequest cud(long model, String action, String pkey, EPDMFilter filter) {
        EPDMCUDRequest request = new EPDMCUDRequest();
        request.setModel(String.valueOf(model));
        request.setAction(action);
        // pkey tags each request within a task, so later calls can say which one to run.
        request.setPkey(pkey);
        // A null filter gives an empty list rather than a null one.
        request.setFilters(filter == null ? new ArrayList<>() : new ArrayList<>(Collections.singletonList(filter)));
        return request;
    }

    @Test
    void mainModelServiceKeepsTableAndResourceFieldsInStep() {
        List<Map<String, Object>> details = Arrays.asList(
                map("field", "fid", "content", "ID", "datatype", "LONG", "isprimary", "Y"),
                map("field", "fnumber", "content", "编码", "datatype", "VARCHAR", "datalen", 40, "isprimary", "N"));
        EPDMDataResponse<Object> created = call("MainModelService", "create", map("number", "DM_S1", "name", "S1",
                "table", "t_dm_s1", "type", "DataModel.Table", "details", details));
        assertEquals(200, created.getCode());
        Long id = (Long) ((Map<String, Object>) created.getData()).get("id");
        // Creating the model also creates its table, with one column per detail row.
        assertEquals(Arrays.asList("fid", "fnumber"), columns("t_dm_s1"));

        assertEquals(200, call("MainModelService", "addField", map("model", id,
                "field", map("field", "fqty", "content", "数量", "datatype", "INTEGER"))).getCode());
        assertEquals(200, call("MainModelService", "addField", map("model", id,
                "field", map("field", "fold", "datatype", "VARCHAR"))).getCode());
        // Deleting a field succeeds but, as the next check shows, the fold column stays in the
        // table.
        assertEquals(200, call("MainModelService", "delField", map("model", id, "field", "fold")).getCode());
        assertEquals(Arrays.asList("fid", "fnumber", "fqty", "fold"), columns("t_dm_s1"));
        // Adding a field whose name already exists returns 500 with a message instead of throwing.
        EPDMDataResponse<Object> repeated = call("MainModelService", "addField", map("model", id, "field", map("field", "fqty")));
        assertEquals(500, repeated.getCode());
        assertEquals("字段名称[fqty]已经存在。", repeated.getMessage());

        List<Map<String, Object>> fields = (List<Map<String, Object>>) call("MainModelService", "fields",
                map("model", id, "cols", Arrays.asList("field", "status"))).getData();
        // All four fields are listed, including the deleted one.
        assertEquals(4, fields.size());
        // The deleted field is still listed, with status "-1".
        assertTrue(fields.contains(map("field", "fold", "status", "-1")));

        // Rebuilding the resource fields skips the deleted field, which leaves three.
        assertEquals(200, call("MainModelService", "iscReverse", map("model", id, "link", "")).getCode());
        JSONArray resourceFields = JSON.parseObject(BusinessDataServiceHelper.loadSingle(id, "iscx_resource")
                .getString("details_tag")).getJSONArray("fields");
        List<String> names = new ArrayList<>();
        resourceFields.forEach(f -> names.add(((Map<String, Object>) f).get("field") + ":" + ((Map<String, Object>) f).get("data_type")));
        // The model's LONG fid appears in the resource as BIGINT.
        assertEquals("fid:BIGINT", names.get(0));
        assertEquals(3, names.size());
        assertTrue(names.containsAll(Arrays.asList("fnumber:VARCHAR", "fqty:INTEGER")));
    }

    @Test
    void oneTaskCreatesUpdatesAndDeletesRowsAndTheQueryServiceReadsThemBack() {
        long model = MainModelTestData.tableModel("DM_S2");
        List<EPDMCUDRequest> requests = Arrays.asList(cud(model, "C", "c", null),
                cud(model, "U", "u", new EPDMFilter("fnumber", "=", "B01")),
                cud(model, "D", "d", new EPDMFilter("fid", "in", Arrays.asList(3L))));
        // One task id covers all three requests.
        Long cudId = (Long) ((Map<String, Object>) call("DataModelCUDService", "createMultCUDid", requests).getData()).get("CUDid");
        List<Map<String, Object>> rows = Arrays.asList(map("fid", 1L, "fnumber", "B01", "famount", 1),
                map("fid", 2L, "fnumber", "B02", "famount", 2), map("fid", 3L, "fnumber", "B03", "famount", 3));
        // Each entry names the task and a pkey. The create gets "rows", the update a single "row",
        // and the delete only its filter.
        EPDMDataResponse<Object> done = call("DataModelCUDService", "actionMult", Arrays.asList(
                map("CUDid", cudId, "pkey", "c", "rows", rows),
                map("CUDid", cudId, "pkey", "u", "row", map("fname", "first", "famount", 10)),
                map("CUDid", cudId, "pkey", "d")));
        assertEquals(200, done.getCode());
        List<String> counts = new ArrayList<>();
        ((List<Map<String, Object>>) done.getData()).forEach(r -> counts.add(r.get("pkey") + "=" + r.get("count")));
        // Worked: three rows inserted; fnumber = B01 matches one row for the update; fid in (3)
        // deletes B03.
        assertEquals(Arrays.asList("c=3", "u=1", "d=1"), counts);

        EPDMDataRequest query = new EPDMDataRequest();
        query.setModel(String.valueOf(model));
        query.setSelectFields(Arrays.asList("fnumber", "fname"));
        query.setFilters(Collections.singletonList(new EPDMFilter("famount", ">", 0)));
        query.setOrds(Collections.singletonList(new EPDMOrder("famount", "desc")));
        query.setSize(1);
        // The request is stored first and only its query id comes back.
        Long qid = (Long) ((Map<String, Object>) call("DataModelService", "getQueryId", query).getData()).get("qid");
        EPDMDataResponse<Object> page = call("DataModelService", "queryData", qid);
        assertEquals(200, page.getCode());
        // Worked: the rows with famount > 0 are B01 (now 10) and B02 (2). Sorting descending with
        // size 1 keeps B01, showing its updated name.
        assertEquals(Collections.singletonList(map("fnumber", "B01", "fname", "first")), page.getData());

        EPDMDataResponse<Object> again = call("DataModelService", "queryData", qid);
        // A query id can be read only once; the second read returns 500.
        assertEquals(500, again.getCode());
        assertEquals("当前查询已经执行完毕，请勿重复提交。", again.getMessage());
    }
}
