/*
 * Builds Elasticsearch index names for audit logs, one index per model, log type and UTC calendar
 * month, all prefixed with the application number. The write-side builders always target the
 * current month. The search side lists every month index in a query's date range and joins the
 * names with commas. Past five months it switches to a single wildcard pattern.
 */
package kd.epm.epbs.business.log.audit;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import kd.epm.epbs.common.elasticsearch.ESUtils;
import kd.epm.epbs.common.enums.AppTypeEnum;

import org.apache.commons.lang3.time.DateUtils;
import org.jetbrains.annotations.NotNull;

public class OlapAuditESIndexStrategy {

    private static final String DATE_YEAR_MONTH_FORMATTER = "yyyy-MM";

    /**
     * Placeholders are model number, type and month; the result looks like audit-abc-data.yyyy-MM.
     */
    public static final String AuditIndexNameFmt = "audit-%s-%s.%s";

    /**
     * Its constant names are the type segment written into index names through name().
     */
    public enum AuditIndexType {
        summary,
        data;
    }


    /**
     * Joins the app number in front of the format with a hyphen: app number "x" gives
     * "x-audit-%s-%s.%s".
     */
    public static final String getAuditIndexNameFmt(AppTypeEnum appTypeEnum) {
        return Joiner.on("-").join(appTypeEnum.getAppNum(), AuditIndexNameFmt);
    }

    /**
     * Uses the current time, so summary entries always go into this month's index.
     */
    public static String buildSummaryIndexName(String modelNumber, AppTypeEnum appTypeEnum) {
        return buildAuditIndexName(modelNumber, AuditIndexType.summary.name(), new Date(), getAuditIndexNameFmt(appTypeEnum));
    }

    public static String buildDataIndexName(String modelNumber, AppTypeEnum appTypeEnum) {
        return buildAuditIndexName(modelNumber, AuditIndexType.data.name(), new Date(), getAuditIndexNameFmt(appTypeEnum));
    }

    /**
     * @param modelNumber 体系
     * @param type summary/data
     */
    private static String buildAuditIndexName(String modelNumber, String type, Date dataDate, String indexNameFmt) {
        // A null type throws IllegalArgumentException before any formatting.
        Preconditions.checkArgument(type != null, "param AuditLogIndexType can not be null");
        if (Objects.isNull(dataDate)) {
            dataDate = new Date();
        }
        String dateString = formatDate(dataDate);
        return buildAuditIndexName(modelNumber, type, dateString, indexNameFmt);
    }

    // default formatter: yyyy-MM
    private static String formatDate(Date dataDate) {
        // Formats in UTC, so the month segment is the UTC month, not the server's local one.
        return ESUtils.formatUTCDateFormat(dataDate, DATE_YEAR_MONTH_FORMATTER);
    }

    private static String buildAuditIndexName(String modelNumber, String type, String date,String indexNameFmt) {
        //model number to lower case
        return String.format(indexNameFmt, modelNumber.toLowerCase(Locale.ENGLISH), type, date);
    }

    public static String decideSearchIndexName(String modelNumber, String type, Date startDate, Date endDate, String indexNameFmt) {
        // Both dates must be non-null and startDate must not be after endDate, or listIndexNames
        // fails.
        List<String> availableMonthIndexes = listIndexNames(modelNumber, type, startDate, endDate, indexNameFmt);
        //here we set 5 month as the max search threshold
        if (availableMonthIndexes.size() > 5) {
            Date now = new Date();
            String thisMonthIndex = buildAuditIndexName(modelNumber, type, now, indexNameFmt);
            //which indicate search all month indexes
            return thisMonthIndex.replace(formatDate(now), "*");
        }
        // Five or fewer names are joined with commas, e.g.
        // "x-audit-abc-data.<m1>,x-audit-abc-data.<m2>".
        return String.join(",", availableMonthIndexes);
    }

    /**
     * @param modelNumber 体系
     * @param type summary/data
     * @return index name list, which contain all indexes if user query by time range
     */
    private static List<String> listIndexNames(String modelNumber, String type, @NotNull Date startDate, @NotNull Date endDate, String indexNameFmt) {
        Preconditions.checkArgument(type != null, "param AuditLogIndexType can not be null");
        // @NotNull is only an annotation; a null date fails with NullPointerException at getTime.
        Preconditions.checkArgument(startDate.getTime() <= endDate.getTime(), "param startDate can not exceed endDate");
        List<String> indexes = new ArrayList<>(10);
        //inclusive startDate
        String startDateIndex = buildAuditIndexName(modelNumber, type, startDate, indexNameFmt);
        indexes.add(startDateIndex);
        // Steps one month at a time while the cursor is still before endDate. A start date and an
        // end date three months apart by day give four indexes. DateUtils.addMonths returns a new
        // Date and clamps the day to the month's length.
        while (startDate.getTime() < endDate.getTime()) {
            startDate = DateUtils.addMonths(startDate, 1);
            String oneMonthIndex = buildAuditIndexName(modelNumber, type, startDate, indexNameFmt);
            // The contains check keeps each month name once, for example when a step stays in the
            // same UTC month.
            if (!indexes.contains(oneMonthIndex)) {
                indexes.add(oneMonthIndex);
            }
        }
        //inclusive endDate
        String endDateIndex = buildAuditIndexName(modelNumber, type, endDate, indexNameFmt);
        // Adds the end month when the loop never produced its name, such as when both dates fall
        // in the same month.
        if (!indexes.contains(endDateIndex)) {
            indexes.add(endDateIndex);
        }
        return indexes;
    }
}
