/*
 * Checks that ESUtils.getIndexes builds one env-type*day pattern per day in a short range, falls
 * back to a single env-type* pattern for a long range, and leaves out the env part when it is
 * empty. It also checks the wildcard wrapping in getSearchValueWithWildcard.
 */
package io.ixmevo.swark.utils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.junit.Assert;
import org.junit.Test;

public class ESUtilsTest {

    /**
     * The month is 1-based and converted to Calendar's 0-based month; clear zeroes minutes'
     * smaller fields and uses the local time zone.
     */
    private static Date at(int month, int day, int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2021, month - 1, day, hour, 0);
        return calendar.getTime();
    }

    @Test
    public void dailyIndexPatternsOverRange() {
        String[] indexes = ESUtils.getIndexes("dev", "span", at(3, 1, 10), at(3, 3, 9));
        // Sorted so the comparison does not depend on the order the patterns are returned in.
        Arrays.sort(indexes);
        Assert.assertArrayEquals(new String[] {"dev-span*2021-03-01", "dev-span*2021-03-02", "dev-span*2021-03-03"},
                indexes);
        // A range of about two months collapses into one pattern without days.
        Assert.assertArrayEquals(new String[] {"dev-span*"}, ESUtils.getIndexes("dev", "span", at(1, 1, 0), at(3, 3, 0)));
        // With start after end, only the end argument's day is produced; an empty env leaves no
        // leading dash.
        Assert.assertArrayEquals(new String[] {"span*2021-03-01"}, ESUtils.getIndexes("", "span", at(3, 3, 0), at(3, 1, 0)));
        Assert.assertEquals("*abc*", ESUtils.getSearchValueWithWildcard("abc"));
    }
}
