/*
 * Tests IscxService, which turns an ETL task into an integration trigger and drives its runs.
 * deploy builds the data flow from the task's filters, mapping rules, script and target. start,
 * getState, tryTerminate and retry act on the returned stream id, and enable, disable and
 * disableAnyway switch the trigger. callback records a stream's state in a running-status row
 * found by deployid. Notice resources are named after the task and notice and are rewritten by
 * updateNotice.
 */
package kd.epm.epdm.business.etl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.model.ModelTestData;
import kd.epm.epdm.business.etl.vo.iscx.flow.FlowType;
import kd.epm.epdm.business.etl.vo.iscx.node.Notice;
import kd.epm.epdm.common.enums.ETLStatusEnum;

class IscxServiceTest {
    private final IscxService service = new IscxService();

    @BeforeAll
    static void setUp() {
        EtlTestData.setUp();
    }

    /**
     * Returns null when no trigger has that number, which the disableAnyway check relies on.
     */
    private static DynamicObject trigger(String number) {
        return QueryServiceHelper.queryOne("iscx_data_flow_trigger", "id,enable,data_flow", new QFilter("number", "=", number).toArray());
    }

    @Test
    void deployedTaskIsAnEnabledTriggerWhoseRunsAreStartedAndControlled() throws Exception {
        long task = EtlTestData.task("T_D1", ETLStatusEnum.Deployed.getNumber());

        Map<String, Object> deployed = service.deploy(task, FlowType.ManualTable);
        // The trigger number is "EPM_" plus the task number, and the returned id is the task's own
        // id.
        assertEquals("EPM_T_D1", deployed.get("number"));
        assertEquals(task, ((Number) deployed.get("id")).longValue());
        // Deploying also leaves this fixed message publisher enabled.
        assertEquals("1", QueryServiceHelper.queryOne("isc_mq_publisher", "enable",
                new QFilter("id", "=", 1959480839792249856L).toArray()).getString("enable"));
        // OrderedField keeps the JSON key order, so the node sequence can be compared as a list.
        JSONObject flow = JSON.parseObject(trigger("EPM_T_D1").getString("data_flow"), Feature.OrderedField);
        JSONObject nodes = flow.getJSONObject("nodes");
        assertEquals(Arrays.asList("EventModel.Manual", "DataMapping.FieldMapping", "DataMapping.ScriptMapping", "DataLoad.TableAction"),
                Arrays.asList(nodes.keySet().toArray()));
        // The variable filter on fyear with "=" becomes the placeholder <%fyear_eq%> instead of a
        // fixed value.
        assertEquals("<%fyear_eq%>", nodes.getJSONObject("EventModel.Manual").getJSONObject("DataExtract.DataQuery")
                .getJSONArray("filter_fields").getJSONObject(0).getString("filter_value_fixed"));
        // The constant rule's pairs are written as "src:tar" lines joined by newlines, in the
        // order they were saved.
        assertEquals("O1:100\nO2:200", nodes.getJSONObject("DataMapping.FieldMapping").getJSONArray("mapping_entries")
                .getJSONObject(0).getJSONObject("vc_rule").getString("tlb_tag"));
        // The task script gets a trailing ";" and then a line that stamps each target row's
        // fbatchno with the stream id.
        assertEquals("tar.x=1;\ntar.fbatchno=$stream.stream_id;", nodes.getJSONObject("DataMapping.ScriptMapping").getString("script"));
        assertEquals(1, nodes.getJSONObject("DataLoad.TableAction").getIntValue("batch_size"));
        assertEquals("src", flow.getJSONObject("connector_setting").getJSONObject("DataMapping.FieldMapping").getString("$src"));

        // start returns the stream id. The run's params carry the task's stored default,
        // p_year=2024.
        long stream = service.start(task);
        Map<String, Object> state = service.getState(stream);
        assertEquals("R", state.get("state"));
        assertEquals("2024", ((Map<?, ?>) state.get("params")).get("p_year"));
        // retry refuses a running stream. After tryTerminate moves it to X, retry succeeds and the
        // state returns to R.
        assertFalse(service.retry(stream));
        service.tryTerminate(stream);
        assertEquals("X", service.getState(stream).get("state"));
        assertTrue(service.retry(stream));
        assertEquals("R", service.getState(stream).get("state"));

        // Disabling sets the trigger's enable flag to "0". start then throws the parameter-error
        // message until enable is called.
        service.disable(task);
        assertEquals("0", trigger("EPM_T_D1").getString("enable"));
        assertEquals("参数输入错误，请修正后再执行数据采集。", assertThrows(KDBizException.class, () -> service.start(task)).getMessage());
        service.enable(task);
        assertTrue(service.start(task) > 0);
    }

    @Test
    void triggerCallsSkipTasksNeverDeployedOrMissing() {
        long task = EtlTestData.task("T_D2", ETLStatusEnum.Deployed.getNumber());
        service.enable(task);
        // After disableAnyway the trigger row is gone entirely, not merely disabled.
        service.disableAnyway(task, 2);
        assertEquals(null, trigger("EPM_T_D2"));
        // An unknown task id makes start return 0 instead of throwing, while a known task without
        // a trigger throws.
        assertEquals(0L, service.start(987654321L));
        assertEquals("参数输入错误，请修正后再执行数据采集。", assertThrows(KDBizException.class, () -> service.start(task)).getMessage());
        // getTrigger adds the "EPM_" prefix only when it is not already there.
        assertEquals("EPM_A01", IscxService.getTrigger("A01"));
        assertEquals("EPM_A01", IscxService.getTrigger("EPM_A01"));
    }

