/*
 * Runs a scheduled background job that performs a base-data export or import, chosen by the type
 * field of a JSON-encoded input parameter, and reports progress and outcome back to the scheduler.
 * execute validates and parses the input, then hands it to the export or import service together
 * with a progress callback. It ends by publishing a success or failure result as JSON custom data.
 * Every early return and every caught exception goes through the two-argument endTask, which
 * releases the input's workbook before publishing.
 */
package kd.epm.epbs.business.bd.manage.task;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.bd.manage.BaseDataDivisionService;
import kd.epm.epbs.business.bd.manage.BaseDataImportDivisionService;
import kd.epm.epbs.business.bd.manage.task.dto.DivisionBaseDataInput;
import kd.epm.epbs.business.bd.manage.task.dto.DivisionBaseDataResult;
import kd.epm.epbs.business.bd.manage.task.dto.DivisionBaseDataTaskInput;
import kd.epm.epbs.business.bd.manage.task.dto.DivisionBaseDataTaskResult;
import kd.epm.epbs.business.bd.manage.task.dto.TaskMessage;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;

import org.apache.poi.ss.usermodel.Workbook;

public class BaseDataDivisionTask extends AbstractTask {

    /**
     * Progress budget handed to the service: the callback below divides the running total by 100,
     * so reported progress reaches 100 once the service has reported process values summing to
     * 10000.
     */
    private static final Double MaxProcessValue = 10000D; // 分配给基础资料导入导出服务的最大进度值
    protected final static WatchLogger logger = EpbsLogFactory.getWatchLogInstance(true, BaseDataDivisionTask.class);
    
