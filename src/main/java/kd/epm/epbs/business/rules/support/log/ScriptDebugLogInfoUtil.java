/*
 * Gathers script output in ThreadCache. debug and log append level-tagged entries to a list keyed
 * by business model id, first turning Rhino NativeObjects, hash maps and arrays into readable
 * text. A second set of methods appends raw text to a StringBuilder under any key, returns it as
 * one string, and removeCollectLogs drops it.
 */
package kd.epm.epbs.business.rules.support.log;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.cache.ThreadCache;

import org.mozilla.javascript.NativeObject;

public class ScriptDebugLogInfoUtil {

    private static BizRuleDebugLogInfo newLogInfo(BizRuleDebugLogInfoEnum log, String info) {
        return new BizRuleDebugLogInfo(log, info);
    }

    public static void debug(String bizModelId, Object info) {
        addInfo(bizModelId, BizRuleDebugLogInfoEnum.DEBUG, info);
    }

    public static void log(String bizModelId, Object info) {
        addInfo(bizModelId, BizRuleDebugLogInfoEnum.LOG, info);
    }

    private static void addInfo(String bizModelId, BizRuleDebugLogInfoEnum level, Object info) {
        List<BizRuleDebugLogInfo> infolist = ScriptDebugLogInfoUtil.getLogInfoByBizModelId(bizModelId);

        // A null info is stored as the text null.
        infolist.add(newLogInfo(level, info == null ? "null" : transObject(info)));
    }

    /**
     * Keys and values are converted recursively, so a nested map is stored as JSON text inside the
     * outer JSON, not as a nested object.
     */
    private static String transObject(Object info) {
        if (info instanceof NativeObject) {
            NativeObject nativeObject = (NativeObject) info;
            JSONObject jsonObject = new JSONObject();
            for (Map.Entry<Object, Object> entry : nativeObject.entrySet()) {
                jsonObject.put(transObject(entry.getKey()), transObject(entry.getValue()));
            }
            return jsonObject.toJSONString();
        } else if (info instanceof HashMap) {
            JSONObject jsonObject = new JSONObject();
            HashMap<Object, Object> map = (HashMap) info;
            for (Map.Entry<Object, Object> entry : map.entrySet()) {
                jsonObject.put(transObject(entry.getKey()), transObject(entry.getValue()));
            }
            return jsonObject.toJSONString();
        } else if (info instanceof Object[]) {
            StringBuilder stringBuilder = new StringBuilder("[");
            StringJoiner sj = new StringJoiner(", ");
            for (Object o : (Object[])info) {
                sj.add(transObject(o));
            }
            stringBuilder.append(sj).append("]");
            return stringBuilder.toString();
        } else {
            return info == null ? "null" : info.toString();
        }
    }

    public static List<BizRuleDebugLogInfo> getLogInfoByBizModelId(String bizModelId) {
        // ThreadCache supplies a new ArrayList for a missing key; addInfo appends to the returned
        // list in place, so entries accumulate only if the cached instance is handed back.
        return (List<BizRuleDebugLogInfo>)ThreadCache.get(bizModelId, ArrayList::new);
    }

    public static void collectLog2Cache(String key, String log) {
        getLogHolder(key).append(log);
    }

    public static String getCollectLogs(String key) {
        return getLogHolder(key).toString();
    }

    private static StringBuilder getLogHolder(String key) {
        return (StringBuilder) ThreadCache.get(key, StringBuilder::new);
    }

    public static void removeCollectLogs(String key) {
        ThreadCache.remove(key);
    }

}
