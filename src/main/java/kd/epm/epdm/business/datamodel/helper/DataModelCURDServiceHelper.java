/*
 * Backs a task-driven data write service. A CUD request is serialized into a query-task row with
 * status 0, and a later call to toRequest reloads that row, checks its status, age and the number
 * of running tasks, rebuilds the request objects and marks the task running. update, create and
 * delete then run validity to resolve the target model, data source and table, write through a
 * CUDWrapper, and in a finally block record the outcome on the task. The status codes shared
 * through the task row are 0 not run, 1 running, 2 failed and 3 succeeded.
 */
package kd.epm.epdm.business.datamodel.helper;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.mservice.EPDMCUDRequest;
import kd.epm.epbs.business.mservice.EPDMDataRequest;
import kd.epm.epbs.business.mservice.EPDMRequest;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.DateTimeUtils;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epdm.business.etl.helper.MainModelServiceHelper;
import kd.epm.epdm.common.database.AbsDataSource;
import kd.epm.epdm.common.database.CUDWrapper;
import kd.epm.epdm.common.database.DbQueryUtils;
import kd.epm.epdm.common.enums.DBTypeEnum;
import kd.epm.epdm.common.enums.ResourceTypeEnum;
import kd.epm.epdm.common.enums.form.EpdmDataQueryTaskEnum;
import kd.epm.epdm.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epdm.common.enums.form.EpdmDmPresetEnum;
import kd.epm.epdm.common.util.MetadataUtil;

/**
 * 数据模型-数据服务接口
 */
public class DataModelCURDServiceHelper {


    private static final Log log = LogFactory.getLog(DataModelCURDServiceHelper.class);
    /**
     * 任务过期时间 30分钟，单位毫秒
     */
    private static final long EXPIRE = 1000 * 60 * 30L;


    /**
     * 正在执行的任务数量上限
     */
    private static final int MAX_RUNNING_TASK = 50;

    /**
     * 更新执行子任务状态
     *
     * @param id
     * @param status     0:未执行 1：执行中 2:执行异常 3:执行成功
     * @param request
     * @param upHistory
     */
    public static void updateQueryTaskStatus(long id, String status, EPDMRequest request, boolean upHistory) {

        // Loads the whole task row and always overwrites its status. The paging counters are
        // copied only when an EPDMDataRequest is passed, so callers passing null leave total, page
        // and last_page as stored.
        DynamicObject task = BusinessDataServiceHelper.loadSingle(id, EpdmDataQueryTaskEnum.getFormId());
        task.set("status", status);
        if (null != request && request instanceof EPDMDataRequest) {
            EPDMDataRequest req = (EPDMDataRequest) request;
            task.set("total", req.getTotal());
            task.set("last_page", req.getLastPage());
            task.set("page", req.getPage());
        }
        SaveServiceHelper.update(task);


        // The sweep runs on every call with upHistory true and touches all tasks, not only this
        // one. Any row still at 0 or 1 whose create time is more than 15 hours back (1000*60*60*15
        // = 54,000,000 ms) is set to 2.
        if (upHistory) {//回收超时的任务 15小时
            String update = "update t_epdm_query_task set fstatus='2' where (fstatus='0' or  fstatus='1') and fcreatetime<'" +
                    DateTimeUtils.format(new Date(System.currentTimeMillis() - 1000 * 60 * 60 * 15)) +
                    "'";
            DB.execute(MetadataUtil.getDBRoute(EpdmDataQueryTaskEnum.getFormId()), update);
        }


    }