    /**
     * Entry point called by the scheduler; params must carry an "input" entry whose string form is
     * JSON for a DivisionBaseDataTaskInput. The outcome is not returned but pushed through
     * feedbackCustomdata, so callers read the "result" custom data.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        String message =
                ResManager.loadKDString("已经进入任务执行环节，开始执行任务", "BaseDataDivisionTask_1", "epm-epbs-business", new Object[0]);
        feedbackProgress(0,message,null);
        DivisionBaseDataResult divisionBaseDataResult = null;
        DivisionBaseDataTaskInput taskInput = null;
        long startTime = System.currentTimeMillis();
        // Defaults to export so that failures raised before the input is parsed are reported with
        // the export error message.
        String type = "export";
        try {
            // A task already stopped before any work ends with a null taskInput and a null
            // message, and still publishes a failed result.
            if (isStop()) {
                nowStop("");
                endTask(taskInput, null);
                return;
            }

            // Missing or empty input stops the task with a 100 percent progress message and
            // publishes a failed result.
            if (params.get("input") == null || StringUtils.isEmpty(params.get("input").toString())) {
                message = ResManager.loadKDString("任务执行输入参数为空。", "BaseDataDivisionTask_2", "epm-epbs-business",new Object[0]);
                nowStop(message);
                endTask(taskInput, message);
                return;
            }
            // A null parse result is handled the same way as an input that lacks its inner
            // DivisionBaseDataInput.
            taskInput = JSON.parseObject(params.get("input").toString(), DivisionBaseDataTaskInput.class);
            if (taskInput == null) {
                message = ResManager.loadKDString("任务执行输入参数异常。", "BaseDataDivisionTask_3", "epm-epbs-business",new Object[0]);
                nowStop(message);
                endTask(taskInput, message);
                return;
            }
            DivisionBaseDataInput divisionBaseDataInput = taskInput.getInput();
            if (divisionBaseDataInput == null) {
                message = ResManager.loadKDString("任务执行输入参数异常。", "BaseDataDivisionTask_3", "epm-epbs-business",new Object[0]);
                nowStop(message);
                endTask(taskInput, message);
                return;
            }
            // Any value other than exactly "export", including null, selects the import service
            // below.
            type = divisionBaseDataInput.getType();



            // Held in an AtomicInteger because the lambda can only capture effectively final
            // locals but must still update the running total.
            AtomicInteger currrentProceess = new AtomicInteger(0);
            // Each TaskMessage carries an increment, not an absolute value: increments are
            // truncated to int, summed, and the total is divided by 100 with integer division, so
            // increments of 2500 and then 1250 report 25 and then 37. Once the task is stopped,
            // increments are dropped and stop() is requested instead.
            Consumer<TaskMessage> fillbackConsumer = r -> {
                if (isStop()) {
                    nowStop("");
                    return;
                }
                currrentProceess.addAndGet(r.getProcess().intValue());
                feedbackProgress(currrentProceess.get()/100,r.getMessage(),null);

            };

            if ("export".equals(type)) {
                divisionBaseDataResult = BaseDataDivisionService.execute(divisionBaseDataInput, fillbackConsumer, MaxProcessValue);
            } else {
                divisionBaseDataResult = BaseDataImportDivisionService.execute(divisionBaseDataInput, fillbackConsumer, MaxProcessValue);
            }

        } catch (KDBizException kdEx) {
            // A business exception's message is published to the user unchanged and is not logged.
            endTask(taskInput, kdEx.getMessage());
            return;
        } catch (Exception e) {
            // A KDException whose error code is TASK_STOPED_BY_USER is reported with the
            // stop-success text. Any other exception gets a generic message chosen by type and is
            // logged with its stack trace.
            ErrorCode errorCode = e instanceof KDException ? ((KDException) e).getErrorCode() : null;
            if (errorCode != null && "TASK_STOPED_BY_USER".equals(errorCode.getCode())) {
                message = ResManager.loadKDString("终止任务成功。", "BaseDataDivisionTask_8", "epm-epbs-business", new Object[0]);
            } else if ("export".equals(type)) {
                message = ResManager.loadKDString("基础资料导出服务异常，详情见日志。", "BaseDataDivisionTask_4",
                        "epm-epbs-business", new Object[0]);
            } else {
                message = ResManager.loadKDString("基础资料导入服务异常，详情见日志。", "BaseDataDivisionTask_5",
                        "epm-epbs-business", new Object[0]);
            }
            logger.error(message, e);
            endTask(taskInput, message);
            return;
        }

        // Elapsed milliseconds are logged only on the success path.
        logger.info("epbs--------baseDataDivisionTask:" + (System.currentTimeMillis() - startTime));

        // The success result bundles the service result with the original input and a completion
        // message chosen by type.
        DivisionBaseDataTaskResult taskResult = new DivisionBaseDataTaskResult();
        taskResult.setSuccess(true);
        taskResult.setResult(divisionBaseDataResult);
        taskResult.setInput(taskInput);
        if ("export".equals(type)) {
            taskResult.setMessage(ResManager.loadKDString("基础资料导出服务执行完毕。", "BaseDataDivisionTask_6", "epm-epbs-business", new Object[0]));
        } else {
            taskResult.setMessage(ResManager.loadKDString("基础资料导入服务执行完毕。", "BaseDataDivisionTask_7", "epm-epbs-business", new Object[0]));
        }       
        endTask(taskResult);
    }

    /**
     * Sends a final progress message only when one is given, so silent stops pass an empty string;
     * stop() then asks the framework to halt the task.
     */
    private void nowStop(String message) {
        if (StringUtils.isNotEmpty(message))
            feedbackProgress(100, message, null);
        stop();
    }

    /**
     * Both outcomes end here: the result is serialized with fastjson under the "result" key of the
     * task's custom data.
     */
    private void endTask(DivisionBaseDataTaskResult result) {
        Map<String, Object> customData = new LinkedHashMap<>(10);
        customData.put("result", JSON.toJSONString(result));
        feedbackCustomdata(customData);
    }

    /**
     * 结束任务
     * 
     * @param taskInput
     * @param errorMsg
     */
    private void endTask(DivisionBaseDataTaskInput taskInput, String errorMsg) {
        // Closes the input's workbook before the result is serialized; an IOException on close is
        // only logged, and the failure result is still published.
        if (taskInput != null && taskInput.getInput() != null) {
          //关闭缓存流
            Workbook workBook = taskInput.getInput().getWorkBook();
            if (workBook != null) {
                try {
                    workBook.close();
                } catch (IOException e) {
                    logger.error("workBook close  Interrupted", e);
                }
            }
            // Cleared so the serialized input carries no workbook.
            taskInput.getInput().setWorkBook(null);
        }
        // The failure result keeps the input, which may be null, and the message, but carries no
        // service result.
        DivisionBaseDataTaskResult taskResult = new DivisionBaseDataTaskResult();
        taskResult.setSuccess(false);
        taskResult.setInput(taskInput);
        taskResult.setMessage(errorMsg);
        endTask(taskResult);
    }
}
