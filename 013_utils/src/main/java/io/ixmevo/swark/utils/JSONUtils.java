/*
 * Converts between JSON text and objects through one shared ObjectMapper, and splits a
 * comma-separated result-set column into a list. Null or empty input short-circuits to null or an
 * empty list instead of reaching the mapper.
 */
package io.ixmevo.swark.utils;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class JSONUtils {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private JSONUtils() {
        // Prevent instantiation
    }

    /**
     * Returns null for null or empty text; mapping failures go to ExceptionUtils.sneakyThrow, and
     * the null after it is reached only if that call returns.
     */
    public static <T> T unmarshall(final String body, final Class<T> klazz) {
        if (isEmpty(body)) {
            return null;
        }
        try {
            return OBJECT_MAPPER.readValue(body, klazz);
        } catch (Exception e) {
            ExceptionUtils.sneakyThrow(e);
            return null;
        }
    }

    public static <T> String marshall(final T t) {
        if (null == t) {
            return null;
        }

        try {
            return OBJECT_MAPPER.writeValueAsString(t);
        } catch (Exception e) {
            ExceptionUtils.sneakyThrow(e);
            return null;
        }
    }

    /**
     * "a,b" gives ["a","b"] as a fixed-size list; pieces are not trimmed, so "a, b" yields " b". A
     * null or empty column gives an empty list.
     */
    public static List<String> getList(final ResultSet resultSet, final String propName) throws SQLException {
        final String string = resultSet.getString(propName);
        if (!isEmpty(string)) {
            return Arrays.asList(string.split(","));
        }
        return Collections.emptyList();
    }

    private static boolean isEmpty(final CharSequence cs) {
        return cs == null || cs.length() == 0;
    }

}
