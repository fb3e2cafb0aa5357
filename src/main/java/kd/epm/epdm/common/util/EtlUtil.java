package kd.epm.epdm.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Small helpers of the ETL tasks.
 */
public final class EtlUtil {
    private EtlUtil() {
    }

    /** A duration in milliseconds as hours:minutes:seconds, e.g. 3723000 gives "01:02:03". */
    public static String formatDuring(long millis) {
        // The sub-second remainder is dropped, so 1999 gives "00:00:01". Hours do not wrap, so
        // 90000000 gives "25:00:00".
        long seconds = millis / 1000;
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    public static JSONObject toJSONObject(String json) {
        return JSON.parseObject(json);
    }

    public static JSONArray toJSONArray(String json) {
        return JSON.parseArray(json);
    }
}
