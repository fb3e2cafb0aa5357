/*
 * Connects ETL tasks stored as epdm_etl_task records to a remote integration service, which it
 * calls through DispatchServiceHelper under cloud "isc" and app "iscx". buildRequest first makes
 * sure the internal MQ server and publisher records exist, then turns a task record into an
 * IscxRequest tree: an event node with its data query, plus field mapping, script mapping and data
 * load nodes. deploy sends that tree to the service as plain maps. The trigger control methods
 * reach the remote trigger by the task number with an "EPM_" prefix. callback stores each
 * run-status message in epdm_etl_running_status, keyed by stream_id, creating the row the first
 * time and updating it afterwards.
 */
package kd.epm.epdm.business.etl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.util.UserUtils;
import kd.epm.epdm.business.etl.vo.iscx.ConnectorItem;
import kd.epm.epdm.business.etl.vo.iscx.DataFlow;
import kd.epm.epdm.business.etl.vo.iscx.IscxRequest;
import kd.epm.epdm.business.etl.vo.iscx.field.FilterField;
import kd.epm.epdm.business.etl.vo.iscx.field.MappingEntry;
import kd.epm.epdm.business.etl.vo.iscx.field.OrderField;
import kd.epm.epdm.business.etl.vo.iscx.field.Param;
import kd.epm.epdm.business.etl.vo.iscx.field.QueryField;
import kd.epm.epdm.business.etl.vo.iscx.field.ResultField;
import kd.epm.epdm.business.etl.vo.iscx.flow.CatalogEnum;
import kd.epm.epdm.business.etl.vo.iscx.flow.DataLoadType;
import kd.epm.epdm.business.etl.vo.iscx.flow.EventModel;
import kd.epm.epdm.business.etl.vo.iscx.flow.FlowType;
import kd.epm.epdm.business.etl.vo.iscx.node.DataQuery;
import kd.epm.epdm.business.etl.vo.iscx.node.EntityAction;
import kd.epm.epdm.business.etl.vo.iscx.node.FieldMapping;
import kd.epm.epdm.business.etl.vo.iscx.node.InputParam;
import kd.epm.epdm.business.etl.vo.iscx.node.Manual;
import kd.epm.epdm.business.etl.vo.iscx.node.NodeUtil;
import kd.epm.epdm.business.etl.vo.iscx.node.Notice;
import kd.epm.epdm.business.etl.vo.iscx.node.ScriptMapping;
import kd.epm.epdm.business.etl.vo.iscx.node.StatusCallback;
import kd.epm.epdm.business.etl.vo.iscx.node.TableAction;
import kd.epm.epdm.business.etl.vo.iscx.node.Timer;
import kd.epm.epdm.common.database.ModelUtils;
import kd.epm.epdm.common.enums.DataModelPresetEnum;
import kd.epm.epdm.common.enums.ETLStatusEnum;
import kd.epm.epdm.common.util.EtlUtil;
import kd.epm.epdm.common.util.LongUtil;
import kd.epm.epdm.common.util.MetadataUtil;

/**
 * Holds no per-call state: every method loads the records it needs afresh, so one instance can
 * serve repeated calls.
 */
public class IscxService {
    private static final Log LOGGER = LogFactory.getLog(IscxService.class);
    /**
     * 服务云队列id
     */
    private static final String EPM_ETL_QUEUE = "1959480839792249856";
    /**
     * 服务云topic_id
     */
    private static final String EPM_ETL_TOPIC_ID = "1959480839792249856";
    /**
     * isc 的 BizService 服务名
     */
    private final String remoteIscxMsService = "IscResourceBuildService";
    /**
     * Together with cloudId and appId, this names the remote service that handles trigger
     * enable/disable, start, state, retry and terminate calls.
     */
    private final String remoteIscDataFlowService = "IscDataFlowService";
    private final String cloudId = "isc";
    private final String appId = "iscx";

    /**
     * Maps the one-letter state codes from run messages to ETLStatusEnum. Any code not listed
     * here, including a missing one, is treated as Error through getOrDefault in update and
     * create.
     */
    private final static Map<String, ETLStatusEnum> STATUS_MAP = new HashMap<>(16);

    static {
        // "F" and "U" both map to Error, so the stored status cannot tell them apart; the raw code
        // is still kept in the state field.
        STATUS_MAP.put("R", ETLStatusEnum.Running);
        STATUS_MAP.put("F", ETLStatusEnum.Error);
        STATUS_MAP.put("S", ETLStatusEnum.RUN_COMPLETE);
        STATUS_MAP.put("X", ETLStatusEnum.Stopped);
        STATUS_MAP.put("U", ETLStatusEnum.Error);
    }

