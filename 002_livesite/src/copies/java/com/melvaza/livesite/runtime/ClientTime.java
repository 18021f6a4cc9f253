package com.melvaza.livesite.runtime;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The ClientTime object provides representations
 * of time according to the time zone offset of the client.
 *
 */

public class ClientTime
    implements Serializable
{

    /**
     * getClass() names the logger after the runtime class, so a subclass logs under its own name.
     */
    protected final Log   mLogger = LogFactory.getLog(getClass());

    /**
     * The pattern letter k is the hour from 1 to 24, so midnight prints as 24, e.g. 00:05 formats
     * as "24:05".
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    private static final String TIME_FORMAT = "k:mm";
    /**
     * Same k hour as TIME_FORMAT, so one minute past midnight on 1 March renders as "2024-03-01
     * 24:01".
     */
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd k:mm";
    
    /**
     * Changing this value makes instances serialized under the old value fail to deserialize.
     */
    private static final long   serialVersionUID      = 1L;

    /**
     * Read once at class load from the JVM default zone; a raw offset leaves out daylight saving,
     * so a server at GMT+1 yields 3600000 in summer too.
     */
    protected static final long SERVER_TIME_OFFSET    = Calendar.getInstance().getTimeZone().getRawOffset();
    /**
     * Milliseconds per hour, 3600000; an offset is split by it into hours and the minutes of the
     * remainder, so 19800000 (5.5 hours) becomes 5 and 30.
     */
    protected static final long TZ_DIVISOR            = 60 * 60 * 1000;

    /**
     * The time zone offset in milliseconds.
     */
    protected long              mTimeZoneOffset;

    /**
     * Created on the first getGMT call and shared by every instance; getCalendar clones it before
     * changing anything.
     */
    protected static Calendar   mGMT                  = null;

    /**
     * Default constructor. Sets client offset to server offset.
     */
    public ClientTime()
    {
        // Raw offset of the current default zone, without daylight saving.
        mTimeZoneOffset = Calendar.getInstance().getTimeZone().getRawOffset();
    }

    /**
     * Constructor with time zone offset. Constructs a new ClientTime
     * object from a time zone offset, specified in milliseconds.
     * 
     * @param pTimeZoneOffset Offset to use.
     */
    public ClientTime(Long pTimeZoneOffset)
    {
        // Unboxing a null Long throws NullPointerException.
        mTimeZoneOffset = pTimeZoneOffset.longValue();
    }

    /**
     * Gets GMT Calendar.
     * @return GMT calendar.
     */
    protected static synchronized Calendar getGMT()
    {
        if (mGMT == null)
        {
            // setTimeZone below keeps this instant and only changes how its fields are read.
            mGMT = Calendar.getInstance();
            mGMT.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
        // The current instant, taken afresh on every call; the zone makes its fields read as GMT.
        mGMT.setTimeInMillis(System.currentTimeMillis());
        return (Calendar) mGMT.clone();
    }

    /**
     * Gets client calendar.
     * @return Client calendar.
     */
    protected Calendar getCalendar()
    {
        // Cloned so that changing the zone and time cannot alter the shared GMT calendar.
        Calendar cal = (Calendar)(ClientTime.getGMT().clone());
        // The zone ID is "GMT" followed by the sign, hours and minutes in ASCII digits, e.g. -18000000
        // gives "GMT-5:00" and -12600000 gives "GMT-3:30".
        cal.setTimeZone(TimeZone.getTimeZone(String.format(Locale.ROOT, "GMT%s%d:%02d", mTimeZoneOffset < 0 ? "-" : "+", Math.abs(mTimeZoneOffset) / ClientTime.TZ_DIVISOR, Math.abs(mTimeZoneOffset) % ClientTime.TZ_DIVISOR / 60000)));
        return cal;
    }

    /**
     * Get year.
     * @return Client year.
     */
    public int getYear()
    {

        return getCalendar().get(Calendar.YEAR);

    }

    /**
     * Get month.
     * @return Client month.
     */
    public int getMonth()
    {
        // Calendar.MONTH is zero-based, so January returns 0 and December 11.
        return getCalendar().get(Calendar.MONTH);
    }

    /**
     * Get day of month.
     * @return Client day of month.
     */
    public int getDayOfMonth()
    {
        return getCalendar().get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Get day of week, where Sunday = 1.
     * @return Client day of week.
     * @see Calendar#SUNDAY
     */
    public int getDayOfWeek()
    {
        return getCalendar().get(Calendar.DAY_OF_WEEK);
    }

    /**
     * Get time zone, as raw offset from GMT.
     * @return Client time zone.
     */
    public int getTimeZone()
    {
        return getCalendar().getTimeZone().getRawOffset();
    }

    /**
     * Get AM/PM indicator, as non-zero value if PM.
     * @return Client "am-pm" indicator.
     */
    public int getAmPm()
    {
        // Returns Calendar.AM (0) or Calendar.PM (1).
        return getCalendar().get(Calendar.AM_PM);
    }

    /**
     * Is it now AM?
     * @return true if it is now AM.
     */
    public boolean isAm()
    {
        return Calendar.AM == getCalendar().get(Calendar.AM_PM);
    }

    /**
     * Is it now PM?
     * @return true if it is now PM.
     */
    public boolean isPm()
    {
        return Calendar.PM == getCalendar().get(Calendar.AM_PM);
    }

    /**
     * Get hour of day, from 0 to 23.
     * @return Client hour of day.
     */
    public int getMilitaryHour()
    {
        return getCalendar().get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Get hour, where midnight = 0.
     * @return Client day hour.
     */
    public int getHour()
    {
        // Calendar.HOUR runs 0 to 11, so both midnight and noon return 0.
        return getCalendar().get(Calendar.HOUR);
    }

    /**
     * Get minute.
     * @return Client minute.
     */
    public int getMinute()
    {
        return getCalendar().get(Calendar.MINUTE);
    }
    
    /**
     * Gets the date as string in the format {@link ClientTime#DATE_FORMAT}.
     * @return The date as string.
     */
    public String getDate()
    {
    	return format(ClientTime.DATE_FORMAT);
    }
    
    /**
     * Gets the time as string in the format {@link ClientTime#TIME_FORMAT}.
     * @return The time as string.
     */
    public String getTime()
    {
    	return format(ClientTime.TIME_FORMAT);
    }
    
    /**
     * Gets the date and time as string in the format {@link ClientTime#DATE_TIME_FORMAT}.
     * @return The date and time as string.
     */
    public String getDateTime()
    {
    	return format(ClientTime.DATE_TIME_FORMAT);
    }

    /**
     * Creates the String equivalent of this object.
     */
    public String toString()
    {
        return new ToStringBuilder(this)
                .append("mTimeZoneOffset", this.mTimeZoneOffset)
                .append("calendar", format("k:mm z"))
                .toString();
    }

    /**
     * Formats the client calendar's time in its zone, so both the time and a z zone name come
     * from it rather than from the JVM default. SimpleDateFormat is not thread-safe, so each call
     * builds its own instead of sharing one.
     */
    private String format(String pattern)
    {
    	SimpleDateFormat sdf = new SimpleDateFormat(pattern);
    	Calendar cal = getCalendar();
    	sdf.setTimeZone(cal.getTimeZone());
    	return sdf.format(cal.getTime());
    }

}
