package kd.epm.epbs.common.configuration.factory;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.epm.epbs.common.bean.PermItemBean;

/**
 * Reads an app's permission items from its classpath file (JSON): {form id: {button key: {"tarFormId",
 * "permItemId"}}}.
 */
public final class PermItemFactory {
    private PermItemFactory() {
    }

    /** The items of the file, by form and button key; none when the path is empty or names no file. */
    public static Map<String, Map<String, PermItemBean>> genPermItems(String path) {
        // Each call returns a new mutable map, whether or not a file was read.
        if (path == null || path.isEmpty()) {
            return new HashMap<>();
        }
        // A ClassLoader resource name has no leading "/"; "/x.json" finds nothing here.
        try (InputStream in = PermItemFactory.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                return new HashMap<>();
            }
            // Read as UTF-8. Malformed JSON throws fastjson's JSONException, not
            // UncheckedIOException.
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8),
                    new TypeReference<Map<String, Map<String, PermItemBean>>>() {
                    });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