    /**
     * Adds the prefix only once. For example, "T01" becomes "EPM_T01", and "EPM_T01" is returned
     * unchanged, so calling this on an already-prefixed number is harmless.
     */
    public static String getTrigger(String number) {
        if (number.startsWith("EPM_")) {
            return number;
        }
        return "EPM_" + number;
    }

    /**
     * Defaults to code 500 with an empty message. A null request, or one without stream_id,
     * returns that default untouched and writes nothing. Only a completed update or create
     * switches the code to 200. Any exception keeps 500 and copies its message into the response,
     * so the caller gets a result map instead of a thrown error.
     */
    public Map<String, Object> callback(Map<String, Object> req) {
        Map<String, Object> res = new HashMap<>(2);
        res.put("message", "");
        res.put("code", 500);
        String opDesc = null != req ? JSON.toJSONString(req) : "{}";
        try {
            if (null != req && null != req.get("stream_id")) {
                // stream_id is the process instance id of the run. The running-status row stores
                // it in deployid, which is how later messages for the same run find that row.
                long procInstId = LongUtil.toLong(req.get("stream_id").toString());
                QFilter filter = new QFilter("deployid", "=", procInstId);
                Map<String, String> propertyToAlias = MetadataUtil.getAllProperties("epdm_etl_running_status");
                // Loads every property listed in the entity metadata, so the row saved back by
                // update is complete.
                DynamicObject[] load = BusinessDataServiceHelper.load("epdm_etl_running_status", String.join(",", propertyToAlias.keySet()), new QFilter[]{filter});
                DynamicObject obj = null;
                // A row counts as existing only if it has a linked task. A row found without a
                // task leads to create, which adds a second row for the same deployid.
                if (load.length > 0 && null != (obj = load[0]) && null != obj.getDynamicObject("task")) {
                    update(req, obj);
                    opDesc = opDesc + " - update";
                } else {
                    create(req);
                    opDesc = opDesc + " - create";
                }
                res.put("code", 200);
                // obj is non-null only when a row was found, so the instance id is added to the
                // log line only on the update path and on the path where a task-less row caused a
                // create.
                if (null != obj) {
                    opDesc = opDesc + " - " + procInstId;
                }
            }
        } catch (Exception e) {
            res.put("message", e.getMessage());
            opDesc = opDesc + " - " + e.getMessage();
        }
        LOGGER.info(opDesc);
        return res;
    }

    /**
     * Finishes an existing run row. runtime is the time since createtime, formatted by EtlUtil.
     * For example, a row created 90,000 ms ago is saved with that elapsed value and endtime set to
     * now.
     */
    private void update(Map<String, Object> req, DynamicObject obj) throws JsonProcessingException {
        obj.set("endtime", new Date());
        final Date created = obj.getDate("createtime");
        long runtime = System.currentTimeMillis() - created.getTime();
        obj.set("runtime", EtlUtil.formatDuring(runtime));
        // Example: state "S" stores RUN_COMPLETE's number, "X" stores Stopped's number, and an
        // unknown code such as "Q" stores Error's number.
        obj.set("status", STATUS_MAP.getOrDefault(
                (String) req.get("state"),
                ETLStatusEnum.Error
        ).getNumber()
        );
        obj.set("state", req.get("state"));
        ObjectMapper mapper = new ObjectMapper();
        // Keeps the whole incoming message as JSON, so fields this class does not read (total,
        // success, ommitted and so on) stay available on the row.
        obj.set("statustext_tag", mapper.writeValueAsString(req));
        SaveServiceHelper.save(new DynamicObject[]{obj});
    }

    /**
     * Used for the first message of a run. trigger_id and stream_id must both be present, because
     * toString on a missing key throws; callback then catches the exception and answers 500.
     */
    private void create(Map<String, Object> req) throws JsonProcessingException {
        DynamicObject oState = BusinessDataServiceHelper.newDynamicObject("epdm_etl_running_status");
        oState.set("task", LongUtil.toLong(req.get("trigger_id").toString()));
        oState.set("deployid", LongUtil.toLong(req.get("stream_id").toString()));
        final Date date = new Date();
        // createtime and endtime share one Date, so runtime starts at zero. update later measures
        // elapsed time from this createtime.
        oState.set("createtime", date);
        oState.set("endtime", date);
        oState.set("runtime", EtlUtil.formatDuring(0L));
        oState.set("status", STATUS_MAP.getOrDefault(
                (String) req.get("state"),
                ETLStatusEnum.Error).getNumber()
        );
        oState.set("state", req.get("state"));
        ObjectMapper mapper = new ObjectMapper();
        oState.set("statustext_tag", mapper.writeValueAsString(req));
        oState.set("creater", UserUtils.getUserId());
        oState.set("modifier", UserUtils.getUserId());
        SaveServiceHelper.save(new DynamicObject[]{oState});
    }

