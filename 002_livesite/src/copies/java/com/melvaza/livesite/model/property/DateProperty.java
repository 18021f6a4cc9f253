/*
 * Keeps a date and a 12-hour time as separate attributes on a Date child, and converts them to and
 * from epoch milliseconds. getLongValue turns the attributes into a 24-hour time and sets a cached
 * GregorianCalendar in the default time zone. setValue runs the other way, writing only the
 * attributes that differ and reporting whether any did. validate relies on getLongValue throwing,
 * and processDatum repeats the same conversion on a raw element.
 */
package com.melvaza.livesite.model.property;

import com.melvaza.livesite.common.util.Hashtable;
import com.melvaza.livesite.model.PropertyParentIfc;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.util.AttributeHelper;

public class DateProperty extends Property {

    private static final long serialVersionUID = 1L;

    private static final String ELEMENT_DATE = "Date";
    private static final String ATTRIBUTE_SHOW_TIME = "ShowTime";
    private static final String ATTRIBUTE_MONTH = "Month";
    private static final String ATTRIBUTE_DAY = "Day";
    private static final String ATTRIBUTE_YEAR = "Year";
    private static final String ATTRIBUTE_DAY_OF_WEEK = "DayOfWeek";
    private static final String ATTRIBUTE_HOUR = "Hour";
    private static final String ATTRIBUTE_MINUTE = "Minute";
    private static final String ATTRIBUTE_AMPM = "AMPM";

    /**
     * The first Date child, cached by each constructor; every accessor needs it to exist.
     */
    private Element mDateElement = null;
    /**
     * Created lazily and reused by getLongValue and setValue, so each call overwrites whatever the
     * other left in it.
     */
    private Calendar mCalendar = null;

    public DateProperty(PropertyParentIfc parent, Element element) {
        super(parent, element);
        mDateElement = (Element) mElement.element(ELEMENT_DATE);
    }

    public DateProperty(Replicant r) {
        super(r);
        mDateElement = (Element) mElement.element(ELEMENT_DATE);
    }

    public boolean getShowTime() {
        return AttributeHelper.booleanValue(mDateElement, ATTRIBUTE_SHOW_TIME);
    }

    public void setShowTime(boolean showTime) {
        mDateElement.addAttribute(ATTRIBUTE_SHOW_TIME, String
                .valueOf(showTime));
    }

    public long getMonth() {
        // Month defaults to "1" and the other numeric fields to "0"; non-numeric text throws
        // NumberFormatException, which validate reports as a date error.
        return Long.parseLong(mDateElement.attributeValue(ATTRIBUTE_MONTH, "1"));
    }

    public void setMonth(long month) {
        mDateElement.addAttribute(ATTRIBUTE_MONTH, Long.toString(month));
    }

    public long getDay() {
        return Long.parseLong(mDateElement.attributeValue(ATTRIBUTE_DAY, "0"));
    }

    public void setDay(long day) {
        mDateElement.addAttribute(ATTRIBUTE_DAY, String.valueOf(day));
    }

    public long getYear() {
        return Long.parseLong(mDateElement.attributeValue(ATTRIBUTE_YEAR, "0"));
    }

    public void setYear(long year) {
        mDateElement.addAttribute(ATTRIBUTE_YEAR, String.valueOf(year));
    }

    public long getDayOfWeek() {
        return Long.parseLong(mDateElement.attributeValue(ATTRIBUTE_DAY_OF_WEEK, "0"));
    }

    public void setDayOfWeek(long dayOfWeek) {
        mDateElement.addAttribute(ATTRIBUTE_DAY_OF_WEEK, String.valueOf(dayOfWeek));
    }

    public long getHour() {
        return Long.parseLong(mDateElement.attributeValue(ATTRIBUTE_HOUR, "0"));
    }

    public void setHour(long hour) {
        mDateElement.addAttribute(ATTRIBUTE_HOUR, String.valueOf(hour));
    }

    public long getMinute() {
        return Long.parseLong(mDateElement.attributeValue(ATTRIBUTE_MINUTE, "0"));
    }

    public void setMinute(long minute) {
        mDateElement.addAttribute(ATTRIBUTE_MINUTE, String.valueOf(minute));
    }

    public String getAMPM() {
        // A missing attribute reads as "PM", so with no attributes at all hour 0 becomes 12, i.e.
        // noon.
        return mDateElement.attributeValue(ATTRIBUTE_AMPM, "PM");
    }

    public void setAMPM(String ampm) {
        // Anything other than exactly "AM" is stored as "PM"; a null argument throws.
        ampm = ampm.equals("AM") ? "AM" : "PM";
        mDateElement.addAttribute(ATTRIBUTE_AMPM, ampm);
    }

    @Override
    public String getValue() {
        return Long.toString(getLongValue());
    }

