// Stand-in of the integration platform's JSON utility, written for this project: text to maps and lists and back.
package kd.bos.isc.util.misc;

import com.alibaba.fastjson.JSON;

public final class Json {
    private Json() {
    }

    /** A JSON object as a map, an array as a list; null for null text. */
    public static Object toObject(String json) {
        return JSON.parse(json);
    }

    public static String toString(Object value) {
        return JSON.toJSONString(value);
    }
}
