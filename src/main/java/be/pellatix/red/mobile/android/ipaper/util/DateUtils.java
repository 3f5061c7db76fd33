/*
 * Formats and parses dates against the fixed CET zone and builds calendars and week ranges from
 * the current time. The shared DateFormat fields take the device's default locale when the class
 * loads, and the static block then pins each one to CET, so output does not follow the device's
 * own zone. parseDate turns a day-month string into a timestamp in the current year, and
 * isDateInDST decides summer time from given yearly boundaries or else from CET rules.
 */
package be.pellatix.red.mobile.android.ipaper.util;

import android.text.TextUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils
{
    public static final TimeZone sTimeZone = TimeZone.getTimeZone("CET");
    public static final DateFormat sDateFormatDay = new SimpleDateFormat("EEEE", Locale.getDefault());
    public static final DateFormat sDateFormatDayShort = new SimpleDateFormat("EE", Locale.getDefault());
    public static final DateFormat sDateFormatDayLong = new SimpleDateFormat("dd/MM", Locale.getDefault());
    public static final DateFormat sDateFormatShort = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    public static final DateFormat sDateFormatLong = new SimpleDateFormat("EEEE d MMMM yyyy", Locale.getDefault());
    public static final DateFormat sDateFormatNotification = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
    public static final DateFormat sDateFormatSummerTime = new SimpleDateFormat("d-MM", Locale.getDefault());

    static
    {
        sDateFormatDay.setTimeZone(sTimeZone);
        sDateFormatDayShort.setTimeZone(sTimeZone);
        sDateFormatDayLong.setTimeZone(sTimeZone);
        sDateFormatShort.setTimeZone(sTimeZone);
        sDateFormatLong.setTimeZone(sTimeZone);
        sDateFormatNotification.setTimeZone(sTimeZone);
        sDateFormatSummerTime.setTimeZone(sTimeZone);
    }

    /**
     * Formats a date
     *
     * @param inDate       date to format
     * @param inDateFormat date format
     * @return formatted date
     */
    public static String formatDate(long inDate, DateFormat inDateFormat)
    {
        final String toReturn;

        // Zero or negative timestamps and a null format both give an empty string rather than an
        // exception.
        if (inDate > 0 && inDateFormat != null)
        {
            final java.util.Date date = new java.util.Date(inDate);
            toReturn = inDateFormat.format(date);
        }
        else
        {
            toReturn = "";
        }

        return toReturn;
    }

    public static long[] getCurrentWeekBoundaries()
    {
        // Midnight today in CET; week[0] is that instant and week[1] is midnight seven calendar
        // days later, so across a summer-time change the span is an hour more or less than 168
        // hours.
        Calendar now = createBelgianCalendar();
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);

        long[] week = new long[2];
        week[0] = now.getTimeInMillis();
        now.add(Calendar.DAY_OF_MONTH, 7);
        week[1] = now.getTimeInMillis();
        return week;
    }

    public static Calendar createBelgianCalendar()
    {
        Calendar now = GregorianCalendar.getInstance();
        now.setTimeZone(DateUtils.sTimeZone);
        return now;
    }

    public static Calendar createUtcCalendar()
    {
        Calendar now = GregorianCalendar.getInstance();
        now.setTimeZone(TimeZone.getTimeZone("UTC"));
        return now;
    }

    public static long parseDate(String dateString)
    {
        // Stays 0 for null, empty or the literal "null", and for any text the "d-MM" pattern
        // cannot parse.
        long timeInMilliseconds = 0;

        if (dateString != null)
        {
            if (!TextUtils.isEmpty(dateString) && !dateString.equalsIgnoreCase("null"))
            {
                Date date;
                try
                {
                    // Handle parsing date with fixed format
                    if (dateString.endsWith("-"))
                    {
                        // Strips one trailing dash, so "5-03-" becomes "5-03", which parses as 5
                        // March 1970 at midnight CET because the pattern has no year.
                        dateString = dateString.substring(0, dateString.length() - 1);
                    }
                    date = DateUtils.sDateFormatSummerTime.parse(dateString);

                    Calendar myDate = new GregorianCalendar();
                    myDate.setTimeInMillis(date.getTime());
                    Calendar now = Calendar.getInstance();
                    // The year is read in the device's default zone; when it is 1970 it is
                    // replaced by the current year, so "5-03" yields 5 March of this year.
                    int difference = myDate.get(Calendar.YEAR) - 1970;
                    if (difference == 0)
                    {
                        myDate.set(Calendar.YEAR, now.get(Calendar.YEAR));
                    }

                    timeInMilliseconds = myDate.getTimeInMillis();
                }
                catch (ParseException e)
                {
                }

            }
        }
        return timeInMilliseconds;
    }

    /**
     * Checks if date is between Daylight Saving Tijd bounds
     *
     * @param inDate          Date to check
     * @param inDSTWinterUtcS DST winter boundary start
     * @param inDSTSummerUtcS DST summer boundary start
     * @return true if in Belgian DST
     */
    public static boolean isDateInDST(long inDate, long inDSTWinterUtcS, long inDSTSummerUtcS)
    {
        boolean isDateInDST;

        if (inDate == 0)
        {
            isDateInDST = false;
        }
        else if (inDSTWinterUtcS != 0 && inDSTSummerUtcS != 0)
        {
            // Create right year calendars
            Calendar date = new GregorianCalendar();
            date.setTimeInMillis(inDate);
            // All three calendars are moved to 1970 so only month, day and time of day are
            // compared, whatever year the inputs carry.
            date.set(Calendar.YEAR, 1970);

            Calendar dstWinter = new GregorianCalendar();
            dstWinter.setTimeInMillis(inDSTWinterUtcS - 1); // make exclusive
            dstWinter.set(Calendar.YEAR, 1970);

            Calendar dstSummer = new GregorianCalendar();
            dstSummer.setTimeInMillis(inDSTSummerUtcS - 1); // make exclusive
            // With both boundaries shifted back 1 ms, a date exactly at the summer start counts as
            // summer time while one at the winter start does not; if the summer boundary falls
            // later in the year than the winter one, the result is always false.
            dstSummer.set(Calendar.YEAR, 1970);

            // Check if date is within boundaries
            isDateInDST = date.after(dstSummer) && date.before(dstWinter);
        }
        else
        {
            final Date date = new Date(inDate);
            isDateInDST = sTimeZone.inDaylightTime(date);
        }

        return isDateInDST;
    }
}
