/*
 * Static entry points through which business code records trace information for the current
 * request into OlapTraceLogCache. Three kinds of entries are kept, each under a fixed prefix plus
 * the request's trace id. The first is the trace entry with id, extension text and condensed
 * stack; the second is the operation entry built from AppLogInfo records; the third is the
 * operation type and target info. The key builders are package-visible so OlapTraceLogCache can
 * read the same entries back on close.
 */
package kd.epm.epbs.business.log.trace;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.log.api.AppLogInfo;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.log.IOlapOpTarget;
import kd.epm.epbs.business.log.IOlapOpType;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.epm.epbs.common.apitest.ApiTest;
import kd.epm.epbs.common.apitest.ApiTestMethod;
import kd.epm.epbs.common.apitest.ApiTestParam;
import kd.epm.epbs.common.apitest.enums.ApiTestFeatureEnum;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.OperationLogUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * common cellset log service
 *
 */
@ApiTest(value = "多维追溯日志接口", feature = ApiTestFeatureEnum.LOG)
public class OlapTraceServiceHelper {

    /**
     * Key prefixes: with trace id abc, the trace entry is stored under "tocabc", the op entry
     * under "topcabc" and the op info under "tooicabc".
     */
    public static final String TraceOlapCache = "toc";
    public static final String TraceOpCache = "topc";
    public static final String TraceId = "traceId";

    public static final String ComCommand = "00000000";
    public static final String RuleId = "ruleid";
    public static final String Uniqueid = "uniqueid";
    public static final String TraceOlapOpInfoCache = "tooic";

    @ApiTestMethod(value = "缓存操作类型等信息（操作、操作对象、操作对象记录编码）", test = false)
    public static void setTraceOpInfo(@ApiTestParam("操作") IOlapOpType opType,
                                      @ApiTestParam("操作对象") IOlapOpTarget opTarget,
                                      @ApiTestParam("操作对象记录编码") String opTargetNum) {
        String key = getOlapOpInfoCacheKey(RequestContext.get());
        // Merges into an existing entry, where non-null arguments overwrite and null or empty ones
        // keep earlier values. So a call with (type, target) followed by one with "R01" keeps type
        // and target and adds the number.
        if (!OlapTraceLogCache.exists(key)) {
            OlapTraceLogCache.put(key, new OlapTraceLog(opType,opTarget,opTargetNum));
        } else {
            OlapTraceLog traceLog = (OlapTraceLog) OlapTraceLogCache.get(key);
            if(null != traceLog.getOlapOpInfo()){
                if(null != opType){
                    traceLog.getOlapOpInfo().setOpType(opType);
                }
                if(null != opTarget){
                    traceLog.getOlapOpInfo().setOpTarget(opTarget);
                }
                if(StringUtils.isNotEmpty(opTargetNum)){
                    traceLog.getOlapOpInfo().setOpTargetNum(opTargetNum);
                }
            }else{
                traceLog.setOlapOpInfo(new OlapOpInfo(opType,opTarget,opTargetNum));
            }
        }
    }

    @ApiTestMethod(value = "缓存操作类型等信息（操作、操作对象）", test = false)
    public static void setTraceOpInfo(@ApiTestParam("操作") IOlapOpType opType,
                                      @ApiTestParam("操作对象") IOlapOpTarget opTarget) {
        setTraceOpInfo( opType,  opTarget, null) ;
    }

    @ApiTestMethod(value = "缓存操作类型等信息（操作对象记录编码）", test = false)
    public static void setTraceOpInfo(@ApiTestParam("操作对象记录编码") String opTargetNum) {
        setTraceOpInfo( null,  null, opTargetNum);
    }


    @ApiTestMethod(value = "缓存追溯日志唯一标识", test = false)
    public static void setTraceLog(@ApiTestParam("日志唯一标识") Long uniqueId, @ApiTestParam("日志业务扩展信息") String extInfo) {
        // The stack is captured here so the entry records where this setter was called from.
        OlapTraceLog traceLog = new OlapTraceLog();
        traceLog.setUniqueId(uniqueId);
        traceLog.setExtInfo(extInfo);
        traceLog.setThreadTrace(getThreadTrace());
        // Only the first call per trace id is stored; later calls with another id or extension are
        // ignored.
        cacheOlapTraceLog(traceLog);
    }