    /**
     * Converts the request bean to JSON with Jackson and reads it back as a generic map. The
     * remote call then receives only plain maps, lists and scalars, and the JSON property names
     * come from the bean's Jackson configuration.
     */
    public Map<String, Object> deploy(long taskId, FlowType flowType) throws JsonProcessingException {
        ObjectMapper mapper = new ObjectMapper();
        IscxRequest request = buildRequest(taskId, flowType);
        String json = mapper.writeValueAsString(request);
        Map<String, Object> req = mapper.readValue(
                json,
                new TypeReference<Map<String, Object>>() {
                }
        );
        return invokeBizService(remoteIscxMsService, "buildIscxDataTrigger", req);
    }

    /**
     * Passes the process instance id straight to the remote terminate method; whatever it returns
     * is dropped.
     */
    public void tryTerminate(long procInstId) {
        invokeBizService(remoteIscDataFlowService, "tryTerminate", procInstId);
    }

    /**
     * Does nothing when the task is missing, or when no iscx_data_flow_trigger with the prefixed
     * number exists yet, for example before the first deploy.
     */
    public void enable(long taskId) {
        String triggerNumber = getTriggerNumber(taskId);
        if (StringUtils.isEmpty(triggerNumber)) {
            return;
        }
        if (QueryServiceHelper.exists("iscx_data_flow_trigger", new QFilter[]{
                new QFilter("number", "=", triggerNumber)
        })) {
            invokeBizService(remoteIscDataFlowService, "enable", triggerNumber);
        }
    }

    /**
     * Mirrors enable, with the same silent no-op when the task or its remote trigger is missing.
     */
    public void disable(long taskId) {
        String triggerNumber = getTriggerNumber(taskId);
        if (StringUtils.isEmpty(triggerNumber)) {
            return;
        }
        if (QueryServiceHelper.exists("iscx_data_flow_trigger", new QFilter[]{
                new QFilter("number", "=", triggerNumber)
        })) {
            invokeBizService(remoteIscDataFlowService, "disable", triggerNumber);
        }
    }

    /**
     * Runs disable at most retry times, with a 300 ms pause after each failed attempt. A failure
     * on the last attempt (retry == 1) throws. Trace for retry = 3: attempts at 3 and 2 fail and
     * sleep, and a failure at 1 throws KDBizException. A success stops the loop early. retry of
     * zero or less makes no attempt at all.
     */
    public void disableAnyway(long taskId, int retry) {
        for (; retry > 0; ) {
            try {
                try {
                    disable(taskId);
                    break;
                }catch (Exception e) {
                    LOGGER.warn("[ISCX]"+e.getMessage());
                    if(retry < 2) {
                        throw new KDBizException(e.getMessage());
                    }
                }
                try {
                    // An interrupt during the pause becomes a KDBizException and stops any further
                    // retries.
                    Thread.sleep(300);
                } catch (Exception e) {
                    throw new KDBizException(e.getMessage());
                }
            }finally {
               // The finally block lowers the counter on every path, including the successful
               // break and the throws.
               retry--;
            }
        }

    }

