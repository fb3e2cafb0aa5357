/*
 * Tests how run parameters are written onto an ETL task and how a run is started through the
 * integration service. Each test builds its own task with EtlTestData.task and deploys it first
 * when a run must start. It checks the stored parameter rows, the running-status row keyed by
 * task, and the stream state behind its deployid. Refusals are reported through the returned
 * status code and message rather than by exceptions.
 */
package kd.epm.epdm.business.etl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epdm.business.etl.vo.RunningConfig;
import kd.epm.epdm.business.etl.vo.RunningStatus;
import kd.epm.epdm.business.etl.vo.iscx.flow.FlowType;
import kd.epm.epdm.common.enums.ETLStatusEnum;

class EtlRunningConfigServiceTest {
    private final EtlRunningConfigService service = new EtlRunningConfigService();

    @BeforeAll
    static void setUp() {
        EtlTestData.setUp();
    }

    /**
     * Builds a config holding one int parameter. The caller gives its number and value; the name
     * is always the same.
     */
    private static RunningConfig conf(long task, String number, String value) {
        RunningConfig.Param param = new RunningConfig.Param();
        param.setNumber(number);
        param.setName("年度");
        param.setType("int");
        param.setValue(value);
        RunningConfig conf = new RunningConfig();
        conf.setTaskId(task);
        conf.setParams(Collections.singletonList(param));
        return conf;
    }

    @Test
    void deployedTaskTakesTheParametersAndStartsARun() throws Exception {
        long task = EtlTestData.task("T_R1", ETLStatusEnum.Deployed.getNumber());
        // Deploying creates the trigger that setParamsRunning starts. Without it the start fails,
        // as the disabled case below shows.
        new IscxService().deploy(task, FlowType.TimerTable);

        // Only p_year is sent, so p_org shows whether parameters the caller leaves out survive.
        RunningStatus status = service.setRunningParams(conf(task, "p_year", "2025"));

        assertEquals(200, status.getCode());
        // The returned status is ToBeRunning, while the stored run row below already reads
        // Running.
        assertEquals(ETLStatusEnum.ToBeRunning, status.getEtlStatus());
        DynamicObjectCollection params = BusinessDataServiceHelper.loadSingle(task, "epdm_etl_task").getDynamicObjectCollection("params");
        // Row 0 is p_year, because EtlTestData.task adds p_year before p_org.
        assertEquals("2025", params.get(0).getString("param_value"));
        assertEquals("p_org:组织:O1", params.get(1).getString("param_number") + ":" + params.get(1).getString("param_name") + ":"
                + params.get(1).getString("param_value"), "a parameter the caller leaves out is kept");
        // The running-status row is found by task. Its deployid holds the stream id, whose live
        // state is R.
        DynamicObject run = BusinessDataServiceHelper.loadSingle("epdm_etl_running_status", "id",
                new QFilter("task", "=", task).toArray());
        assertEquals(ETLStatusEnum.Running.getNumber(), run.getString("status"));
        assertEquals("R", new IscxService().getState(run.getLong("deployid")).get("state"));
    }

    @Test
    void missingOrUnchangeableTasksAndFailedStartsAreRefused() throws Exception {
        // A null config, a task id of 0 and an unknown id all give code 500. The unknown-id
        // message quotes the id, 424242.
        assertEquals(500, service.setRunningParams(null).getCode());
        RunningStatus noTask = service.setRunningParams(conf(0L, "p_year", "1"));
        assertEquals(500, noTask.getCode());
        assertEquals("运行配置参数【任务ID】不能为空。", noTask.getMessage());
        assertEquals("ID为【424242】任务不存在。", service.setRunningParams(conf(424242L, "p_year", "1")).getMessage());

        long running = EtlTestData.task("T_R2", ETLStatusEnum.Running.getNumber());
        RunningStatus refused = service.setRunningParams(conf(running, "p_year", "1"));
        // A task already Running is refused with 400, not 500, and nothing is started.
        assertEquals(400, refused.getCode());
        assertEquals("任务状态为【运行中】 不可修改。", refused.getMessage());

        long disabled = EtlTestData.task("T_R3", ETLStatusEnum.Stopped.getNumber());
        new IscxService().deploy(disabled, FlowType.ManualEntity);
        // The trigger is deployed and then disabled, so the start inside setRunningParams fails.
        // That failure comes back as 500 with the same parameter-error message that
        // IscxService.start throws.
        new IscxService().disable(disabled);
        RunningStatus failed = service.setRunningParams(conf(disabled, "p_year", "1"));
        assertEquals(500, failed.getCode());
        assertEquals("参数输入错误，请修正后再执行数据采集。", failed.getMessage());
    }

    @Test
    void aRunStartedHereIsClosedByAFailedCallback() throws Exception {
        long task = EtlTestData.task("T_R4", ETLStatusEnum.Deployed.getNumber());
        new IscxService().deploy(task, FlowType.TimerTable);
        service.setRunningParams(conf(task, "p_year", "2025"));
        DynamicObject run = BusinessDataServiceHelper.loadSingle("epdm_etl_running_status", "id,deployid",
                new QFilter("task", "=", task).toArray());
        // The callback identifies the run by stream_id, the row's deployid. State F moves the same
        // row to Error, and the callback itself answers 200.
        assertEquals(200, new IscxService().callback(Map.of("stream_id", run.getLong("deployid"), "state", "F")).get("code"));
        assertEquals(ETLStatusEnum.Error.getNumber(),
                BusinessDataServiceHelper.loadSingle(run.getPkValue(), "epdm_etl_running_status").getString("status"));
    }
}
