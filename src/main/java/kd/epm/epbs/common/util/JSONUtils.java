package kd.epm.epbs.common.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.DateFormat;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON through Jackson, ignoring unknown properties. Parse and write failures are thrown
 * unchecked.
 */
public final class JSONUtils {
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private JSONUtils() {
    }

    public static <T> T parse(String json, Class<T> clazz) {
        try {
            return MAPPER.readValue(json, clazz);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String toString(Object obj) {
        try {
            return MAPPER.writeValueAsString(obj);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The shared mapper, e.g. to build a JavaType; not to be reconfigured. */
    public static ObjectMapper getMapper() {
        return MAPPER;
    }

    public static <T> T parse(String json, JavaType type) {
        try {
            return MAPPER.readValue(json, type);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The object as JSON, its dates written with the format. */
    public static String toJson(Object obj, DateFormat dateFormat) {
        try {
            return MAPPER.copy().setDateFormat(dateFormat).writeValueAsString(obj);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