    /**
     * Returns 0 without calling the service when the task record is missing. Otherwise it sends
     * the task's parameter rows as a name-to-value map, and a later row with the same param_number
     * overwrites an earlier one.
     */
    public long start(long taskId) {
        Map<String, Object> params = new HashMap<>(16);
        DynamicObject taskInfo = getTask(taskId);
        if (null == taskInfo) {
            return 0;
        }
        DynamicObjectCollection paramObjects = taskInfo.getDynamicObjectCollection("params");
        if (!paramObjects.isEmpty()) {
            for (DynamicObject row : paramObjects) {
                params.put(row.getString("param_number"), row.get("param_value"));
            }
        }
        final String number = getTriggerNumber(taskInfo);
        try {
            return invokeBizService(remoteIscDataFlowService, "start", number, params);
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("参数输入错误，请修正后再执行数据采集。", "IscxService_1",
                    "epm-epbs-business",
                    new Object[0]
            ));
        }
    }

    public Map<String, Object> getState(long procInstId) {
        return invokeBizService(remoteIscDataFlowService, "getState", procInstId);
    }

    public boolean retry(long procInstId) {
        return invokeBizService(remoteIscDataFlowService, "retry", procInstId);
    }

    @SuppressWarnings("unchecked")
    private <T> T invokeBizService(String serviceName, String methodName, Object... paras) {
        return (T) DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, methodName, paras);
    }

    /**
     * Returns null when the task does not exist; enable and disable treat that as "nothing to do".
     */
    private String getTriggerNumber(long taskId) {
        final DynamicObject taskInfo = getTask(taskId);
        if (null == taskInfo) {
            return null;
        }
        return getTriggerNumber(taskInfo);
    }

    private String getTriggerNumber(DynamicObject taskInfo) {
        final String number = taskInfo.getString("number");
        return getTrigger(number);
    }

    /**
     * Copies the recipients, header and content of a notice record into the details of every
     * integration resource generated for it. Nothing happens if the notice id does not resolve.
     */
    public void updateNotice(long id) {
        final DynamicObject noticeObj = getDynamicObjectById(id, "epdm_etl_notice_send");
        if (null != noticeObj) {
            // In a LIKE pattern "_" matches any single character, so this finds resource numbers
            // that contain the notice number with at least one character on each side. Other
            // notices whose numbers contain this one as a substring can also match.
            final QFilter filter = new QFilter("number", "like", "%_" + noticeObj.getString("number") + "_%");
            filter.and(new QFilter("source_app", "=", "epm"));
            final DynamicObject[] iscxResources = BusinessDataServiceHelper.load(
                    "iscx_resource",
                    "id,number,name,details_tag",
                    new QFilter[]{filter}
            );
            if (null != iscxResources && iscxResources.length > 0) {
                for (DynamicObject res : iscxResources) {
                    final String number = res.getString("number");
                    if (number.startsWith("EPM_")) {
                        final JSONObject details = ModelUtils.getDataModelDetails(res);
                        details.put("ierp_user_list", noticeObj.getString("ierp_user_list"));
                        final String json = noticeObj.getString("ierp_user_json");
                        // Stores the user JSON as a parsed object when it starts with "{", as a
                        // parsed array when it starts with "[", and otherwise as the raw string or
                        // null.
                        if (null != json && json.startsWith("{")) {
                            details.put("ierp_user_json", EtlUtil.toJSONObject(json));
                        } else if (null != json && json.startsWith("[")) {
                            details.put("ierp_user_json", EtlUtil.toJSONArray(json));
                        } else {
                            details.put("ierp_user_json", json);
                        }
                        details.put("ierp_user_expr", noticeObj.getString("ierp_user_expr"));
                        details.put("header", noticeObj.getString("header"));
                        details.put("content", noticeObj.getString("content"));
                        // The details are saved wrapped in parentheses, in the form the tag field
                        // holds here.
                        res.set("details_tag", "(" + details.toJSONString() + ")");
                    }
                }
                SaveServiceHelper.update(iscxResources);
            }
        }
    }

    /**
     * Order matters here. The MQ publisher must exist before its id is written as queue and topic,
     * and addDefaultScript must change the in-memory task before setDataFlow reads the script
     * fields. Those task changes are not saved.
     */
    public IscxRequest buildRequest(long taskId, FlowType flowType) {
        //创建MQ服务器
        initMqPublisher();
        final DynamicObject taskInfo = getTask(taskId);
        //添加默认的script脚本，用于实现当目标表是总帐凭证/总帐余额/现金流量时，fbatchno=streamId
        addDefaultScript(taskInfo);
        IscxRequest request = new IscxRequest();
        NodeUtil.setBase(request, taskInfo, false);
        final EventModel eventModel = flowType.getModel();
        request.setEventType(eventModel.getName());
        request.setMaxThreads(taskInfo.getInt("max_threads"));
        request.setWorkAreaSize(taskInfo.getInt("work_area_size"));
        request.setCheckpoint(taskInfo.getInt("checkpoint"));
        request.setMaxRetryTimes(taskInfo.getInt("max_retry_times"));
        request.setRetryInterval(taskInfo.getString("retry_interval"));
        request.setLogLevel(taskInfo.getString("log_level"));
        request.setStartNoticeMq(EPM_ETL_QUEUE);
        request.setEndNoticeMq(EPM_ETL_QUEUE);
        request.setStartMqTopic(EPM_ETL_TOPIC_ID);
        request.setEndMqTopic(EPM_ETL_TOPIC_ID);

        DynamicObject noticeObj = taskInfo.getDynamicObject("success_notice");
        if (null != noticeObj) {
            final Notice successNotice = new Notice(CatalogEnum.NoticeSuccess);
            request.setSuccessNotice(successNotice);
            // Each notice is loaded again as a full epdm_etl_notice_send record by the id of the
            // reference, and that full record is what NodeUtil.setNotice receives.
            noticeObj = getDynamicObjectById(noticeObj.getLong("id"), "epdm_etl_notice_send");
            NodeUtil.setNotice(successNotice, noticeObj, request.getNumber());
        }
        noticeObj = taskInfo.getDynamicObject("failed_notice");
        if (null != noticeObj) {
            final Notice errorNotice = new Notice(CatalogEnum.NoticeError);
            request.setErrorNotice(errorNotice);
            noticeObj = getDynamicObjectById(noticeObj.getLong("id"), "epdm_etl_notice_send");
            NodeUtil.setNotice(errorNotice, noticeObj, request.getNumber());
        }
        request.setConnectorRef(new HashMap<>(16));
        // The "src" and "tar" keys here match the number each ConnectorItem gets in
        // getConnectorItem, and the value is the id of the linked connection record.
        request.getConnectorRef().put("src", getConnectorItem(taskInfo, "linksrc", "src").getRef());
        request.getConnectorRef().put("tar", getConnectorItem(taskInfo, "linktar", "tar").getRef());
        request.setCallback(new StatusCallback());
        request.setCallbackFunction(new HashMap<>(16));
        // Fixed callback-function reference passed to the remote service as-is, with
        // "is_referenced" as the string "true".
        request.getCallbackFunction().put("id", "1944899105729920000");
        request.getCallbackFunction().put("is_referenced", "true");
        setDataFlow(request, taskInfo, flowType);
        return request;
    }

    /**
     * Only when the target data model is one of the three preset tables (balance, voucher, cash
     * flow) does this set a script title if none exists. It then appends an assignment that copies
     * the stream id into fbatchno. Example: a tag "a=1" becomes
     * "a=1;\ntar.fbatchno=$stream.stream_id;".
     */
    private void addDefaultScript(DynamicObject taskInfo) {
        Set<Long> batchNoScriptDefault = Sets.newHashSet(
                DataModelPresetEnum.T_EPM_BALANCE.getId(),
                DataModelPresetEnum.T_EPM_VOUCHER.getId(),
                DataModelPresetEnum.T_EPM_CASHFLOW.getId());
        // A task without a target data model, or with any other model, is left unchanged.
        Optional.ofNullable(taskInfo.getDynamicObject("datamodetar"))
                .map(DataEntityBase::getPkValue)
                .filter(batchNoScriptDefault::contains)
                .ifPresent(tarDataModeId -> {
                    String defaultScript = taskInfo.getString("default_script");
                    if (StringUtils.isEmpty(defaultScript)) {
                        taskInfo.set("default_script", "streamId_is_batchNo");
                    }
                    String defaultScriptTag = taskInfo.getString("default_script_tag");
                    String newDefaultScriptTag = String.join(";", defaultScriptTag, "\ntar.fbatchno=$stream.stream_id;");
                    taskInfo.set("default_script_tag", newDefaultScriptTag);
                });
    }

    private DynamicObject getTask(long id) {
        return getDynamicObjectById(id, "epdm_etl_task");
    }

    /**
     * loadSingle loads the full entity by primary key, so callers get every field, not only those
     * of a reference.
     */
    private DynamicObject getDynamicObjectById(long id, String entityName) {
        return BusinessDataServiceHelper.loadSingle(id, entityName);
    }

    /**
     * Builds the flow graph. Connector settings name which connectors each node sees: the event
     * node gets $src, both mapping nodes get $src and $tar, and the data load node gets $tar.
     * Nodes are stored by the names the FlowType gives, and dataFlow.sort is called once they are
     * all in place.
     */
    private void setDataFlow(IscxRequest request, DynamicObject taskInfo, FlowType flowType) {
        DataFlow dataFlow = new DataFlow(CatalogEnum.FlowType);
        request.setDataFlow(dataFlow);
        NodeUtil.setBase(dataFlow, taskInfo, true);

        dataFlow.setConnectorItems(new ArrayList<>());
        setConnectorItems(dataFlow.getConnectorItems(), taskInfo);
        final Map<String, Map<String, String>> connSetting = new HashMap<>(16);
        dataFlow.setConnectorSetting(connSetting);
        connSetting.put(flowType.getModel().getName(), new HashMap<>(16));
        connSetting.get(flowType.getModel().getName()).put("$src", getConnectorItem(taskInfo, "linksrc", "src").getNumber());

        connSetting.put(flowType.getFieldMapping().getName(), new HashMap<>(16));
        connSetting.get(flowType.getFieldMapping().getName()).put("$src", getConnectorItem(taskInfo, "linksrc", "src").getNumber());
        connSetting.get(flowType.getFieldMapping().getName()).put("$tar", getConnectorItem(taskInfo, "linktar", "tar").getNumber());

        connSetting.put(flowType.getScriptMapping().getName(), new HashMap<>(16));
        connSetting.get(flowType.getScriptMapping().getName()).put("$src", getConnectorItem(taskInfo, "linksrc", "src").getNumber());
        connSetting.get(flowType.getScriptMapping().getName()).put("$tar", getConnectorItem(taskInfo, "linktar", "tar").getNumber());

        connSetting.put(flowType.getDataLoadType().getName(), new HashMap<>(16));
        connSetting.get(flowType.getDataLoadType().getName()).put("$tar", getConnectorItem(taskInfo, "linktar", "tar").getNumber());

        dataFlow.setNodes(new HashMap<>(16));

        final DataQuery dataQuery = new DataQuery(CatalogEnum.DataQuery);
        // A manual event model gets a Manual node. Any other model gets a Timer node that also
        // carries the task's schedule string. In both cases the data query hangs off the event
        // node, not the node map.
        if (EventModel.EventModelManual == flowType.getModel()) {
            final Manual manual = new Manual(CatalogEnum.EventModel);
            dataFlow.getNodes().put(flowType.getModel().getName(), manual);
            NodeUtil.setBase(manual, taskInfo, true);
            manual.setDataQuery(dataQuery);
        } else {
            final Timer timer = new Timer(CatalogEnum.EventModel);
            dataFlow.getNodes().put(flowType.getModel().getName(), timer);
            NodeUtil.setBase(timer, taskInfo, true);
            timer.setDataQuery(dataQuery);
            timer.setSchedule(taskInfo.getString("schedule"));
        }

        NodeUtil.setDataBase(dataQuery, taskInfo);

        final InputParam param = new InputParam(CatalogEnum.InputParam);
        param.setFields(new ArrayList<>(16));
        dataQuery.setParam(param);
        NodeUtil.setBase(param, taskInfo, true);

        DynamicObjectCollection objects = taskInfo.getDynamicObjectCollection("params");
        // Parameters are kept in two places: as InputParam fields on the query, and as a string
        // name-to-value map on the request. A duplicate param_number adds two fields but leaves
        // only the last value in the map.
        request.setParam(new HashMap<>(8));
        if (null != objects && !objects.isEmpty()) {
            objects.forEach(obj -> {
                param.getFields().add(new Param().init(obj));
                request.getParam().put(obj.getString("param_number"), obj.getString("param_value"));
            });
        }

        dataQuery.setQueryFields(new ArrayList<>(16));
        objects = taskInfo.getDynamicObjectCollection("result_fields");
        if (null != objects && !objects.isEmpty()) {
            objects.forEach(obj -> dataQuery.getQueryFields().add(new QueryField().init(obj)));
        }

        // Each list is created empty before it is filled, so a task with no rows still sends an
        // empty list, not null.
        objects = taskInfo.getDynamicObjectCollection("filters");
        dataQuery.setFilterFields(new ArrayList<>(16));
        if (null != objects && !objects.isEmpty()) {
            objects.forEach(obj -> dataQuery.getFilterFields().add(new FilterField().init(obj)));
        }

        dataQuery.setOrderFields(new ArrayList<>(16));
        objects = taskInfo.getDynamicObjectCollection("order_by_fields");
        if (null != objects && !objects.isEmpty()) {
            objects.forEach(obj -> dataQuery.getOrderFields().add(new OrderField().init(obj)));
        }

        final FieldMapping fieldMapping = new FieldMapping(CatalogEnum.DataMapping);
        dataFlow.getNodes().put(flowType.getFieldMapping().getName(), fieldMapping);
        NodeUtil.setDataBase(fieldMapping, taskInfo);
        fieldMapping.setMappingEntries(new ArrayList<>(16));
        objects = taskInfo.getDynamicObjectCollection("mapping_entries");
        if (null != objects && !objects.isEmpty()) {
            // Builds one OR filter over the vc_rule number of every mapping row, so all the rules
            // are fetched in a single load. The filter is only used inside this branch, which runs
            // only when there is at least one row, so it is never null at the load.
            QFilter filter = null;
            for (DynamicObject obj : objects) {
                if (null == filter) {
                    filter = new QFilter("number", "=", obj.get("vc_rule"));
                } else {
                    filter.or(new QFilter("number", "=", obj.get("vc_rule")));
                }

                fieldMapping.getMappingEntries().add(new MappingEntry().init(obj));
            }

            final String selectFields = "number,name,info,src_field,tar_field,def_value,type,script_remark,script,script_tag,class_name,"
                    + "constant_entity.src,constant_entity.tar,constant_entity.desc,"
                    + "fields_mapping.tar_column,fields_mapping.tar_desc,fields_mapping.fixed_value,"
                    + "fields_mapping.src_column,fields_mapping.src_desc";
            DynamicObject[] vcObjects = BusinessDataServiceHelper.load(
                    "epdm_etl_vc_form",
                    selectFields,
                    new QFilter[]{filter}
            );
            if (null != vcObjects) {
                // Indexes the loaded rules by number. Rows that share a rule reuse the same
                // record, and a rule number that was not found simply has no entry in the map.
                final Map<String, DynamicObject> objectMap = new HashMap<>(vcObjects.length);
                for (DynamicObject obj : vcObjects) {
                    objectMap.put(obj.getString("number"), obj);
                }
                fieldMapping.getMappingEntries().forEach(entry -> entry.initVcRule(taskInfo, objectMap));
            }
        }

        final ScriptMapping scriptMapping = new ScriptMapping(CatalogEnum.DataMapping);
        dataFlow.getNodes().put(flowType.getScriptMapping().getName(), scriptMapping);
        NodeUtil.setDataBase(scriptMapping, taskInfo);
        // The script title and script come from the task fields that addDefaultScript may already
        // have filled in earlier in buildRequest.
        scriptMapping.setTimeout(taskInfo.getInt("timeout"));
        scriptMapping.setScriptTitle(taskInfo.getString("default_script"));
        scriptMapping.setScript(taskInfo.getString("default_script_tag"));

        // Picks the data load node by name. A data load type that is neither TableAction nor
        // EntityAction adds no load node, although its connector setting was still added above.
        if (flowType.getDataLoadType().getName().equals(DataLoadType.TableAction.getName())) {
            dataFlow.getNodes().put(flowType.getDataLoadType().getName(), getTableAction(taskInfo));
        } else if (flowType.getDataLoadType().getName().equals(DataLoadType.EntityAction.getName())) {
            dataFlow.getNodes().put(flowType.getDataLoadType().getName(), getEntityAction(taskInfo));
        }
        dataFlow.sort();
    }

    private TableAction getTableAction(DynamicObject taskInfo) {
        TableAction tAction = new TableAction(CatalogEnum.DataLoad);
        NodeUtil.setDataBase(tAction, taskInfo);
        // A missing data action falls back to "_SAVE".
        if (null == taskInfo.getString("data_action")) {
            tAction.setDataAction("_SAVE");
        } else {
            tAction.setDataAction(taskInfo.getString("data_action"));
        }
        // The batch size is at least 1. For example, an unset or zero batch_size becomes 1, and
        // 500 stays 500.
        tAction.setBatchSize(Math.max(taskInfo.getInt("batch_size"), 1));
        tAction.setResultFields(new ArrayList<>());
        DynamicObjectCollection objects = taskInfo.getDynamicObjectCollection("tar_fields");
        if (null != objects && !objects.isEmpty()) {
            objects.forEach(obj -> tAction.getResultFields().add(new ResultField().init(obj)));
        }
        return tAction;
    }

    private EntityAction getEntityAction(DynamicObject taskInfo) {
        final EntityAction action = new EntityAction(CatalogEnum.DataLoad);
        NodeUtil.setDataBase(action, taskInfo);
        // The entity load always uses the "save" action, whatever data_action the task holds.
        action.setAction("save");
        action.setResultFields(new ArrayList<>(16));
        DynamicObjectCollection objects = taskInfo.getDynamicObjectCollection("tar_fields");
        if (null != objects && !objects.isEmpty()) {
            objects.forEach(obj -> action.getResultFields().add(new ResultField().init(obj)));
        }
        return action;
    }

    private void setConnectorItems(List<ConnectorItem> connectorItems, DynamicObject taskInfo) {
        connectorItems.add(getConnectorItem(taskInfo, "linksrc", "src"));
        connectorItems.add(getConnectorItem(taskInfo, "linktar", "tar"));
    }

    /**
     * The node number is the fixed role "src" or "tar", not the connection's own number. The name,
     * the ref (the record id as a string) and the type (the number of the linked dum_link) come
     * from the linked connection record.
     */
    private ConnectorItem getConnectorItem(DynamicObject taskInfo, String linkId, String type) {
        ConnectorItem cItem = new ConnectorItem();
        final DynamicObject subObj = taskInfo.getDynamicObject(linkId);
        cItem.setNumber(type);
        cItem.setName(subObj.getString("name"));
        cItem.setRef(subObj.getString("id"));
        cItem.setType(subObj.getDynamicObject("dum_link").getString("number"));
        return cItem;
    }

    /**
     * Builds, but does not save, the internal MQ server record with fixed id 9999L. That id
     * matches the publisher's group and the existence check in initMqPublisher.
     */
    public DynamicObject newMqServer() {
        final DynamicObject mq_server = BusinessDataServiceHelper.newDynamicObject("isc_mq_server");
        mq_server.set("id", 9999L);
        mq_server.set("number", "InternalMQ");
        mq_server.set("name", ResManager.loadKDString("内部MQ", "IscxService_2", "epm-epbs-business", new Object[0]));
        mq_server.set("type", "InternalRabbit");
        mq_server.set("status", "A");
        mq_server.set("enable", "1");
        mq_server.set("current_account", RequestContext.get().getAccountId());
        mq_server.set("creator", RequestContext.get().getCurrUserId());
        mq_server.set("modifier", RequestContext.get().getCurrUserId());
        return mq_server;
    }

    /**
     * Builds, but does not save, the publisher that links run messages back to this module. Its id
     * comes from EPM_ETL_TOPIC_ID and its group is server 9999L. It starts with status "C" and
     * enable 0; initMqPublisher then switches it on through the "enable" operation.
     */
    public DynamicObject newMqPublisher() {
        final long mqPublisherId = LongUtil.toLong(EPM_ETL_TOPIC_ID);
        final DynamicObject mqPublisher = BusinessDataServiceHelper.newDynamicObject("isc_mq_publisher");
        mqPublisher.set("id", mqPublisherId);
        mqPublisher.set("group", 9999L);
        mqPublisher.set("number", "fi.di");
        mqPublisher.set("name", ResManager.loadKDString("EPM反写", "IscxService_3", "epm-epbs-business", new Object[0]));
        mqPublisher.set("isv", String.format(ResManager.loadKDString("%1$s.绩效服务云", "IscxService_4", "epm-epbs-business", new Object[0]), "kingdee"));
        mqPublisher.set("protect_level", "READ_ONLY");
        mqPublisher.set("format_script", ResManager.loadKDString("用于绩效服务云采集任务回调", "IscxService_5", "epm-epbs-business", new Object[0]));
        // The format script sends each message as a call to EtlCallbackService.iscxRunningStatus
        // in cloud epm, app epdm. Its paras include stream_id, trigger_id and state, the keys that
        // callback, create and update read.
        mqPublisher.set("format_script_tag", "var data={\n"
                + "\"consumerType\":\"msService\",\n"
                + "\"cloudId\": \"epm\",\n"
                + "\"appId\": \"epdm\",\n"
                + "\"serviceName\":\"EtlCallbackService\",\n"
                + "\"methodName\":\"iscxRunningStatus\",\n"
                + "\"paras\":\n"
                + "\t\t\t{\n"
                + "\t\t\t\t\"ommitted\":$data.ommitted ,\n"
                + "\t\t\t\t\"total\":$data.total ,\n"
                + "\t\t\t\t\"trigger_number\":$data.trigger_number,\n"
                + "\t\t\t\t\"stream_id\":$data.stream_id,\n"
                + "\t\t\t\t\"success\":$data.success ,\n"
                + "\t\t\t\t\"trigger_id\":$data.trigger_id,\n"
                + "\t\t\t\t\"stream_number\":$data.stream_number,\n"
                + "\t\t\t\t\"state\":$data.state,\n"
                + "\t\t\t\t\"type\":$data.type,\n"
                + "\t\t\t\t\"terminated\":$data.terminated\n"
                + "\t\t\t}\n"
                + "};\n"
                + "return String.FormatJson(data);");
        // The message digest shows the trigger number and the stream number, taken from the
        // formatted paras.
        mqPublisher.set("msg_digest", ResManager.loadKDString("启动方案编码：#{$data.paras.trigger_number},流程实例编码：#{$data.paras.stream_number}", "IscxService_6",
                "epm-epbs-business",
                new Object[0]
        )
        );
        mqPublisher.set("charset", "UTF-8");
        mqPublisher.set("status", "C");
        mqPublisher.set("enable", 0);
        mqPublisher.set("creator", RequestContext.get().getCurrUserId());
        mqPublisher.set("modifier", RequestContext.get().getCurrUserId());
        return mqPublisher;
    }

    /**
     * 创建MQ服务器
     */
    private void initMqPublisher() {
        // Does all of its work only when the publisher record is missing. If it already exists,
        // nothing is checked or re-enabled, even if it was later disabled.
        final long mqPublisherId = LongUtil.toLong(EPM_ETL_TOPIC_ID);
        if (!QueryServiceHelper.exists("isc_mq_publisher", new QFilter[]{
                new QFilter("id", "=", mqPublisherId)
        })) {
            // The server is created only if it is missing too, so an existing server with id 9999L
            // is reused as the publisher's group.
            if (!QueryServiceHelper.exists("isc_mq_server", new QFilter[]{
                    new QFilter("id", "=", 9999L)
            })) {
                DynamicObject mq_server = newMqServer();
                SaveServiceHelper.save(new DynamicObject[]{mq_server});
            }
            DynamicObject mqPublisher = newMqPublisher();
            SaveServiceHelper.save(new DynamicObject[]{mqPublisher});

            final OperateOption option = OperateOption.create();
            // Enabling goes through the standard "enable" operation, not a field change, so the
            // operation's own checks run. A failed result becomes a KDBizException and stops
            // buildRequest before anything else is built.
            final OperationResult result = OperationServiceHelper.executeOperate("enable", "isc_mq_publisher",
                    new Object[]{mqPublisher.getLong("id")},
                    option
            );
            if (!result.isSuccess()) {
                throw new KDBizException(result.getMessage());
            }
        }
    }
}
