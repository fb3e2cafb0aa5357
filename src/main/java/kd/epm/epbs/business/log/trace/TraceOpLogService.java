/*
 * Reads and writes operation log rows of the log entity "epbs_traceoplog" through LogORM, keyed by
 * a numeric uniqueid taken from a trace id. fillTracemsg gathers the uniqueids of a list of
 * TransactionTraceInfo and looks them up with queryTraceOpLog, which can narrow the rows by user
 * ids and a comma-separated operation type. It drops trace entries with no row when any narrowing
 * is given, and attaches a TraceOpLog summary to the rest. Bulk reads page through logORMQuery,
 * and convertUniqueid is the one place that maps a trace id to a uniqueid, returning it unchanged
 * here. One shared instance is served by getInstance.
 */
package kd.epm.epbs.business.log.trace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.log.olap.TransactionTraceInfo;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 事务日志服务
 *
 */
public class TraceOpLogService {
    private static final Log log = LogFactory.getLog(TraceOpLogService.class);

    /**
     * Holder class: the JVM initialises it on the first getInstance call, so the shared instance
     * is created lazily and exactly once.
     */
    private static class InnerClass {
        private static TraceOpLogService instance = new TraceOpLogService();
    }

    public static TraceOpLogService getInstance(){
        return InnerClass.instance;
    }
    /**
     * Full column list, used only by queryTraceOpLogByTraceid; the bulk query in queryTraceOpLog
     * selects a shorter list.
     */
    protected static final String DETAIL_FIELDS = "uniqueid,username,optype,optarget,optargetnum,opname,opdesc,detail,opdate,traceid,extinfo";
    /**
     * One TraceOpLog object shared by every trace entry that has no log row, so changing it would
     * change all of them.
     */
    protected static final TraceOpLog EMPTY_LOG = new TraceOpLog();

    /**
     * Changes tis in place, removing and filling entries; userDojs and transactiontype may be null
     * or empty, which means no narrowing.
     */
    public void fillTracemsg(List<TransactionTraceInfo> tis, List<Long> userDojs, String transactiontype) {
        // A set, so repeated trace ids are queried once; an empty tis gives an empty set and
        // queryTraceOpLog then returns an empty map.
        Set<Long> uniqueIds = tis.stream()
                .map(e -> convertUniqueid(e.getTraceId()))
                .collect(Collectors.toSet());

        boolean isFilter = false;
        if (CollectionUtils.isNotEmpty(userDojs)  || StringUtils.isNotEmpty(transactiontype)) {
            isFilter = true;
        }
        Map<Long, DynamicObject> dyns = queryTraceOpLog(uniqueIds, userDojs,transactiontype);
        // With narrowing and no matching row, every trace entry is removed, not just left without
        // a log.
        if (isFilter && dyns.isEmpty()) {
            tis.clear();
            return;
        }

        if (isFilter) {
            // Keys are built with the same convertUniqueid call used for the query, so an override
            // stays consistent across both steps.
            tis.removeIf(e -> !dyns.containsKey(convertUniqueid(e.getTraceId())));
        }
        for (TransactionTraceInfo tti : tis) {
            DynamicObject trace = dyns.get(convertUniqueid(tti.getTraceId()));
            // Reached only without narrowing: such entries keep their place and get EMPTY_LOG
            // instead of null.
            if (null == trace) {
                tti.setOpLog(EMPTY_LOG);
                continue;
            }
            tti.setOpLog( buildTraceOpLog(trace));
        }
    }

    public Long convertUniqueid(Long traceId) {
        return traceId;
    }

    /**
     * Copies only username, optype, optarget and optargetnum, which is all the bulk query selects
     * besides traceid and uniqueid; other fields keep their defaults.
     */
    public TraceOpLog buildTraceOpLog(DynamicObject trace) {
        TraceOpLog log = new TraceOpLog();
        log.setUsername(trace.getString("username"));
        log.setOptype(trace.getString("optype"));
        log.setOptarget(trace.getString("optarget"));
        log.setOptargetnum(trace.getString("optargetnum"));
        return log;
    }

