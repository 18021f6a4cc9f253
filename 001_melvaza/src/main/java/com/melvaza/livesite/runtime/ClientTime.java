package com.melvaza.livesite.runtime;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Computes a client's local date and time by shifting the server clock by a raw millisecond
 * offset. Raw offsets leave out daylight saving, and every getter rebuilds the calendar from the
 * current time.
 */
public class ClientTime implements Serializable {
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    private static final String TIME_FORMAT = "k:mm";
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd k:mm";

    private static final long serialVersionUID = 1L;

    protected final Log mLogger = LogFactory.getLog(getClass());

    /**
     * Read once when the class loads, so a later change to the JVM default zone is not seen here.
     */
    protected static final long SERVER_TIME_OFFSET = Calendar.getInstance().getTimeZone().getRawOffset();
    /**
     * Milliseconds per hour, 3,600,000, used to split an offset into hours and minutes.
     */
    protected static final long TZ_DIVISOR = 1000 * 60 * 60;

    protected Calendar mGMT = null;
    /**
     * Without a constructor argument the client is assumed to share the server's raw offset.
     */
    protected long mTimeZoneOffset = Calendar.getInstance().getTimeZone().getRawOffset();

    /**
     * Constructor for client time using the server's time zone offset
     */
    public ClientTime() {
    }

    /**
     * Constructor for client time sensitive to passed in time zone offset
     */
    public ClientTime(Long tzOffset) {
        // The offset is in milliseconds. A null argument throws NullPointerException on unboxing.
        mTimeZoneOffset = tzOffset.longValue();
    }

    /**
     * Get server time in GMT
     */
    protected Calendar getGMT() {
        mGMT = Calendar.getInstance();
        // The instant stays the current one; the zone makes its fields read as GMT. Each call
        // replaces mGMT with a fresh instance.
        mGMT.setTimeZone(TimeZone.getTimeZone("GMT"));
        return mGMT;
    }

    /**
     * <P>Get calendar based on the time zone offset</P> <P>Timezone only used for day value to validate against user
     * input</P> <LI>Calendar cal = cTime.Calendar(); <LI>cal.setTimeZone(cTime.getTimeZone());
     */
    protected Calendar getCalendar() {
        Calendar cal = (Calendar) getGMT().clone();
        // The zone id keeps hours and minutes, in ASCII digits whatever the default locale. For
        // example, -12,600,000 gives "GMT-3:30", and 3,600,000 gives "GMT+1:00".
        cal.setTimeZone(TimeZone.getTimeZone(String.format(Locale.ROOT, "GMT%s%d:%02d", mTimeZoneOffset < 0 ? "-" : "+", Math.abs(mTimeZoneOffset) / TZ_DIVISOR, Math.abs(mTimeZoneOffset) % TZ_DIVISOR / 60000)));
        return cal;
    }

    /**
     * <li>getYear();
     *
     * @return Description of the Returned Value
     */
    public int getYear() {
        return getCalendar().get(Calendar.YEAR);
    }

    /**
     * Presumes 0 base position.
     * <li>getMonth();
     *     <li>Calendar cal = cTime.Calendar();
     *     <li>cal.setTimeZone(cTime.getTimeZone());
     *
     * @return Description of the Returned Value
     */
    public int getMonth() {
        return getCalendar().get(Calendar.MONTH);
    }

    /**
     * <li>getDay();
     *     <li>Calendar cal = cTime.Calendar();
     *     <li>cal.setTimeZone(cTime.getTimeZone());
     *
     * @return Description of the Returned Value
     */
    public int getDayOfMonth() {
        return getCalendar().get(Calendar.DAY_OF_MONTH);
    }

    /**
     * <li>getDayOfWeek();
     *     <li>Calendar cal = cTime.Calendar(); &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; <LI><CODE>{ " "
     * , "SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT" }
     *
     * @return Description of the Returned Value
     */
    public int getDayOfWeek() {
        return getCalendar().get(Calendar.DAY_OF_WEEK);
    }

    /**
     * TimeZone in milliseconds offset @return
     */
    public int getTimeZone() {
        // This is the raw offset of the zone, which keeps mTimeZoneOffset to the minute. For
        // example, -12,600,000 comes back as -12,600,000, and 19,830,000 as 19,800,000.
        return getCalendar().getTimeZone().getRawOffset();
    }

    /**
     * Calendar.AM_PM <CODE>{ AM, PM }
     *
     * @return Description of the Returned Value
     */
    public int getAmPm() {
        return getCalendar().get(Calendar.AM_PM);
    }

    /**
     * <li>Calendar.AM_PM <li>int AM = 0, PM = 1 <CODE>{ AM, PM )
     *
     * @return boolean indication of is AM
     */
    public boolean isAm() {
        return Calendar.AM == getCalendar().get(Calendar.AM_PM);
    }

    /**
     * <li>Calendar.AM_PM <li>int AM = 0, PM = 1 <CODE>{ AM, PM )
     *
     * @return boolean indication of is PM
     */
    public boolean isPm() {
        return Calendar.PM == getCalendar().get(Calendar.AM_PM);
    }

    /**
     * <li>getMillitaryHour();
     *     <li>Calendar cal = cTime.Calendar(); <LI>Do not cal.setTimeZone(cTime.getTimeZone()); <BR>
     *
     * @return Description of the Returned Value
     */
    public int getMilitaryHour() {
        return getCalendar().get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Hour on a 12-hour clock.
     *
     * @return the hour (0-11)
     */
    public int getHour() {
        // Noon and midnight both return 0.
        return getCalendar().get(Calendar.HOUR);
    }

    /**
     * <li>getMinute();
     *     <li>Calendar cal = cTime.Calendar(); &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; <LI>Do not
     * cal.setTimeZone(cTime.getTimeZone()); <BR>
     *
     * @return Description of the Returned Value
     */
    public int getMinute() {
        return getCalendar().get(Calendar.MINUTE);
    }

    /**
     * Return formated date using calendar. <LI><CODE>"yyyy-MM-dd"</CODE>
     *
     * @return string as "yyyy-MM-dd"
     */
    public String getDate() {
        return format(DATE_FORMAT);
    }

    /**
     * Return formated time using calendar. <LI><CODE>"k:mm"</CODE>
     *
     * @return string as "k:mm"
     */
    public String getTime() {
        // Pattern "k" runs 1-24, so midnight prints as "24:00".
        return format(TIME_FORMAT);
    }

    /**
     * Return formated date and time using calendar. <LI><CODE>"yyyy-MM-dd k:mm"</CODE>
     *
     * @return string as "yyyy-MM-dd k:mm"
     */
    public String getDateTime() {
        return format(DATE_TIME_FORMAT);
    }

    @Override
    public String toString() {
        ToStringBuilder sb = new ToStringBuilder( this);
        sb.append("mTimeZoneOffset", mTimeZoneOffset);
        // "z" prints the calendar's GMT zone, e.g. "GMT+05:30".
        sb.append("calendar", format("k:mm z"));

        return sb.toString();
    }

    /**
     * Formats the calendar's time in the calendar's zone. A new formatter is built per call
     * because SimpleDateFormat keeps mutable state.
     */
    private String format(String pattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        Calendar cal = getCalendar();
        sdf.setTimeZone(cal.getTimeZone());
        return sdf.format(cal.getTime());
    }
}