    /**
     * 查询 任务信息转Task对象
     *
     * @param queryId
     * @param clazz
     * @param <T>
     * @return
     */
    public static <T extends EPDMRequest> List<T> toRequest(long queryId, Class<T> clazz) {

        // Status gates: 1 or 2 pass only while the task is at most 30 minutes old, 3 is always
        // rejected as finished, and any other value, normally 0, passes only when the running-task
        // limit is not exceeded.
        DynamicObject task = BusinessDataServiceHelper.loadSingle(queryId, EpdmDataQueryTaskEnum.getFormId());

        //查询请求两次时错误提示
        if ("1".equals(task.getString("status")) || "2".equals(task.getString("status"))) {
            // With EXPIRE = 1,800,000 ms, a task created at 10:00 is accepted up to 10:30 and
            // rejected after it.
            if (task.getDate("createtime").getTime() < (System.currentTimeMillis() - EXPIRE)) {
                throw new KDBizException(ResManager.loadKDString("当前查询已经过期，请重新提交。", "DataModelCURDServiceHelper_1", "epm-epbs-business", new Object[0]));
            }
        } else if ("3".equals(task.getString("status"))) {
            throw new KDBizException(ResManager.loadKDString("当前查询已经执行完毕，请勿重复提交。", "DataModelCURDServiceHelper_2", "epm-epbs-business", new Object[0]));
        } else {//0:创建完小任务
            //判断当前正在执行的任务数量，避免请求的接口过载
            String sql = "select count(1) from t_epdm_query_task where fstatus='1' and fcreatetime>'" +
                    DateTimeUtils.format(new Date(System.currentTimeMillis() - EXPIRE)) +
                    "'";
            // Counts only status-1 tasks created within the last 30 minutes, so older running
            // tasks no longer take a slot. The check is count > 50, so with 50 already running the
            // call still proceeds; it fails from 51.
            int count = DB.query(MetadataUtil.getDBRoute(EpdmDataQueryTaskEnum.getFormId()), sql, rs -> {
                if (rs.next()) {
                    return rs.getInt(1);
                }
                return 0;
            });
            if (count > MAX_RUNNING_TASK) {
                throw new KDBizException(ResManager.loadKDString("当前查询请求过多，请稍后再试。", "DataModelCURDServiceHelper_3", "epm-epbs-business", new Object[0]));
            }
        }

        // params holds either a JSON array written by createMultCUDid or a single object written
        // by createCUDid, and its first character decides which parser runs.
        String json = task.getString("params");
        try {
            List<T> requests;
            if (json.startsWith("[")) {//一次针对一个表一次写入或更新多行数据
                requests = JSON.parseArray(json, clazz);

                for (T request : requests) {
                    request.setTotal(task.getInt("total"));
                    // Each request is given the next page to process, so a stored page of 2
                    // becomes 3, while total and last_page are copied unchanged.
                    request.setPage(task.getInt("page") + 1);//记录操作页码
                    request.setLastPage(task.getInt("last_page"));//最后一页
                }
            } else {//删除/更新/创建
                requests = new ArrayList<>();
                T request = JSON.parseObject(json, clazz);
                request.setTotal(task.getInt("total"));
                request.setPage(task.getInt("page") + 1);
                request.setLastPage(task.getInt("last_page"));//已经最后一页
                // Forcing status 3 here means the later update, create or delete records the task
                // as succeeded in its finally block, unless an exception turns it into 2. Requests
                // on the array path keep whatever status their JSON carried.
                request.status("3");
                requests.add(request);
            }
            if (requests.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("无效的请求，获取该请求已被删除。", "DataModelCURDServiceHelper_4", "epm-epbs-business", new Object[0]));
            }
            //更新该任务为执行中
            updateQueryTaskStatus(queryId, "1", null, false);
            return requests;
        } catch (Exception e) {
            log.error(e.getMessage());
            throw new KDBizException(ResManager.loadKDString("查询参数解析失败，请重新创建查询请求。", "DataModelCURDServiceHelper_5", "epm-epbs-business", new Object[0]));
        }

    }


    /**
     * Stores one request as a JSON object, which toRequest later reads on its single-object path.
     */
    public static long createCUDid(EPDMCUDRequest request) {
        return saveCUDid(JSON.toJSONString(request), request);
    }

    /**
     * Stores the list as a JSON array, taking action and app from the first element only. An empty
     * list fails at get(0) with IndexOutOfBoundsException before anything is saved.
     */
    public static long createMultCUDid(List<EPDMCUDRequest> requests) {
        return saveCUDid(JSON.toJSONString(requests), requests.get(0));
    }

    /**
     * Creates the task row in status 0, so toRequest applies the running-task limit to it. The
     * returned id is the key later passed to toRequest, and to update, create or delete as CUDid.
     */
    private static long saveCUDid(String paramsJson, EPDMCUDRequest request) {
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject(EpdmDataQueryTaskEnum.getFormId());
        long id = GlobalIdUtil.genGlobalLongId();
        task.set(EpdmDataQueryTaskEnum.id.name(), id);
        task.set(EpdmDataQueryTaskEnum.number.name(), GlobalIdUtil.genStringId());
        task.set(EpdmDataQueryTaskEnum.status.name(), "0");
        task.set(EpdmDataQueryTaskEnum.action.name(), request.getAction());
        task.set(EpdmDataQueryTaskEnum.app.name(), request.getApp());
        task.set(EpdmDataQueryTaskEnum.params.name(), paramsJson);
        SaveServiceHelper.save(new DynamicObject[]{task});


        return id;

    }


    /**
     * 更新数据
     *
     * @param request
     * @param CUDid
     * @return
     */
    public static Map<String, Object> update(EPDMCUDRequest request, long CUDid, Map<String, Object> params) {
        // Timing starts before validation, so the reported time includes model lookup and data
        // source resolution.
        long t = System.currentTimeMillis();

        // status is captured before the write so the finally block can store the request's own
        // status on success, or 2 after any failure.
        String status = request.status();
        try {
            ValidityResult result = validity(request);
            String where = request.where();
            //判断是否设置了修改条件
            if (request.getDefWhere().equalsIgnoreCase(where)) {
                throw new KDBizException(ResManager.loadKDString("未设置更新条件，影响数据范围过大。", "DataModelCURDServiceHelper_6", "epm-epbs-business", new Object[0]));
            }
            //预置字段
            QFilter qFilter = new QFilter(EpdmDmPresetEnum.mainmodel.name(), "=", EpdmDatamodelEnum.id.getLong(result.getModelObject()));
            // Preset field definitions for this model, matched on mainmodel against the model id,
            // go to the wrapper together with the caller's values.
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(EpdmDmPresetEnum.getFormId(), EpdmDmPresetEnum.get().selectFields(), new QFilter[]{qFilter});
            // The data source's route is set to the data-model form's route after validity has
            // already resolved the data source, and before the wrapper is built.
            result.getDs().setDbRoute(MetadataUtil.getDBRoute(EpdmDatamodelEnum.getFormId()));
            CUDWrapper wrapper = CUDWrapper.factory(result.getDs());
            int count = wrapper.update(result.getDs(), result.getTable(), dynamicObjects, params, where);
            Map<String, Object> res = new HashMap<>(2);
            res.put("count", count);
            res.put("time", System.currentTimeMillis() - t);
            res.put("where", where);
            return res;
        } catch (Exception e) {
            // Every failure, including the default-where rejection, becomes status 2 and is
            // rethrown as a KDBizException carrying only the original message.
            status = "2";
            throw new KDBizException(e.getMessage());
        } finally {
            // The task row is updated only when the request's status is not 0. This check reads
            // request.status() again rather than the local status, and the update also runs the
            // 15-hour sweep.
            if (!"0".equals(request.status())) {
                updateQueryTaskStatus(CUDid, status, null, true);
            }
        }
    }


    /**
     * 插入数据
     *
     * @param request
     * @param CUDid
     * @param params
     * @return
     */
    public static Map<String, Object> create(EPDMCUDRequest request, long CUDid, List<Map<String, Object>> params) {
        // Follows the same flow as update but has no where guard. Every map in params is written
        // as a new row, and the result holds count and time only.
        long t = System.currentTimeMillis();

        String status = request.status();
        try {
            ValidityResult result = validity(request);
            //预置字段
            QFilter qFilter = new QFilter(EpdmDmPresetEnum.mainmodel.name(), "=", EpdmDatamodelEnum.id.getLong(result.getModelObject()));
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(EpdmDmPresetEnum.getFormId(), EpdmDmPresetEnum.get().selectFields(), new QFilter[]{qFilter});
            result.getDs().setDbRoute(MetadataUtil.getDBRoute(EpdmDatamodelEnum.getFormId()));
            CUDWrapper wrapper = CUDWrapper.factory(result.getDs());
            int count = wrapper.create(result.getDs(), result.getTable(), dynamicObjects, params);
            Map<String, Object> res = new HashMap<>(2);
            res.put("count", count);
            res.put("time", System.currentTimeMillis() - t);
            return res;
        } catch (Exception e) {
            status = "2";
            throw new KDBizException(e.getMessage());
        } finally {
            if (!"0".equals(request.status())) {
                updateQueryTaskStatus(CUDid, status, null, true);
            }
        }
    }


    /**
     * 删除数据
     *
     * @param request
     * @param CUDid
     * @return
     */
    public static Map<String, Object> delete(EPDMCUDRequest request, long CUDid) {
        // Uses update's where guard and task bookkeeping, but loads no preset fields because the
        // wrapper needs only the table and the condition.
        long t = System.currentTimeMillis();

        String status = request.status();
        try {
            ValidityResult result = validity(request);
            String where = request.where();
            //判断是否设置了修改条件
            if (request.getDefWhere().equalsIgnoreCase(where)) {
                throw new KDBizException(ResManager.loadKDString("未设置更新条件，影响数据范围过大。", "DataModelCURDServiceHelper_6", "epm-epbs-business", new Object[0]));
            }


            result.getDs().setDbRoute(MetadataUtil.getDBRoute(EpdmDatamodelEnum.getFormId()));
            CUDWrapper wrapper = CUDWrapper.factory(result.getDs());
            int count = wrapper.delete(result.getDs(), result.getTable(), where);
            Map<String, Object> res = new HashMap<>(2);
            res.put("count", count);
            res.put("time", System.currentTimeMillis() - t);
            res.put("where", where);
            return res;
        } catch (Exception e) {
            status = "2";
            throw new KDBizException(e.getMessage());
        } finally {
            if (!"0".equals(request.status())) {
                updateQueryTaskStatus(CUDid, status, null, true);
            }
        }
    }

    /**
     * 获取执行任务context
     *
     * @param request
     * @return
     */
    public static ValidityResult validity(EPDMCUDRequest request) {


        // Checks run in this order: model missing, model not a data table, no data source, empty
        // table name. Each failure raises a KDBizException, and the only change made to the
        // request is the Oracle flag, set once the data source is known.
        ValidityResult res = new ValidityResult();
        String modelNumber = request.getModel();

        // The filter matches the model's id field, not its number, against what D.l returns for
        // getModel().
        QFilter qFilter = new QFilter("id", "=", D.l(modelNumber));
        String selectFields = EpdmDatamodelEnum.id + "," + EpdmDatamodelEnum.number + "," + EpdmDatamodelEnum.type + "," + EpdmDatamodelEnum.table;
        DynamicObject modelObject = QueryServiceHelper.queryOne(EpdmDatamodelEnum.getFormId(), selectFields, new QFilter[]{qFilter});

        if (modelObject == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("不存在编码为%1$s的数据模型。", "DataModelCURDServiceHelper_7", "epm-epbs-business", new Object[0]), modelNumber));
        }

        res.setModelObject(modelObject);

        String type = EpdmDatamodelEnum.type.getString(modelObject);
        // Only models whose type equals the DataTable number, ignoring case, accept writes.
        if (!ResourceTypeEnum.DataTable.getNumber().equalsIgnoreCase(type)) {
            throw new KDBizException(String.format(ResManager.loadKDString("数据模型“%1$s”（%2$s）不支持写入数据。", "DataModelCURDServiceHelper_8", "epm-epbs-business", new Object[0]), modelObject.get("number"), type));
        }


        String linkNumber = request.getLink();
        DynamicObject cfg = MainModelServiceHelper.getLink(linkNumber);

        //如果指定了数据源，则目标表应该是指定数据源中的表，而不是预置配置表
        String dbRoute = request.getDbRoute();
        // When the request carries no route, the data-model form's own route key is used, so the
        // data source is resolved from the preset configuration database.
        if (StringUtils.isEmpty(dbRoute)) {
            dbRoute = MetadataUtil.getDBRoute(EpdmDatamodelEnum.getFormId()).getRouteKey();
        }

        AbsDataSource ds = DbQueryUtils.getDataSource(cfg, dbRoute);

        if (null == ds) {
            throw new KDBizException(String.format(ResManager.loadKDString("数据源“%1$s”（%2$s），获取数据链接失败。", "DataModelCURDServiceHelper_9", "epm-epbs-business", new Object[0]), cfg.get("name"), cfg.get("number")));
        }
        res.setDs(ds);

        //是否兼容oracle字符串大小写
        request.setOraLike(DBTypeEnum.ORACLE.name().equalsIgnoreCase(ds.getType().name()));

        String table = EpdmDatamodelEnum.table.getString(modelObject);
        if (StringUtils.isEmpty(table)) {
            throw new KDBizException(ResManager.loadKDString("模型对应的表名为空，请检查该模型是否成功建表。", "DataModelCURDServiceHelper_10", "epm-epbs-business", new Object[0]));
        }
        res.setTable(table);
        return res;
    }

    /**
     * Filled by validity in the order model object, data source, table name; update, create and
     * delete read all three from it.
     */
    public static class ValidityResult {
        private DynamicObject modelObject;
        private AbsDataSource ds;
        private String table;

        public ValidityResult() {
        }

        public DynamicObject getModelObject() {
            return modelObject;
        }

        public void setModelObject(DynamicObject modelObject) {
            this.modelObject = modelObject;
        }

        public AbsDataSource getDs() {
            return ds;
        }

        public void setDs(AbsDataSource ds) {
            this.ds = ds;
        }

        public String getTable() {
            return table;
        }

        public void setTable(String table) {
            this.table = table;
        }
    }
}
