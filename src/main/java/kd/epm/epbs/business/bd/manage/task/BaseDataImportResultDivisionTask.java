/*
 * Runs a scheduled background job that exports the error data from an earlier base-data import.
 * The "input" parameter is JSON for a DivisionBaseDataTaskResult, the published result of an
 * import task, and that whole object, not just its input, is passed to the service with a progress
 * callback. Outcomes are published as JSON custom data under "result". Early stops and caught
 * exceptions go through the two-argument endTask, which closes the workbook and carries over the
 * earlier input and result.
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
import kd.epm.epbs.business.bd.manage.BaseDataImportResultDivisionService;
import kd.epm.epbs.business.bd.manage.task.dto.DivisionBaseDataInput;
import kd.epm.epbs.business.bd.manage.task.dto.DivisionBaseDataResult;
import kd.epm.epbs.business.bd.manage.task.dto.DivisionBaseDataTaskInput;
import kd.epm.epbs.business.bd.manage.task.dto.DivisionBaseDataTaskResult;
import kd.epm.epbs.business.bd.manage.task.dto.TaskMessage;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;

import org.apache.poi.ss.usermodel.Workbook;

public class BaseDataImportResultDivisionTask extends AbstractTask {

    /**
     * Total progress units given to the service; with the callback's division by 100, a reported
     * sum of 10000 shows as 100 percent.
     */
    private static final Double MaxProcessValue = 10000D; // 分配给基础资料错误数据导出服务的最大进度值
    protected final static WatchLogger logger = EpbsLogFactory.getWatchLogInstance(true,
        BaseDataImportResultDivisionTask.class);

    /**
     * Parameters must hold a non-empty "input" entry; progress starts at 0, and the outcome is
     * sent via feedbackCustomdata rather than returned.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        String message = ResManager.loadKDString("已经进入任务执行环节，开始执行任务", "BaseDataImportResultDivisionTask_1",
            "epm-epbs-business", new Object[0]);
        feedbackProgress(0, message, null);
        DivisionBaseDataResult divisionBaseDataResult = null;
        DivisionBaseDataTaskInput taskInput = null;
        // Holds the parsed earlier task result so the catch blocks can pass its input and result
        // on to the failure result; it stays null until parsing runs.
        DivisionBaseDataTaskResult result = null;
        long startTime = System.currentTimeMillis();
        try {
            // When a stop is requested before parsing, result is null, so the failure result
            // carries an empty message and no input.
            if (isStop()) {
                nowStop("");
                endTask(result, "");
                return;
            }

            if (params.get("input") == null || StringUtils.isEmpty(params.get("input").toString())) {
                message = ResManager.loadKDString("任务执行输入参数为空。", "BaseDataImportResultDivisionTask_2",
                    "epm-epbs-business", new Object[0]);
                nowStop(message);
                endTask(result, message);
                return;
            }
            // The input is a previous DivisionBaseDataTaskResult, not a task input; its nested
            // input is checked at two levels before use.
            result = JSON.parseObject(params.get("input").toString(), DivisionBaseDataTaskResult.class);
            taskInput = result.getInput();
            if (taskInput == null) {
                message = ResManager.loadKDString("任务执行输入参数异常。", "BaseDataImportResultDivisionTask_3", "epm-epbs-business",
                    new Object[0]);
                nowStop(message);
                endTask(result, message);
                return;
            }
            DivisionBaseDataInput divisionBaseDataInput = taskInput.getInput();
            if (divisionBaseDataInput == null) {
                message = ResManager.loadKDString("任务执行输入参数异常。", "BaseDataImportResultDivisionTask_3", "epm-epbs-business",
                    new Object[0]);
                nowStop(message);
                endTask(result, message);
                return;
            }

            // Same accumulation as the division task: increments are summed and the total is
            // divided by 100 with integer division, so 500 and then 750 report 5 and then 12.
            // After a stop request, increments are ignored.
            AtomicInteger currrentProceess = new AtomicInteger(0);
            Consumer<TaskMessage> fillbackConsumer = r -> {
                if (isStop()) {
                    nowStop("");
                    return;
                }
                currrentProceess.addAndGet(r.getProcess().intValue());
                feedbackProgress(currrentProceess.get() / 100, r.getMessage(), null);

            };
            // The service receives the whole earlier result, which gives it both the original
            // input and the previous service result.
            divisionBaseDataResult = BaseDataImportResultDivisionService.execute(result, fillbackConsumer, MaxProcessValue);

        } catch (KDBizException kdEx) {
            // Business exception messages go to the user unchanged and are not logged.
            endTask(result, kdEx.getMessage());
            return;
        } catch (Exception e) {
            // A TASK_STOPED_BY_USER error code yields the stop-success text, which reuses the
            // division task's resource key. Anything else gets the error-export failure text and
            // is logged.
            ErrorCode errorCode = e instanceof KDException ? ((KDException) e).getErrorCode() : null;
            if (errorCode != null && "TASK_STOPED_BY_USER".equals(errorCode.getCode())) {
                message = ResManager.loadKDString("终止任务成功。", "BaseDataDivisionTask_8", "epm-epbs-business", new Object[0]);
            } else {
                message = ResManager.loadKDString("基础资料错误数据导出服务异常，详情见日志。", "BaseDataImportResultDivisionTask_4",
                    "epm-epbs-business", new Object[0]);
            }
            logger.error(message, e);
            endTask(result, message);
            return;
        }

        // Elapsed milliseconds are logged only when the service returned normally.
        logger.info("epbs--------BaseDataImportResultDivisionTask:" + (System.currentTimeMillis() - startTime));

        // The success result pairs the new service result with the earlier input; the earlier
        // result itself is not carried over.
        DivisionBaseDataTaskResult taskResult = new DivisionBaseDataTaskResult();
        taskResult.setSuccess(true);
        taskResult.setResult(divisionBaseDataResult);
        taskResult.setInput(taskInput);
        taskResult.setMessage(
            ResManager.loadKDString("基础资料错误数据导出服务执行完毕。", "BaseDataImportResultDivisionTask_5", "epm-epbs-business", new Object[0]));
        endTask(taskResult);
    }

    /**
     * Emits 100 percent with the message only when the message is non-empty, then requests a stop.
     */
    private void nowStop(String message) {
        if (StringUtils.isNotEmpty(message))
            feedbackProgress(100, message, null);
        stop();
    }

    /**
     * Single exit for both outcomes: the result is serialized with fastjson into the "result"
     * custom-data entry.
     */
    private void endTask(DivisionBaseDataTaskResult result) {
        Map<String, Object> customData = new LinkedHashMap<>(10);
        customData.put("result", JSON.toJSONString(result));
        feedbackCustomdata(customData);
    }

    /**
     * 结束任务
     * 
     * @param result
     * @param errorMsg
     */
    private void endTask(DivisionBaseDataTaskResult result, String errorMsg) {
        // Starts a fresh failure result; when an earlier result exists, its input and service
        // result are copied over so the caller keeps them.
        DivisionBaseDataTaskResult taskResult = new DivisionBaseDataTaskResult();
        if (result != null) {
            DivisionBaseDataTaskInput input = result.getInput();
            taskResult.setInput(input);
            // Closes the workbook held by the nested input; a close failure is only logged, and
            // the failure result is still published.
            if (input != null && input.getInput() != null) {
                // 关闭缓存流
                Workbook workBook = input.getInput().getWorkBook();
                if (workBook != null) {
                    try {
                        workBook.close();
                    } catch (IOException e) {
                        logger.error("workBook close  Interrupted", e);
                    }
                }
                // Nulled so the workbook is absent from the serialized result.
                input.getInput().setWorkBook(null);
            }
            taskResult.setResult(result.getResult());
        }

        taskResult.setSuccess(false);
        taskResult.setMessage(errorMsg);
        endTask(taskResult);
    }
}
