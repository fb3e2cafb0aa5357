/*
 * Collects trace data for one thread in a map and writes it out as a single TraceOpLog when the
 * cache is closed. Each thread lazily gets its own instance, which records the RequestContext
 * present at creation. The static accessors always act on the calling thread's instance.
 * OlapTraceServiceHelper stores entries under keys made from that context's trace id, and close
 * reads those keys back. Nothing is saved unless close is called on the current instance.
 */
package kd.epm.epbs.business.log.trace;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.CacheLoader;
import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.util.ThreadLocals;
import kd.epm.epbs.common.util.RequestContextUtil;

/**
 * 多维追溯CACHE
 **/
public class OlapTraceLogCache implements AutoCloseable {

    private static final Log logger = LogFactory.getLog(OlapTraceLogCache.class);

    private final static ThreadLocal<OlapTraceLogCache> logThreadLocals = ThreadLocals.create(OlapTraceLogCache::new);

    /**
     * ConcurrentHashMap rejects null keys and values, so put with a null value throws
     * NullPointerException.
     */
    private final Map<Object, Object> map = new ConcurrentHashMap<>();

    /**
     * Captured once at construction, so the keys read on close and the save itself use the context
     * from the thread's first current() call.
     */
    private final RequestContext ctx = RequestContext.get();

    public static OlapTraceLogCache current() {
        return logThreadLocals.get();
    }

    public static Object get(Object key) {
        return current().map.get(key);
    }

    public static void put(Object key, Object value) {
        current().map.put(key, value);
    }

    public static boolean exists(Object key){
        return current().map.containsKey(key);
    }

    @Override
    public void close() throws Exception {
        saveBeforeDestoryCache();
    }

    /**
     * 获得不为null的数据,如果值为null,从CacheLoader获得
     */
    public static <T> T get(Object key, CacheLoader<T> loader) {
        return get(key, loader, true);
    }

    /**
     * 获得不为null的数据,如果值为null,从CacheLoader获得
     */
    public static <T> T get(Object key, CacheLoader<T> loader, boolean putToCache) {
        T value = (T) current().map.get(key);
        // A null result is not cached, so the loader runs again on every lookup until it yields a
        // value; with putToCache false, loaded values are returned without being stored.
        if (value == null) {
            value = loader.load();
            if (value != null && putToCache)
                put(key, value);
        }
        return value;
    }


    public static void remove(Object key) {
        current().map.remove(key);
    }

    private void saveBeforeDestoryCache() {
        TraceOpLog log = new TraceOpLog();
        log.setUsername(ctx.getUserName());
        log.setTraceid(ctx.getTraceId());
        log.setUserid(ctx.getCurrUserId());

        // A cached op entry, built from AppLogInfo records, takes precedence over the framework's
        // OperationContext for name, description and date.
        boolean hasOp = map.containsKey(OlapTraceServiceHelper.getOpCacheKey(ctx));
        if (hasOp) {
            TraceOpLog info = (TraceOpLog) map.get(OlapTraceServiceHelper.getOpCacheKey(ctx));
            log.setOpname(info.getOpname());
            log.setOpdesc(info.getOpdesc());
            log.setOpdate(info.getOpdate());
        } else {
            OperationContext op = OperationContext.get();
            if (op != null) {
                log.setOpname(op.getOpMethod());
                log.setOpdesc(op.getFormId() + " " + op.getFormName() + " " + op.getOpKey());
            }
        }

        // Nothing is saved unless a trace entry under the olap key exists; op data alone is
        // discarded.
        if (map.containsKey(OlapTraceServiceHelper.getOlapCacheKey(ctx))) {
            OlapTraceLog traceLog = (OlapTraceLog) map.get(OlapTraceServiceHelper.getOlapCacheKey(ctx));
            if (!hasOp) {
                // The call stack is used as detail only when no cached op entry was found.
                log.setDetail(traceLog.getThreadTrace());
            }
            // The date is set to now only when no description was gathered.
            if(StringUtils.isEmpty(log.getOpdesc())) {
                log.setOpdate(TimeServiceHelper.now());
            }
            log.setUniqueid(traceLog.getUniqueId());
            log.setExtinfo(traceLog.getExtInfo());

            // 新的追溯日志获取（操作类型、操作对象等）
            OlapTraceLog traceOpInfo = (OlapTraceLog) map.get(OlapTraceServiceHelper.getOlapOpInfoCacheKey(ctx));
            if(null != traceOpInfo && null != traceOpInfo.getOlapOpInfo().getOpType()){
                log.setOptype(traceOpInfo.getOlapOpInfo().getOpType().getCode());
            }
            if(null != traceOpInfo && null != traceOpInfo.getOlapOpInfo().getOpTarget()){
                log.setOptarget(traceOpInfo.getOlapOpInfo().getOpTarget().getCode());
            }
            if(null != traceOpInfo ){
                log.setOptargetnum(traceOpInfo.getOlapOpInfo().getOpTargetNum());
            }

            // Runs under the captured context; a failed save is logged rather than thrown, so
            // close does not fail because of it.
            RequestContextUtil.runWithCtx(ctx, c -> {
                try {
                    TraceOpLogService.getInstance().saveTraceOpLog(log);
                } catch (Exception e) {
                    logger.error("OlapTraceLog save error", e);
                }
            });
        }
    }
}
