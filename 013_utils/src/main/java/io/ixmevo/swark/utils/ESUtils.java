/*
 * Builds search index names of the form optional profile, a hyphen, base name, a wildcard and a
 * yyyy-MM-dd day. getIndexes walks a time range one day at a time and collects each day's name,
 * falling back to a single catch-all pattern when no start is given or the range exceeds the day
 * limit. Date formatting goes through a shared per-thread formatter, so concurrent callers do not
 * corrupt it.
 */
package io.ixmevo.swark.utils;

import java.text.DateFormat;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public final class ESUtils {

    public static final String INDEX_DATE_FORMAT_PATTERN = "yyyy-MM-dd";
    public static final DateFormat INDEX_DATE_FORMAT = TimeUtils.getDateFormat(INDEX_DATE_FORMAT_PATTERN);
    public static final int MAX_INDEX_DATE_INTERVAL = 30;
    public static final String WILDCARD_CHAR = "*";
    private ESUtils() {
        // Prevent instantiation
    }

    /**
     * A null or empty profile leaves the name untouched; otherwise "prod" and "logs" give
     * "prod-logs".
     */
    private static String normalizeIndexName(final String esProfile, final String indexName) {
        if (esProfile == null || esProfile.isEmpty()) {
            return indexName;
        }
        return esProfile + "-" + indexName;
    }

    private static String getIndex(final String esProfile, final String indexBase, final Date time) {
        // The wildcard sits between base and day, so base "logs" with profile "prod" yields
        // "prod-logs*" followed by the formatted day.
        return normalizeIndexName(esProfile, indexBase + WILDCARD_CHAR + INDEX_DATE_FORMAT.format(time));
    }

    /**
     * Wraps the value on both sides, so "abc" becomes "*abc*".
     */
    public static String getSearchValueWithWildcard(final String value) {
        final StringBuilder stringBuilder = new StringBuilder(WILDCARD_CHAR);
        return stringBuilder.append(value).append(WILDCARD_CHAR).toString();
    }

    /**
     * Returns one daily index pattern per day in the given range, or a single
     * wildcard pattern if there is no start time or the range is too long.
     */
    public static String[] getIndexes(final String profile, final String indexBase, final Date startTime,
            final Date endTime) {
        if (startTime == null) {
            return new String[] { normalizeIndexName(profile, indexBase) + WILDCARD_CHAR };
        }

        final Set<String> indices = new HashSet<String>();

        final Calendar cl = Calendar.getInstance();
        // A missing end time means the range runs up to the current moment.
        final Date endDate = (endTime != null) ? endTime : new Date();

        // Counts whole 24-hour periods between the two instants, truncated, and is negative when
        // the end precedes the start.
        final int daysBetween = Math.toIntExact(ChronoUnit.DAYS.between(startTime.toInstant(), endDate.toInstant()));

        // Exactly 30 days is still enumerated; 31 collapses to the catch-all pattern.
        if (daysBetween > MAX_INDEX_DATE_INTERVAL) {
            return new String[] { normalizeIndexName(profile, indexBase) + WILDCARD_CHAR };
        }

        cl.setTime(startTime);
        // Each step keeps the start's time of day and adds one calendar day. If the end precedes
        // the start, the loop never runs and only the end's name is returned.
        while (cl.getTime().before(endDate)) {
            final String indexName = getIndex(profile, indexBase, cl.getTime());
            indices.add(indexName);
            cl.add(Calendar.DATE, 1);
        }

        // The loop stops strictly before the end, so the end's own day is added here; the set
        // drops it when it repeats the last step's day.
        final String indexName = getIndex(profile, indexBase, endDate);
        indices.add(indexName);

        // Element order follows the HashSet and is not chronological.
        return indices.toArray(new String[indices.size()]);
    }

}
