package kd.epm.epbs.common.elasticsearch;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * The date format of the documents the module writes to Elasticsearch: UTC with milliseconds,
 * e.g. "2024-01-31T16:00:00.000Z", so dates compare as text in range queries.
 */
public class LocalDateFormat extends SimpleDateFormat {
    private static final long serialVersionUID = 1L;

    public static final String PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    public LocalDateFormat() {
        super(PATTERN);
        // The pattern writes 'Z' as literal text, so the zone must be UTC or a local time would be
        // labelled UTC.
        setTimeZone(TimeZone.getTimeZone("UTC"));
    }
}