    @ApiTestMethod(value = "缓存界面操作日志集合", test = false)
    public static void setTraceLog(@ApiTestParam("操作日志集合") List<AppLogInfo> applogInfos) {
        if (CollectionUtils.isEmpty(applogInfos))
            return;
        applogInfos.forEach(e -> setTraceLog(e));
    }

    @ApiTestMethod(value = "缓存界面操作日志", test = false)
    public static void setTraceLog(@ApiTestParam("操作日志") AppLogInfo applogInfo) {
        if (null == applogInfo) return;

        String key = getOpCacheKey(RequestContext.get());

        TraceOpLog log = new TraceOpLog();
        if (OlapTraceLogCache.exists(key)) {
            TraceOpLog info = (TraceOpLog) OlapTraceLogCache.get(key);
            // Later logs in the same request append their operation name, so "save" then "submit"
            // give a description ending in ";submit"; the setter cuts it at 300 characters.
            info.setOpdesc(info.getOpdesc() + ";" + applogInfo.getOpName());
            log = info;
        } else {
            String opDescription = OperationLogUtil.getOpDescription(applogInfo);
            log.setOpname(applogInfo.getOpName());
            log.setOpdesc(opDescription);
            log.setOpdate(applogInfo.getOpTime());
        }
        OlapTraceLogCache.put(key, log);
    }

    private static void cacheOlapTraceLog(OlapTraceLog traceLog) {
        String key = getOlapCacheKey(RequestContext.get());
        if (!OlapTraceLogCache.exists(key)) {
            if (null == traceLog) {
                traceLog = new OlapTraceLog();
            }
            if (IDUtils.isNull(traceLog.getUniqueId())) {
                // When IDUtils reports no id, one is derived from the request's hexadecimal trace
                // id.
                traceLog.setUniqueId(TraceIdUtil.hexToId(RequestContext.get().getTraceId()));
            }
            OlapTraceLogCache.put(key, traceLog);
        }
    }

    static String getOlapCacheKey(RequestContext ctx) {
        return TraceOlapCache + ctx.getTraceId();
    }

    static String getOpCacheKey(RequestContext ctx) {
        return TraceOpCache + ctx.getTraceId();
    }

    static String getOlapOpInfoCacheKey(RequestContext ctx) {
        return  TraceOlapOpInfoCache + ctx.getTraceId();
    }

    private static String getThreadTrace() {
        StringBuilder traceInfo = new StringBuilder(500);
        StackTraceElement[] lvStacks = Thread.currentThread().getStackTrace();
        String appPackagePath = "";
        int size = lvStacks.length;
        // Starting at index 2 skips the topmost frames, which belong to the stack walk itself;
        // frames of this class are skipped as well.
        for (int i = 2; i < size; i++) {
            String msg = lvStacks[i].toString();
            if (msg.contains(OlapTraceServiceHelper.class.getSimpleName())) continue;
            if (StringUtils.isEmpty(appPackagePath)) {
                // The text up to and including the first dot at or after index 3 becomes the
                // package root that later frames must contain. For example, "kd.epm." comes from
                // "kd.epm.x.Foo.bar(Foo.java:10)".
                appPackagePath = msg.substring(0, msg.indexOf(".", 3) + 1);
            }
            if (!msg.contains(appPackagePath)) continue;

            String[] ss = msg.split("\\.");
            // Keeps the last two dot-separated parts, so the frame above becomes
            // "bar(Foo.java:10)".
            msg = ss[ss.length - 2] + "." + ss[ss.length - 1];
            traceInfo.append(i == 0 ? msg : "  " + msg);
            if (i < size - 1) traceInfo.append("\n");

            // Stops once the text passes 500 characters, the same limit TraceOpLog applies to
            // detail.
            if (traceInfo.length() > 500) break;
        }
        return traceInfo.toString();
    }

    @ApiTestMethod("追溯日志是否开启（参数：P004）")
    public static boolean isTrace() {
        // Reads parameter P004 through ParamSettingServiceHelper, with 0L as the first argument.
        return ParamSettingServiceHelper.getBoolean(0L, "P004");
    }

    public static OlapOpInfo getOlapOpInfo(){
        OlapTraceLog traceOpInfo = (OlapTraceLog) OlapTraceLogCache.get(getOlapOpInfoCacheKey(RequestContext.get()));
        // Returns null when no op info was cached for this request.
        return null != traceOpInfo ? traceOpInfo.getOlapOpInfo() : null;
    }

}
