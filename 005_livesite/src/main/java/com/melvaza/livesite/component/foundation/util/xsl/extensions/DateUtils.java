package com.melvaza.livesite.component.foundation.util.xsl.extensions;

import com.melvaza.livesite.component.foundation.util.CalendarUtils;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utilities to generate and manipulate dates.
 *
 */
public final class DateUtils {

    private static final Log LOGGER = LogFactory.getLog(DateUtils.class);

    /**
     * Constructor.
     */
    private DateUtils() {
    }

    /**
     * Returns a formatted date based on today's date.
     * @return the current date in the default format.
     */
    public static String date() {
        return date(null);
    }

    /**
     * Returns a formatted date based on today's date.
     * @param pattern the output format pattern.
     * @return the current date formatted accordingly.
     */
    public static String date(String pattern) {
        return date(pattern, 0);
    }

    /**
     * Returns a formatted (offset) date based on today's date.
     *
     * @param pattern The format for the resultant date string.     
     * @param offset  If negative the date is in the past, if
     *                 positive the date is in the future.
     * @return the current date offset by {@code offset} number of days
     * and formatted accordingly.
     */
    public static String date(String pattern, int offset) {
        Calendar cal = CalendarUtils.getCalendar();
        // Adding days rolls over month and year, so 31 January plus 1 gives 1 February.
        cal.add(Calendar.DATE, offset);
        return CalendarUtils.formatDate(cal.getTime(), pattern);
    }
    
    /**
     * Returns a formatted (offset) date based on the date supplied.
     * @param date The date to offset. 
     * @param pattern The format for the resultant date string.     
     * @param offset  If negative the date is in the past, if
     *                 positive the date is in the future.
     * @return the supplied date offset by {@code offset} number of days
     * and formatted accordingly, or an empty string if the date cannot be parsed.
     */
    public static String date(String date, String pattern, int offset) {
        // An unparseable date yields an empty string here. dateMonthEnd and offsetDateByMonth
        // yield null instead, so callers see different values for the same failure.
        String offsetdate = "";
        try {
            Date source = CalendarUtils.parseDate(date);
            offsetdate = date(source, pattern, offset);
        } catch (ParseException e) {
            // The parse failure is logged at info and swallowed.
            LOGGER.info(e);
        }
        return offsetdate;
    }

    /**
     * Calculates an offset date and returns it formatted.
     *
     * @param date    the date from which to measure the offset
     * @param pattern The format for the resultant date string.
     * @param offset  If negative the date is in the past, if
     *                        positive the date is in the future.
     * @return {@code date} + offset days, formatted accordingly.
     */
    public static String date(final Date date, String pattern, int offset) {
        Calendar cal = CalendarUtils.getCalendar();
        // The supplied date must be set before add, or the offset would apply to the current time.
        cal.setTime(date);
        cal.add(Calendar.DATE, offset);
        // The guard skips building the message string when debug logging is off.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Offset " + date + " by " + offset + " to get "
                    + cal.getTime());
        }
        return CalendarUtils.formatDate(cal.getTime(), pattern);
    }

	/**
	 * Formats date supplied based on the pattern provided.
	 * @param dateString the date to format
	 * @param pattern date pattern to use
	 * @return a formatted date or an empty string
	 */
    public static String formatDate(String dateString,String pattern){
    	// Offset 0 means the string is only parsed and then reformatted.
    	return date(dateString, pattern, 0);
    }

    /**
	 * Convert date supplied to month-end based on the pattern provided.
	 * @param date input date
	 * @param pattern date pattern to transform to
	 * @return a month end tranformation of the date supplied, or null if the date cannot be parsed.
	 */
    public static String dateMonthEnd(String date, String pattern){
        String dateMonthEndString = null;
        try {
            Date dateObj = CalendarUtils.parseDate(date);
            dateMonthEndString = CalendarUtils.formatDate(CalendarUtils.dateMonthEnd(dateObj), pattern);
        } catch (ParseException e) {
            // Unlike date, the failure is logged at error and null is returned.
            LOGGER.error(e);
        }
        return dateMonthEndString;
    }

    /**
     * Returns a formatted (offset) date based on today's date.
     *
     * @param pattern The format for the resultant date string.
     * @param offset  If negative the date is in the past, if
     *                 positive the date is in the future.
     * @return the current date offset by {@code offset} number of Months
     * and formatted accordingly.
     */
    public static String offsetDateByMonth(String pattern, int offset) {
        String dateString = null;
        Calendar cal = CalendarUtils.getCalendar();
        // Adding months keeps the day where possible and otherwise clamps it to the month's last
        // day, so 31 January plus 1 gives the end of February.
        cal.add(Calendar.MONTH, offset);
        dateString = CalendarUtils.formatDate(cal.getTime(), pattern);
        return dateString;
    }
    
    /**
     * Returns a formatted (offset) date based on the date supplied.
     * @param date The date to offset.
     * @param pattern The format for the resultant date string.     
     * @param monthDelta  If negative the date is in the past, if
     *                 positive the date is in the future.
     * @return the supplied date offset by {@code monthDelta} number of months
     * and formatted accordingly, or null if the date cannot be parsed.
     */
    public static String offsetDateByMonth(String date, String pattern, int monthDelta) {
        String offsetdate = null;
        try {
            Date source = CalendarUtils.parseDate(date);
            Calendar cal = CalendarUtils.getCalendar();
            cal.setTime(source);
            cal.add(Calendar.MONTH, monthDelta);
            offsetdate = CalendarUtils.formatDate(cal.getTime(), pattern);            
        } catch (ParseException e) {
            // The failure goes to stderr, not the logger, and null is returned.
            e.printStackTrace();
        }
        return offsetdate;
    }

    /**
     * Returns the number of days between two dates (first minus second).
     * @param firstDateString the first date
     * @param secondDateString the second date
     * @return the day difference, or -999999999 if either date cannot be processed
     */
    public static int dateDiff(String firstDateString, String secondDateString){
        // Sentinel returned when anything in the try throws, not just on parse errors. Callers
        // must test for this exact value rather than for a negative result.
        int nunDays = -999999999;
        try {
            Date firstDate = CalendarUtils.parseDate(firstDateString);
            Date secondDate = CalendarUtils.parseDate(secondDateString);
            // Each time is shifted by its zone offset so that daylight-saving changes do not
            // alter the day count.
            Calendar cal = CalendarUtils.getCalendar();
            long firstMillis = firstDate.getTime() + cal.getTimeZone().getOffset(firstDate.getTime());
            long secondMillis = secondDate.getTime() + cal.getTimeZone().getOffset(secondDate.getTime());
            // The subtraction is a long and 1000 * 60 * 60 * 24 is an int, so this is long
            // division that truncates toward zero before Math.floor sees it. A gap of -36 hours
            // gives -1, not -2, and 36 hours gives 1.
            double dateDiff = Math.floor((firstMillis - secondMillis) / (1000 * 60 * 60 * 24));
            // Converting the double to int truncates the fraction, and differences outside the int
            // range saturate at Integer.MIN_VALUE or MAX_VALUE.
            nunDays = new Double(dateDiff).intValue();
        } catch (Exception e) {
            // any failure yields the sentinel value
        }
        return nunDays;
    }

}