    /**
     * Builds a callback request for one stream, its task (sent as trigger_id) and a state letter.
     */
    private static Map<String, Object> status(long stream, long trigger, String state) {
        Map<String, Object> req = new HashMap<>();
        req.put("stream_id", stream);
        req.put("trigger_id", trigger);
        req.put("state", state);
        return req;
    }

    @Test
    void callbackRecordsTheRunStatusByStream() {
        long task = EtlTestData.task("T_C1", ETLStatusEnum.Deployed.getNumber());
        // A null or empty request is answered with 500 and records nothing.
        Map<String, Object> none = service.callback(null);
        assertEquals(500, none.get("code"));
        assertEquals(500, service.callback(new HashMap<>()).get("code"));

        // The first callback for stream 7001 creates the row with the task, status Running and a
        // runtime of 00:00:00.
        assertEquals(200, service.callback(status(7001L, task, "R")).get("code"));
        DynamicObject row = BusinessDataServiceHelper.loadSingle("epdm_etl_running_status", "id",
                new QFilter("deployid", "=", 7001L).toArray());
        assertEquals(task, row.getLong("task"));
        assertEquals(ETLStatusEnum.Running.getNumber(), row.getString("status"));
        assertEquals("00:00:00", row.getString("runtime"));

        // A later callback for the same stream updates the same row, which is reloaded by its
        // primary key. The state S maps to RUN_COMPLETE, and the raw state and request JSON are
        // kept.
        assertEquals(200, service.callback(status(7001L, task, "S")).get("code"));
        row = BusinessDataServiceHelper.loadSingle(row.getPkValue(), "epdm_etl_running_status");
        assertEquals(ETLStatusEnum.RUN_COMPLETE.getNumber(), row.getString("status"));
        assertEquals("S", row.getString("state"));
        assertTrue(row.getString("statustext_tag").contains("\"state\":\"S\""));

        // An unrecognised state letter such as Q is recorded as Error.
        service.callback(status(7002L, task, "Q"));
        assertEquals(ETLStatusEnum.Error.getNumber(), QueryServiceHelper.queryOne("epdm_etl_running_status", "status",
                new QFilter("deployid", "=", 7002L).toArray()).getString("status"));
    }

    @Test
    void aTasksNoticesGoIntoItsRequestAndOntoTheirResources() {
        // Users are given as a JSON list of key/value pairs and come out as the map {1=u1}.
        long notice = ModelTestData.save("epdm_etl_notice_send", "number", "N1", "name", "done", "header", "ETL done",
                "ierp_user_json", "[{\"key\":1,\"value\":\"u1\"}]");
        DynamicObject task = BusinessDataServiceHelper.loadSingle(EtlTestData.task("T_N1", ETLStatusEnum.Deployed.getNumber()), "epdm_etl_task");
        task.set("failed_notice", notice);
        SaveServiceHelper.save(new DynamicObject[] {task});

        // The error notice is numbered "EPM_" + task number + "_" + notice number +
        // "_NoticeError", and carries the notice's header.
        Notice failed = service.buildRequest(task.getLong("id"), FlowType.ManualTable).getErrorNotice();
        assertEquals("EPM_T_N1_N1_NoticeError|ETL done|{1=u1}", failed.getNumber() + "|" + failed.getHeader() + "|" + failed.getUsers());
        // A resource with that number must exist for updateNotice to write the header into its
        // details_tag.
        long res = ModelTestData.save("iscx_resource", "number", failed.getNumber(), "source_app", "epm", "details_tag", "{}");
        service.updateNotice(notice);
        assertTrue(BusinessDataServiceHelper.loadSingle(res, "iscx_resource").getString("details_tag").contains("\"header\":\"ETL done\""));
    }

    @Test
    void aNoticeEditedAfterItsFirstUpdateReachesItsResourceAgain() {
        // Here users are given through ierp_user_list rather than the JSON form, and the resource
        // is saved directly under a success-notice number.
        long notice = ModelTestData.save("epdm_etl_notice_send", "number", "N9", "name", "done", "header", "ETL finished",
                "ierp_user_list", "7");
        long res = ModelTestData.save("iscx_resource", "number", "EPM_T9_N9_NoticeSuccess", "source_app", "epm",
                "details_tag", "{\"fields\":[]}");
        service.updateNotice(notice);
        DynamicObject edited = BusinessDataServiceHelper.loadSingle(notice, "epdm_etl_notice_send");
        edited.set("header", "ETL finished (2)");
        SaveServiceHelper.save(new DynamicObject[] {edited});

        // A second update after editing the header must overwrite the details written by the first
        // one.
        service.updateNotice(notice);
        String details = BusinessDataServiceHelper.loadSingle(res, "iscx_resource").getString("details_tag");
        assertTrue(details.contains("\"header\":\"ETL finished (2)\""), details);
    }
}
