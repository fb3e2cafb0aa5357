/*
 * Per-thread key-value store for trace data. The static methods always act on the calling thread's
 * instance, which a thread-local creates on first use. The instance captures the RequestContext
 * active at creation. Closing it assembles a TraceLogMsg from the recorded operation entry or the
 * OperationContext, the cached stack summary and the unique id.
 */
package kd.epm.epbs.business.rules.trace;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.CacheLoader;
import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.util.ThreadLocals;

public class TraceLogCache implements AutoCloseable{
    private static final ThreadLocal<TraceLogCache> logThreadLocals = ThreadLocals.create(TraceLogCache::new);
    /**
     * ConcurrentHashMap rejects null keys and values, so put with a null throws
     * NullPointerException.
     */
    private final Map<Object, Object> map = new ConcurrentHashMap<Object, Object>();
    /**
     * Captured at construction, so the key lookups in close use this context and not whatever
     * context is current at close time.
     */
    private final RequestContext ctx = RequestContext.get();

    public static TraceLogCache current() {
        return logThreadLocals.get();
    }

    public static Object get(Object key) {
        return current().map.get(key);
    }

    public static void put(Object key, Object value) {
        current().map.put(key, value);
    }
    public static boolean exists(Object key) { return current().map.containsKey(key); }

    @Override
    public void close() throws Exception {
        saveBeforeDestoryCache();
    }

    public static <T> T get(Object key, CacheLoader<T> loader) {
        return get(key, loader, true);
    }
    public static <T> T get(Object key, CacheLoader<T> loader, boolean putToCache) {
        T value = (T) current().map.get(key);
        // The loader runs only when the key is absent; a null result is returned but never stored,
        // so the loader runs again on the next call.
        if (value == null) {
            value = loader.load();
            if (value != null && putToCache) {
                put(key, value);
            }
        }
        return value;
    }

    public static void remove(Object key){
        current().map.remove(key);
    }
    
    private void saveBeforeDestoryCache(){
        TraceLogMsg log = new TraceLogMsg();
        log.setUsername(ctx.getUserName());
        log.setTraceid(ctx.getTraceId());
        boolean hasOp = map.containsKey(OlapComTraceUtil.getOpCacheKey(ctx));
        if(hasOp) {
            TraceLogMsg info = (TraceLogMsg) map.get(OlapComTraceUtil.getOpCacheKey(ctx));
            log.setOpname(info.getOpname());
            log.setOpdesc(info.getOpdesc());
            log.setOpdate(info.getOpdate());
        } else {
            OperationContext op = OperationContext.get();
            if(op != null) {
                log.setOpname(op.getOpMethod());
                log.setOpdesc(op.getFormId() +" "+op.getFormName()+" "+op.getOpKey());
            }
        }
        if(map.containsKey(OlapComTraceUtil.getOlapCacheKey(ctx))) {
            // The stack detail is attached only when no operation entry was recorded.
            if(!hasOp)
                log.setDetail((String) map.get(OlapComTraceUtil.getOlapCacheKey(ctx)));
            if (StringUtils.isEmpty(log.getOpdesc()))
                log.setOpdate(TimeServiceHelper.now());
            // The "uniqueid" value is the digit string cached by OlapComTraceUtil.getUniqueid.
            log.setUniqueid(Long.parseLong((String) map.get("uniqueid")));
        }
    }
}
