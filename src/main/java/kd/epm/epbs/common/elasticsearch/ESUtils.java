package kd.epm.epbs.common.elasticsearch;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * Elasticsearch helpers.
 */
public final class ESUtils {
    private ESUtils() {
    }

    /**
     * The content of a classpath resource as UTF-8 text (e.g. an index mapping); null when the
     * path is empty or no such resource exists.
     */
    public static String getResourceFileAsString(String path) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        String name = path.startsWith("/") ? path.substring(1) : path;
        try (InputStream in = ESUtils.class.getClassLoader().getResourceAsStream(name)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
