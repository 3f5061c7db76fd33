package be.pellatix.red.mobile.android.ipaper.util;

import be.pellatix.red.mobile.android.ipaper.PaperApp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import mobi.zennotix.android.common.utils.Log;

/**
 * Utility class for dealing with Dates
 */
public final class DateUtil {

    /**
     * 86,400,000 ms.
     */
    private static final long ONE_DAY_IN_MS = 24 * 60 * 60 * 1000;
    /**
     * 1,800,000 ms.
     */
    public static final long HALF_HOUR_IN_MS = 30 * 60 * 1000;

    public static final String APP_PUBDATE = "dd/MM/yyyy";
    public static final String HOME_PAPER_PUBDATE = APP_PUBDATE;
    public static final String PAPER_PUBDATE = "yyyy-MM-dd";
    /**
     * E and EEEE give the short and the full day name, in the formatter's locale.
     */
    public static final String KIOSK_PUBDATE = "E dd/MM/yyyy";
    public static final String KIOSK_DETAIL_PUBDATE = "EEEE dd/MM/yyyy";
    public static final String ANALYTICS_EDITION = "yyyyMMdd";

    private DateUtil() {
        // util class
    }

    /**
     * Time fields are cleared to midnight in the default time zone, not in any fixed zone.
     */
    public static Date getTrimmedDate(final Date date) {
        final Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * Format a unix date to APP_DATE
     *
     * @param milliSeconds unix time_stamp
     * @return formatted string in APP_DATE format
     */
    public static String unixDateToDate(final long milliSeconds) {
        return unixDateToDate(milliSeconds, APP_PUBDATE);
    }

    public static String unixDateToDate(final long milliSeconds, final String pattern) {
        final SimpleDateFormat formatter = newSimpleDateFormat(pattern);
        return formatter.format(new Date(milliSeconds));
    }

    /**
     * Parse a date string to a ms unix timestamp.
     *
     * @param pubDate the date String
     * @return unix time stamp
     */
    public static Long homePaperPubDateStringToMs(final String pubDate) {
        return dateStringToMs(pubDate, HOME_PAPER_PUBDATE);
    }

    public static Long paperPubDateStringToMs(final String pubDate) {
        return dateStringToMs(pubDate, PAPER_PUBDATE);
    }

    /**
     * Calculate the oldest date that would be allowed to exist in cache.
     *
     * @param daysToCache the number of days to keep pub dates around
     * @return date of oldest cache-eligible pub date in ms since the unix epoch
     */
    public static Long getOldestPubDateToKeep(final long daysToCache) {
        // Example: 7 days gives the current time minus 604,800,000 ms.
        return getTimeSinceOlderTime(daysToCache * ONE_DAY_IN_MS);
    }

    public static boolean isTimeBetweenInterval(final long checkTime, final long intervalInMs) {
        // This is true when checkTime lies less than intervalInMs in the past. A future checkTime
        // gives a negative age and is always true.
        return getTimeSinceOlderTime(checkTime) < intervalInMs;
    }

    /**
     * The argument is a point in time, and the result is the milliseconds elapsed since it.
     */
    public static long getTimeSinceOlderTime(final long ms) {
        return new Date().getTime() - ms;
    }

    public static Long dateStringToMs(final String pubDate, final String pattern) {
        // Null input returns null without logging. A parse failure is logged and also returns
        // null.
        if (pubDate != null) {
            try {
                final SimpleDateFormat formatter = newSimpleDateFormat(pattern);
                final Date d = formatter.parse(pubDate);
                return d.getTime();
            } catch (ParseException e) {
                Log.w("DateUtil", "Could not parse date '" + pubDate + "' using pattern " + pattern);
            }
        }
        return null;
    }

    private static SimpleDateFormat newSimpleDateFormat(final String pattern) {
        // SimpleDateFormat holds mutable state, so each call gets its own instance. Without an app
        // locale it falls back to the default locale.
        return PaperApp.locale != null ? new SimpleDateFormat(pattern, PaperApp.locale) : new SimpleDateFormat(pattern);
    }
}
