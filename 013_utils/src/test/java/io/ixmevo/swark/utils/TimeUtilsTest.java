/*
 * Tests TimeUtils. The first test hands the one DateFormat from getDateFormat to eight pool
 * threads, each formatting and parsing 500 dates, and fails if any round trip gives a different
 * Date or throws, since get() rethrows the task's exception. The second checks that simplifyDate
 * drops the time of day, giving local midnight, and that a Paris time converts to the expected
 * epoch milliseconds and Date.
 */
package io.ixmevo.swark.utils;

import java.text.DateFormat;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Assert;
import org.junit.Test;

public class TimeUtilsTest {

    @Test
    public void sharedDateFormatFormatsAndParsesAcrossThreads() throws Exception {
        DateFormat format = TimeUtils.getDateFormat("yyyy-MM-dd HH:mm:ss Z");
        ExecutorService executor = Executors.newFixedThreadPool(8);
        List<Future<Boolean>> results = new ArrayList<>();
        for (int t = 0; t < 8; t++) {
            // Each thread starts 400 days (34,560,000,000 ms) after the previous one, and its 500
            // steps of 3,601,000 ms span under 21 days, so the ranges never overlap.
            long base = t * 86_400_000L * 400;
            results.add(executor.submit(() -> {
                for (int i = 0; i < 500; i++) {
                    Date date = new Date(base + i * 3_601_000L);
                    if (!format.parse(format.format(date)).equals(date)) {
                        return false;
                    }
                }
                return true;
            }));
        }
        for (Future<Boolean> result : results) {
            Assert.assertTrue(result.get());
        }
        executor.shutdown();
    }

    @Test
    public void simplifyDateAndZonedConversions() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2021, Calendar.MARCH, 1, 15, 42, 10);
        calendar.set(Calendar.MILLISECOND, 500);
        Date midnight = TimeUtils.simplifyDate(calendar.getTime());
        calendar.clear();
        calendar.set(2021, Calendar.MARCH, 1);
        Assert.assertEquals(calendar.getTime(), midnight);

        ZonedDateTime paris = ZonedDateTime.of(2021, 3, 1, 12, 0, 0, 0, ZoneId.of("Europe/Paris"));
        // Paris is UTC+1 on that day, so noon there is 11:00 UTC.
        Assert.assertEquals(1614596400000L, TimeUtils.getMillisecondFromZonedDateTime(paris));
        Assert.assertEquals(new Date(1614596400000L), TimeUtils.getDateFromZonedDateTime(paris));
    }
}
