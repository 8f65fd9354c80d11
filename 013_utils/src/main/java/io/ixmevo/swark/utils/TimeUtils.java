/*
 * Provides date helpers: a DateFormat that keeps one SimpleDateFormat per thread, truncation of a
 * Date to local midnight, and conversions from ZonedDateTime to Date or epoch milliseconds. The
 * formatter is an anonymous subclass whose every overridden method looks up the calling thread's
 * instance and forwards to it, so one formatter object can be stored in a static field and shared.
 * Because each thread owns its own delegate, settings such as time zone, leniency or calendar
 * changed through a setter apply only to the thread that called it; other threads keep the
 * defaults created from the pattern. The truncation helper uses the default time zone, so its
 * result depends on where the code runs. The conversion helpers keep the instant and discard the
 * zone information.
 */
package io.ixmevo.swark.utils;

import java.text.AttributedCharacterIterator;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class TimeUtils {

    private TimeUtils() {
        // Prevent instantiation
    }

    /**
     * Returns a thread-safe DateFormat that delegates to a per-thread SimpleDateFormat.
     */
    public static DateFormat getDateFormat(final String pattern) {
        // None of the superclass's own formatting state is used; each call forwards to the
        // delegate.
        return new DateFormat() {
            // Created lazily on a thread's first use, with the JVM's default locale and time zone
            // at that moment.
            private final ThreadLocal<DateFormat> dateFormatThreadLocal = new ThreadLocal<DateFormat>() {
                @Override
                protected DateFormat initialValue() {
                    return new SimpleDateFormat(pattern);
                }
            };

            @Override
            public Date parse(final String source) throws ParseException {
                return dateFormatThreadLocal.get().parse(source);
            }

            @Override
            public Object parseObject(final String source, final ParsePosition pos) {
                return dateFormatThreadLocal.get().parseObject(source, pos);
            }

            @Override
            public void setCalendar(final Calendar newCalendar) {
                // Changes only the calling thread's delegate; formatters already made for other
                // threads are unaffected.
                dateFormatThreadLocal.get().setCalendar(newCalendar);
            }

            @Override
            public Calendar getCalendar() {
                return dateFormatThreadLocal.get().getCalendar();
            }

            @Override
            public void setNumberFormat(final NumberFormat newNumberFormat) {
                dateFormatThreadLocal.get().setNumberFormat(newNumberFormat);
            }

            @Override
            public NumberFormat getNumberFormat() {
                return dateFormatThreadLocal.get().getNumberFormat();
            }

            @Override
            public void setTimeZone(final TimeZone zone) {
                dateFormatThreadLocal.get().setTimeZone(zone);
            }

            @Override
            public TimeZone getTimeZone() {
                return dateFormatThreadLocal.get().getTimeZone();
            }

            @Override
            public void setLenient(final boolean lenient) {
                dateFormatThreadLocal.get().setLenient(lenient);
            }

            @Override
            public boolean isLenient() {
                return dateFormatThreadLocal.get().isLenient();
            }

            @Override
            public AttributedCharacterIterator formatToCharacterIterator(final Object obj) {
                return dateFormatThreadLocal.get().formatToCharacterIterator(obj);
            }

            @Override
            public Object parseObject(final String source) throws ParseException {
                return dateFormatThreadLocal.get().parseObject(source);
            }

            // DateFormat's inherited format(Date) convenience routes through this override, so
            // single-argument formatting also uses the per-thread delegate.
            @Override
            public StringBuffer format(final Date date, final StringBuffer toAppendTo, final FieldPosition fieldPosition) {
                return dateFormatThreadLocal.get().format(date, toAppendTo, fieldPosition);
            }

            @Override
            public Date parse(final String source, final ParsePosition pos) {
                return dateFormatThreadLocal.get().parse(source, pos);
            }
        };
    }

    /**
     * Zeroes every field below the day in the default time zone, so 15:42:10.123 becomes
     * 00:00:00.000 on the same local day.
     */
    public static Date simplifyDate(final Date date) {
        final Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        return cal.getTime();
    }

    public static Date getDateFromZonedDateTime(final ZonedDateTime zonedDateTime) {
        // Keeps the instant only; the zone and offset are dropped.
        return Date.from(zonedDateTime.toInstant());
    }

    public static long getMillisecondFromZonedDateTime(final ZonedDateTime zonedDateTime) {
        // Sub-millisecond precision in the ZonedDateTime is truncated.
        return zonedDateTime.toInstant().toEpochMilli();
    }

}
