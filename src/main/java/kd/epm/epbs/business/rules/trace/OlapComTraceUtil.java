/*
 * Tags OLAP commands and operation logs with trace data for the current request, but only when a
 * thread cache flag switches tracing on. setTraceId writes an 18-character id into a command's
 * extra properties: the per-thread 10-digit unique id followed by an 8-character rule part. The
 * subXxxFromOlap helpers split such an id back apart. Operation names and a call-stack summary are
 * kept in TraceLogCache under keys built from the request trace id.
 */
package kd.epm.epbs.business.rules.trace;

import java.util.HashMap;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.log.api.AppLogInfo;
import kd.bos.olap.dataSources.CommandInfo;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;
import kd.epm.epbs.common.util.GlobalIdUtil;

public class OlapComTraceUtil {
    /**
     * Key prefixes for the per-request stack summary and operation log entries; each is joined
     * with the request trace id.
     */
    public static final String TraceOlapCache = "toc";
    public static final String TraceOpCache = "topc";
    public static final String TraceId = "traceId";
    /**
     * Eight-character suffix used when no rule id is cached, the same length that subRuleId
     * produces.
     */
    public static final String ComCommand = "00000000";
    public static final String RuleId = "ruleid";
    public static final String Uniqueid = "uniqueid";

    /**
     * 设置traceid
     * @param commandInfo
     */
    public static void setTraceId(CommandInfo commandInfo) {
        setTraceId(commandInfo, true);
    }

    /**
     * 设置traceid
     * @param commandInfo
     * @param setOpInfo
     */
    public static void setTraceId(CommandInfo commandInfo, boolean setOpInfo) {
        // Nothing happens unless isTrace is true; the property map is created only when absent, so
        // existing properties are kept.
        if(!isTrace()) return;
        if (commandInfo.getExtProperties() == null)
            commandInfo.setExtProperties(new HashMap<>());
        // RuleExecuteServiceHelper caches the rule id around each rule's execution, so commands
        // issued inside a rule carry that rule's shortened id.
        if (TraceLogCache.exists(RuleId))
            commandInfo.getExtProperties().put(TraceId, getUniqueid() + subRuleId(TraceLogCache.get(RuleId).toString()));
        else
            commandInfo.getExtProperties().put(TraceId, getUniqueid() + ComCommand);
        // The unique id is passed on as a Long, so it must consist only of digits, which
        // getUniqueid ensures.
        OlapTraceServiceHelper.setTraceLog(Long.valueOf(Long.parseLong(getUniqueid())), null);
    }
    
    public static void setTraceLog(AppLogInfo applogInfo) {
        if(!isTrace()) return;
        String key = getOpCacheKey(RequestContext.get());
        TraceLogMsg log = new TraceLogMsg();
        // The first call in a request records name, description and time. Later calls only append
        // ";" and the new operation name to the description, which setOpdesc cuts to 200
        // characters.
        if (TraceLogCache.exists(key)) {
            TraceLogMsg info = (TraceLogMsg) TraceLogCache.get(key);
            info.setOpdesc(info.getOpdesc()+";"+applogInfo.getOpName()); //多条记录
            log = info;
        } else {
            log.setOpname(applogInfo.getOpName());
            log.setOpdesc(applogInfo.getOpDescription());
            log.setOpdate(applogInfo.getOpTime());
        }
        TraceLogCache.put(key, log);
    }

    private static void cacheOlapTraceLog() {
        String key = getOlapCacheKey(RequestContext.get());
        // Only the first stack summary of a request is kept.
        if (!TraceLogCache.exists(key))
            TraceLogCache.put(key, getThreadTrace());
    }

    /**
     * 拼接 trace 的 key
     * @param ctx
     * @return
     */
    static String getOlapCacheKey(RequestContext ctx) {
        return TraceOlapCache + ctx.getTraceId();
    }

    /**
     * 操作信息key
     * @param ctx
     * @return
     */
    static String getOpCacheKey(RequestContext ctx) {
        return TraceOpCache + ctx.getTraceId();
    }

    /**
     * 返回方法栈，包括（类名的value、method）
     * @return
     */
    public static String getThreadTrace() {
        StringBuilder traceInfo = new StringBuilder(500);
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        int size = stackTrace.length;
        // Index 0 is Thread.getStackTrace and index 1 is this method, so the scan starts at 2.
        // Only frames outside this class and inside the fixed package prefix are kept.
        for (int i = 2; i < size; i++) {
            String msg = stackTrace[i].toString();
            if(!msg.contains("OlapComTraceUtil")&&msg.contains("kd.fi.bcm.")) {
                // Keeps the last two dot-separated parts, e.g. "a.b.Foo.bar(Foo.java:12)" becomes
                // "bar(Foo.java:12)".
                String[] parts = msg.split("\\.");
                msg = parts[parts.length-2] + "." + parts[parts.length-1];
                traceInfo.append(i == 0 ? msg : "  " + msg);
                if (i < size - 1)
                    traceInfo.append("\n");
                // Stops once the text passes 500 characters; TraceLogMsg.setDetail then cuts any
                // overshoot back to 500.
                if (traceInfo.length() > 500)
                    break;
            }
        }
        return traceInfo.toString();
    }

    /**
     * 是否进行trace
     * @return
     */
    public static boolean isTrace() {
        // Defaults to false when nothing has set the flag for this thread.
        return ThreadCache.get("OlapComTraceUtil.isTrace", ()-> false);
    }

    public static String getUniqueid() {
        // Generated once and reused from the per-thread cache: the global long id is cut to its
        // last 10 digits so it fits before the 8-character rule part.
        return TraceLogCache.get(Uniqueid, ()-> {
            String uniqueid = String.valueOf(GlobalIdUtil.genGlobalLongId());
            return uniqueid.substring(uniqueid.length()-10);
        });
    }
    
    public static long subUniqueidFromOlap(String olaptraceid) {
        // Drops the last 8 characters, e.g. "123456789012345678" gives 1234567890.
        return Long.parseLong(olaptraceid.substring(0,olaptraceid.length()-8));
    }

    public static String subRuleId(String id) {
        // Takes the first 2 plus the last 6 characters, e.g. "1234567890" gives "12567890"; the id
        // needs at least 6 characters.
        return id.substring(0,2) + id.substring(id.length()-6);
    }

    public static String subRuleIdFromOlap(String olaptraceid) {
        // Returns the 8-character rule part that setTraceId appended.
        return olaptraceid.substring(olaptraceid.length()-8);
    }
}