    /**
     * 批量查询epbs_traceoplog
     *
     * @param uniqueIds 传入的traceid
     * @param userIds   传入的userid
     * @param opType    操作类型，逗号分隔
     * @return 以uniqueid为键的日志数据
     */
    public Map<Long, DynamicObject> queryTraceOpLog(Collection<Long> uniqueIds, Collection<Long> userIds, String opType) {
        // Null or empty ids give an immutable empty map; fillTracemsg only reads it.
        if (CollectionUtils.isEmpty(uniqueIds)) {
            return Collections.emptyMap();
        }
        List<QFilter> filterList = new ArrayList<>(4);
        // Splits ids at Integer.MAX_VALUE into two IN lists joined by OR, e.g. {5, 3000000000}
        // becomes uniqueid in (5) or uniqueid in (3000000000); a null element throws
        // NullPointerException in isInteger.
        List<Long> uniqueIds_1 = uniqueIds.stream()
                .filter(e -> isInteger(e))
                .collect(Collectors.toList());
        List<Long> uniqueIds_2 = uniqueIds.stream()
                .filter(e -> !isInteger(e))
                .collect(Collectors.toList());
        QFilter qFilter_1 = null;
        if (CollectionUtils.isNotEmpty(uniqueIds_1)) {
            qFilter_1 = new QFilter("uniqueid", QCP.in, uniqueIds_1);
        }
        if (CollectionUtils.isNotEmpty(uniqueIds_2)) {
            QFilter qFilter_2 = new QFilter("uniqueid", QCP.in, uniqueIds_2);
            if (null != qFilter_1) qFilter_1.or(qFilter_2);
            else qFilter_1 = qFilter_2;
        }
        // Exactly one uniqueid condition is added here; the user and op type conditions below are
        // separate array entries.
        filterList.add(qFilter_1);

        //加入用户条件
        if (CollectionUtils.isNotEmpty(userIds)) {
            // Same split and OR as for uniqueids, applied to the userid column.
            List<Long> userIds_1 = userIds.stream()
                    .filter(e -> isInteger(e))
                    .collect(Collectors.toList());
            List<Long> userIds_2 = userIds.stream()
                    .filter(e -> !isInteger(e))
                    .collect(Collectors.toList());
            QFilter qFilter_user_1 = null;
            if (CollectionUtils.isNotEmpty(userIds_1)) {
                qFilter_user_1 = new QFilter("userid", QCP.in, userIds_1);
            }
            if (CollectionUtils.isNotEmpty(userIds_2)) {
                QFilter qFilter_user_2 = new QFilter("userid", QCP.in, userIds_2);
                if (null != qFilter_user_1) qFilter_user_1.or(qFilter_user_2);
                else qFilter_user_1 = qFilter_user_2;
            }
            filterList.add(qFilter_user_1);
        }
        //加入操作类型，支持多选
        if (StringUtils.isNotEmpty(opType)) {
            // Splits on commas and drops empty parts, so "a,,b" filters on optype in (a, b).
            QFilter qFilter_opType = new QFilter("optype", QCP.in, Arrays.stream(opType.split(",")).filter(e->StringUtils.isNotEmpty(e)).collect(Collectors.toList()));
            filterList.add(qFilter_opType);
        }
        // Keyed by uniqueid; when several rows share one, the first returned is kept by the merge
        // function.
        Map<Long, DynamicObject> dyns = logORMQuery("epbs_traceoplog",
                "traceid,uniqueid,username,optype,optarget,optargetnum",
                filterList.toArray(new QFilter[filterList.size()])).stream()
                .collect(Collectors.toMap(e -> e.getLong("uniqueid"), e -> e, (k1, k2) -> k1));
        return dyns;
    }

    /**
     * 根据traceid查询epbs_traceoplog
     * @param traceid 十六进制traceid
     * @return 日志数据
     */
    public DynamicObjectCollection queryTraceOpLogByTraceid(String traceid) {
        // hexToId turns the hex trace id into a long before convertUniqueid; at most 100 rows are
        // returned, starting from the first.
        long uniqueid = convertUniqueid(TraceIdUtil.hexToId(traceid));
        DynamicObjectCollection doc = LogORM.create().query("epbs_traceoplog",
                DETAIL_FIELDS,
                getFilterByUniqueid(uniqueid).toArray(),
                100,
                0);
        return doc;
    }

    /**
     * 根据uniqueid查询过滤条件
     *
     * @param uniqueid
     * @return 过滤条件
     */

    public QFilter getFilterByUniqueid(long uniqueid) {
        QFilter qFilter = new QFilter("uniqueid", QCP.equals, uniqueid);
        return qFilter;
    }

    /**
     * 保存日志数据
     *
     * @param logMsg
     */
    public final void saveTraceOpLog(TraceOpLog logMsg) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("epbs_traceoplog");
        DynamicObject dynamicObject = new DynamicObject(entityType);
        dynamicObject.set("username", logMsg.getUsername());
        dynamicObject.set("opname", logMsg.getOpname());
        dynamicObject.set("opdesc", logMsg.getOpdesc());
        dynamicObject.set("opdate", logMsg.getOpdate());
        dynamicObject.set("traceid", logMsg.getTraceid());
        dynamicObject.set("detail", logMsg.getDetail());
        dynamicObject.set("uniqueid", logMsg.getUniqueid());
        dynamicObject.set("userid", logMsg.getUserid());
        dynamicObject.set("optype", logMsg.getOptype());
        dynamicObject.set("optarget", logMsg.getOptarget());
        dynamicObject.set("optargetnum", logMsg.getOptargetnum());
        dynamicObject.set("extinfo", logMsg.getExtinfo());

        List<DynamicObject> objects = new ArrayList<>();
        objects.add(dynamicObject);

        LogORM logORM = LogORM.create();
        logORM.insert(objects);

    }

    /**
     * logORM分页查询
     *
     * @param entityNumber
     * @param selects
     * @param qFilters
     * @return 查询结果，最多约100000条
     */
    public List<DynamicObject> logORMQuery(String entityNumber, String selects, QFilter[] qFilters) {
        LogORM logORM = LogORM.create();
        // Pages of 10000 rows; paging continues while the last page was full. For example, 25000
        // rows come back as 10000, 10000 and 5000.
        int limit = 10000, maxSize = 100000,start = 0,size = 0;
        List<DynamicObject> list = logORM.query(entityNumber, selects,qFilters, limit, start).stream().collect(Collectors.toList());
        size = list.size();
        // Exactly 10000 rows costs one extra query that returns nothing; the list stops growing
        // once it reaches 100000, so it never holds more than that.
        while (size >= limit) {
            start = start +limit;
            List<DynamicObject> tmp = logORM.query(entityNumber, selects, qFilters, limit, start).stream().collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(tmp)) {
                list.addAll(tmp);
            }
            size = tmp.size();
            if (list.size()>=maxSize) {
                break;
            }
        }
        return list;
    }

    /**
     * True for any value up to 2147483647, negatives included; 2147483648 gives false, and null
     * throws NullPointerException on unboxing.
     */
    protected boolean isInteger(Long value) {
        return value <= Integer.MAX_VALUE;
    }
}