    public long getLongValue() {

        if (null == mCalendar) {
            mCalendar = new GregorianCalendar();
        }

        // Converts 12-hour to 24-hour time: 12 AM gives 0, 12 PM stays 12, 3 PM gives 15 and 3 AM
        // stays 3.
        long hour = getHour();
        boolean isPM = getAMPM().equals("PM");

        if (hour == 12) {
            hour = isPM ? 12 : 0;
        } else {
            hour = isPM ? hour + 12 : hour;
        }

        // Month is shifted down because Calendar months start at 0. MILLISECOND is cleared, so the
        // result does not depend on when mCalendar was created or last set by setValue. The
        // default time zone applies.
        mCalendar.set((int) getYear(), (int) (getMonth() - 1), (int) getDay(), (int) hour, (int) getMinute(), 0);
        mCalendar.set(Calendar.MILLISECOND, 0);
        // The calendar is lenient by default, so out-of-range fields roll over instead of
        // throwing; day 0 of month 1 becomes the last day of the previous December.
        return mCalendar.getTimeInMillis();
    }

    @Override
    public boolean setValue(String millis) {
        // Parses the text as a long; non-numeric input throws NumberFormatException.
        return setValue(new Long(millis).longValue());
    }

    public boolean setValue(long millis) {
        boolean changed = false;

        if (null == mCalendar) {
            mCalendar = new GregorianCalendar();
        }

        // The fields below are read in the default time zone, the same zone getLongValue uses to
        // rebuild the value.
        mCalendar.setTimeInMillis(millis);

        // convert and format the date and time values
        long month = 1 + mCalendar.get(Calendar.MONTH);
        long day = mCalendar.get(Calendar.DATE);
        long year = mCalendar.get(Calendar.YEAR);
        // Calendar numbers Sunday as 1 through Saturday as 7; the stored day of week is 0 to 6.
        long doweek = mCalendar.get(Calendar.DAY_OF_WEEK) - 1;
        // HOUR runs from 0 to 11. Mapping 0 to 12 gives midnight as 12 AM and noon as 12 PM, which
        // getLongValue turns back into 0 and 12.
        long hour = mCalendar.get(Calendar.HOUR);
        long minute = mCalendar.get(Calendar.MINUTE);
        String ampm = mCalendar.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM";

        if (hour == 0) {
            hour = 12;
        }

        // Each attribute is written only when it differs, so the result is true if at least one of
        // the seven changed.
        if (month != getMonth()) {
            setMonth(month);
            changed = true;
        }

        if (day != getDay()) {
            setDay(day);
            changed = true;
        }

        if (year != getYear()) {
            setYear(year);
            changed = true;
        }

        if (doweek != getDayOfWeek()) {
            setDayOfWeek(doweek);
            changed = true;
        }

        if (hour != getHour()) {
            setHour(hour);
            changed = true;
        }

        if (minute != getMinute()) {
            setMinute(minute);
            changed = true;
        }

        if (!ampm.equals(getAMPM())) {
            setAMPM(ampm);
            changed = true;
        }

        return changed;
    }

    @Override
    public void validate(List l) {
        super.validate(l);

        try {
            // Only a thrown exception counts as invalid, such as unparsable numbers or a missing
            // Date child; lenient out-of-range values pass.
            getLongValue();
        } catch (Exception e) {
            mLogger.error("failed to get time in millis", e);

            // not a valid format
            l.add(new PropertyError(new String[] {getID()},
                    "ComponentProperties.Error.Validation.date"));
        }
    }

    /**
     * Applies the same conversion as getLongValue, read straight from the element's Date child,
     * which must exist. The fresh calendar starts at the current time, and its millisecond field
     * is cleared to zero.
     */
    public static void processDatum(Hashtable h, Element e) {

        // A new calendar on each call, so nothing is shared with any instance's cached calendar.
        final GregorianCalendar gc = new GregorianCalendar();

        long hour = Long.parseLong(e.element("Date").attributeValue(ATTRIBUTE_HOUR, "0"));
        final boolean isPM = e.element("Date").attributeValue(ATTRIBUTE_AMPM, "PM").equals("PM");

        // Same 12-hour to 24-hour rule as getLongValue, with the same defaults.
        if (hour == 12) {
            hour = isPM ? 12 : 0;
        } else {
            hour = isPM ? hour + 12 : hour;
        }

        gc.set(
                (int) Long.parseLong(e.element("Date").attributeValue(ATTRIBUTE_YEAR, "0")),
                (int) (Long.parseLong(e.element("Date").attributeValue(
                        ATTRIBUTE_MONTH, "1")) - 1),
                (int) Long.parseLong(e.element("Date").attributeValue(ATTRIBUTE_DAY, "0")),
                (int) hour,
                (int) Long.parseLong(e.element("Date").attributeValue(
                        ATTRIBUTE_MINUTE, "0")), 0);
        gc.set(Calendar.MILLISECOND, 0);

        // Stores the epoch milliseconds as a decimal string under the property's name.
        h.append(BaseProperty.getName(e),
                Long.toString(gc.getTimeInMillis()));
    }
}
