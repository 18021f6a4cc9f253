package com.melvaza.livesite.common.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility date/time functionalities.
 */
public final class DateTimeUtils
{
    /** Logger */
    private static final Log LOGGER =
        LogFactory.getLog(DateTimeUtils.class);

    /** private constructor to prevent instanciation of utility class */
    private DateTimeUtils()
    {
        //intentional to prevent instantiation
    }

    /**
     * Determine if a <code>java.util.Date</code>, takes into account only the
     * day of the week of the <code>src</code> <code>Date</code>,
     * falls between the relative day of the week created from the two bounding
     * dates.
     * @param src a <code>java.util.Date</code> to be evaluated.
     * @param after a <code>java.util.Date</code> to base the floor value of the range.
     * @param before a <code>java.util.Date</code> to base the ceiling value of the range.
     * @return true if the <code>src</code> falls between the bounded range, false otherwise..
     */
    public static boolean isBetweenDayOfWeek(final Date src,
                                             final Date after,
                                             final Date before)
    {
        if(LOGGER.isDebugEnabled())
        {
            LOGGER.debug("src[" + src + "]");
            LOGGER.debug("after[" + after + "]");
            LOGGER.debug("before[" + before + "]");
        }
        final int s = getDayOfWeek(src);
        final int a = getDayOfWeek(after);
        final int b = getDayOfWeek(before);
        return compare(s, a, b);
    }

    /**
     * Get the day of week, Sunday through Saturday, as represented by
     * <code>java.util.Calendar</code> (Sunday is 1)
     */
    private static int getDayOfWeek(final Date d)
    {
        final Calendar c =
            new GregorianCalendar();
        c.setTime(d);
        return c.get(Calendar.DAY_OF_WEEK);
    }

    /**
     * Determine if a <code>java.util.Date</code>, takes into account only the
     * month of the year of the <code>src</code> <code>Date</code>,
     * falls between the relative month of the year created from the two bounding
     * dates.
     * @param src a <code>java.util.Date</code> to be evaluated.
     * @param after a <code>java.util.Date</code> to base the floor value of the range.
     * @param before a <code>java.util.Date</code> to base the ceiling value of the range.
     * @return true if the <code>src</code> falls between the bounded range, false otherwise..
     */
    public static boolean isBetweenMonths(final Date src,
                                          final Date after,
                                          final Date before)
    {
        if(LOGGER.isDebugEnabled())
        {
            LOGGER.debug("src[" + src + "]");
            LOGGER.debug("after[" + after + "]");
            LOGGER.debug("before[" + before + "]");
        }
        final int s = getMonthOfYear(src);
        final int a = getMonthOfYear(after);
        final int b = getMonthOfYear(before);
        return compare(s, a, b);
    }

    /**
     * Get the month of the year - helper method
     */
    private static int getMonthOfYear(final Date d)
    {
        final Calendar c =
            new GregorianCalendar();
        c.setTime(d);
        return c.get(Calendar.MONTH);
    }

    /** Private comparison bits */
    private static boolean compare(final int s,
                                   final int a,
                                   final int b)
    {
        if(LOGGER.isDebugEnabled())
        {
            LOGGER.debug("s[" + s + "]");
            LOGGER.debug("a[" + a + "]");
            LOGGER.debug("b[" + b + "]");
        }
        if(a <= b)
        {
            return s >= a && s <= b;
        }
        else
        {
            return s >= a || s <= b;
        }
    }

    /**
     * Determine if a <code>java.util.Date</code>, takes into account only the
     * time of day of the <code>src</code> <code>Date</code>, falls between
     * the relative hour, minute,
     * second created from the two bounding dates.
     * @param src a <code>java.util.Date</code> to be evaluated.
     * @param after a <code>java.util.Date</code> to base the floor value of the range.
     * @param before a <code>java.util.Date</code> to base the ceiling value of the range.
     * @return true if the <code>src</code> falls between the bounded range, false otherwise..
     */
    public static boolean isBetweenTime(final Date src,
                                        final Date after,
                                        final Date before)
    {
        final Calendar cS = maskDate(src);
        final Calendar cA = maskDate(after);
        final Calendar cB = maskDate(before);
        if(cA.before(cB))
        {
            return cS.after(cA) && cS.before(cB);
        }
        else
        {
            return cS.after(cA) || cS.before(cB);
        }
    }

    /**
     * Mask out items that we don't need to consider for this type of comparison.
     */
    private static Calendar maskDate(final Date date)
    {
        final Calendar co =
            new GregorianCalendar();
        co.setTime(date);

        //clear this date's extraneous data
        final Calendar c =
            new GregorianCalendar();
        c.clear();

        c.set(Calendar.HOUR_OF_DAY, co.get(Calendar.HOUR_OF_DAY));
        c.set(Calendar.MINUTE, co.get(Calendar.MINUTE));
        c.set(Calendar.SECOND, co.get(Calendar.SECOND));
        if(LOGGER.isDebugEnabled())
        {
            LOGGER.debug(c.getTime());
        }
        return c;
    }

    /**
     * Determine if a <code>java.util.Date</code>, takes into account only the
     * day of the <code>src</code> <code>Date</code>, falls within
     * the relative year, month, day created from the two bounding
     * dates.
     * @param src a <code>java.util.Date</code> to be evaluated.
     * @param after a <code>java.util.Date</code> to base the floor value of the range.
     * @param before a <code>java.util.Date</code> to base the ceiling value of the range.
     * @return true if the <code>src</code> falls between the bounded range, false otherwise..
     */
    public static boolean isBetweenDate(final Date src,
                                        final Date after,
                                        final Date before)
    {
        final Calendar cS = maskTime(src);
        final Calendar cA = maskTime(after);
        final Calendar cB = maskTime(before);
        if(cA.after(cB))
        {
            LOGGER.warn("data range is not possible within this universe: floor[" +
                        cA.getTime() +
                        "] ceiling[" +
                        cB.getTime() +
                        "]");
        }
        return cS.after(cA) && cS.before(cB);
    }

    /**
     * Mask out items that we don't need to consider for this type of comparison.
     */
    private static Calendar maskTime(final Date date)
    {
        final Calendar co =
            new GregorianCalendar();
        co.setTime(date);

        //clear this date's extraneous data
        final Calendar c =
            new GregorianCalendar();
        c.clear();

        //now set only the data we care about
        c.set(Calendar.YEAR, co.get(Calendar.YEAR));
        c.set(Calendar.MONTH, co.get(Calendar.MONTH));
        c.set(Calendar.DAY_OF_MONTH, co.get(Calendar.DAY_OF_MONTH));
        if(LOGGER.isDebugEnabled())
        {
            LOGGER.debug(c.getTime());
        }
        return c;
    }
}
