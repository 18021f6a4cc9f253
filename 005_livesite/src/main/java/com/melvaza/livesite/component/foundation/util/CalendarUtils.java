package com.melvaza.livesite.component.foundation.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers for the foundation components. Dates are read and, unless another pattern is
 * given, written as month/day/year.
 */
public final class CalendarUtils {

    /**
     * The pattern of dates read from forms and parameters, e.g. 3/7/1980 or 01/01/1900.
     */
    public static final String DEFAULT_PATTERN = "MM/dd/yyyy";

    private CalendarUtils() {
    }

    /**
     * @return a calendar set to now, in the default time zone and locale
     */
    public static Calendar getCalendar() {
        return Calendar.getInstance();
    }

    /**
     * @return the current date and time
     */
    public static Date now() {
        return getCalendar().getTime();
    }

    /**
     * Parses a month/day/year date; a day or month out of range is refused.
     * @param date the text to parse
     * @return the date
     * @throws ParseException if the text is no such date
     */
    public static Date parseDate(String date) throws ParseException {
        if (null == date) {
            throw new ParseException("No date given", 0);
        }
        SimpleDateFormat format = new SimpleDateFormat(DEFAULT_PATTERN);
        format.setLenient(false);
        return format.parse(date.trim());
    }

    /**
     * @param date the date to format
     * @param pattern a {@link SimpleDateFormat} pattern; null or empty gives {@link #DEFAULT_PATTERN}
     * @return the formatted date
     */
    public static String formatDate(Date date, String pattern) {
        String p = (null == pattern || 0 == pattern.length()) ? DEFAULT_PATTERN : pattern;
        return new SimpleDateFormat(p).format(date);
    }

    /**
     * @param date any day of a month
     * @return the last day of that month, at the same time of day
     */
    public static Date dateMonthEnd(Date date) {
        Calendar cal = getCalendar();
        cal.setTime(date);
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        return cal.getTime();
    }
}
