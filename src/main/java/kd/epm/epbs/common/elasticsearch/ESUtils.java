package kd.epm.epbs.common.elasticsearch;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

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
        // ClassLoader resource names take no leading "/", so "/mapping/x.json" and
        // "mapping/x.json" find the same file.
        String name = path.startsWith("/") ? path.substring(1) : path;
        try (InputStream in = ESUtils.class.getClassLoader().getResourceAsStream(name)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Creates the index with the mapping (JSON) when it does not exist yet. */
    public static void checkAndCreateIndex(String index, String mapping) {
        ElasticSearchService es = ElasticSearchService.getInstance();
        // Only creates; an existing index keeps its mapping even when the given one differs.
        if (!es.existsIndex(index)) {
            es.createIndex(index, mapping);
        }
    }

    /** The date as UTC text in the documents' format, e.g. "2024-01-31T16:00:00.000Z". */
    public static String formatUTCDateFormat(Date date) {
        // A new instance per call, as DateFormat objects hold state and must not be shared between
        // threads.
        return new LocalDateFormat().format(date);
    }

    /** The date as UTC text in the pattern, e.g. "yyyy-MM" gives "2024-01". */
    public static String formatUTCDateFormat(Date date, String pattern) {
        // A new SimpleDateFormat per call, as it holds state and must not be shared between
        // threads.
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        // Without this the JVM's zone applies. In UTC, 2024-02-01 00:00 at +08:00 formats as
        // "2024-01" with "yyyy-MM".
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /** A document date: a Date as it is, text in the documents' format, or epoch milliseconds; null stays null. */
    public static Date parseUTCDate(Object value) {
        // Casting null gives null, so both cases return the value as is.
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        // Taken as epoch milliseconds, e.g. 0 gives 1970-01-01T00:00:00Z; a fractional part is
        // dropped.
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        try {
            return new LocalDateFormat().parse(value.toString());
        } catch (ParseException e) {
            // Unparseable text becomes an unchecked exception that names the value.
            throw new IllegalArgumentException("not a document date: " + value, e);
        }
    }
}
