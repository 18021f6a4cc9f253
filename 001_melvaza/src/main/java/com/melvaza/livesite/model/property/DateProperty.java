/*
 * Keeps a date and time as attributes of a Date child element in 12-hour form with an AM/PM
 * marker. getLongValue builds epoch milliseconds from those attributes with a reused
 * GregorianCalendar in the default time zone, and setValue goes the other way, writing only the
 * attributes that differ and reporting whether any did. validate runs the same conversion to catch
 * unparsable attributes, and processDatum repeats it statically on a raw Datum. convertToDatum and
 * convertToJson map between lowercase or camelCase JSON keys and the attributes, after
 * BaseProperty's own conversion.
 */
package com.melvaza.livesite.model.property;

import com.melvaza.livesite.common.util.Hashtable;
import com.melvaza.livesite.json.JsonConversionException;
import com.melvaza.livesite.model.PropertyParentIfc;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.util.AttributeHelper;
import org.json.JSONException;
import org.json.JSONObject;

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
    private static final String JSON_DATE = ELEMENT_DATE.toLowerCase();
    private static final String JSON_YEAR = ATTRIBUTE_YEAR.toLowerCase();
    private static final String JSON_MONTH = ATTRIBUTE_MONTH.toLowerCase();
    private static final String JSON_DAY = ATTRIBUTE_DAY.toLowerCase();
    private static final String JSON_HOUR = ATTRIBUTE_HOUR.toLowerCase();
    private static final String JSON_MINUTE = ATTRIBUTE_MINUTE.toLowerCase();
    /**
     * The JSON names for day of week, show-time and AM/PM are camelCase rather than simple
     * lowercase.
     */
    private static final String JSON_DAY_OF_WEEK = "dayOfWeek";
    private static final String JSON_SHOW_TIME = "showTime";
    private static final String JSON_AMPM = "amPm";
    
    
    private Element mDateElement = null;
    /**
     * Created on first use by getLongValue or setValue and then reused, so it keeps fields from
     * the previous call until they are overwritten.
     */
    private Calendar mCalendar = null;

    public DateProperty( PropertyParentIfc parent, Element element ) {
        super(parent, element);
        mDateElement = mElement.element(ELEMENT_DATE);
    }

    public DateProperty( Replicant replicant ) {
        super(replicant);
        mDateElement = mElement.element(ELEMENT_DATE);
    }

    /**
     * @return true if date should shown UI should show timestamp
     */
    public boolean getShowTime() {
        return AttributeHelper.booleanValue(mDateElement, ATTRIBUTE_SHOW_TIME);
    }

    /**
     * Sets if date UI shows timestamp
     * @param showTime
     */
    public void setShowTime( boolean showTime ) {
        mDateElement.addAttribute(ATTRIBUTE_SHOW_TIME, String.valueOf(showTime));
    }

    /**
     * @return month part of (m-d-y) date stamp
     */
    public long getMonth() {
        // Month is stored 1-based (1 = January) and defaults to 1. A non-numeric attribute makes
        // parseLong throw NumberFormatException.
        return Long.parseLong(mDateElement.attributeValue(ATTRIBUTE_MONTH, "1"));
    }

    /**
     * @param month
     */
    public void setMonth( long month ) {
        mDateElement.addAttribute(ATTRIBUTE_MONTH, Long.toString(month));
    }

    /**
     * @return day (dd) part of (m-d-y) date stamp
     */
    public long getDay() {
        // The default is 0, which the lenient calendar in getLongValue rolls back to the last day
        // of the previous month.
        return Long.parseLong(mDateElement.attributeValue(ATTRIBUTE_DAY, "0"));
    }

    /**
     * @param day 
     */
    public void setDay( long day ) {
        mDateElement.addAttribute(ATTRIBUTE_DAY, String.valueOf(day));
    }

    /**
     * @return year (yyyy) part of (m-d-y) date stamp
     */
    public long getYear() {
        return Long.parseLong(mDateElement.attributeValue(ATTRIBUTE_YEAR, "0"));
    }

    /**
     * @param year 
     */
    public void setYear( long year ) {
        mDateElement.addAttribute(ATTRIBUTE_YEAR, String.valueOf(year));
    }

    /**
     * @return day of week number (0-6 where 0 is Sunday)
     */
    public long getDayOfWeek() {
        return Long.parseLong(mDateElement.attributeValue(ATTRIBUTE_DAY_OF_WEEK, "0"));
    }

    /**
     * @param dayOfWeek day of week number (0-6 where 0 is Sunday)
     */
    public void setDayOfWeek( long dayOfWeek ) {
        mDateElement.addAttribute(ATTRIBUTE_DAY_OF_WEEK, String.valueOf(dayOfWeek));
    }

    /**
     * @return the hour in (h:mm a) date stamp
     */
    public long getHour() {
        // Stored in 12-hour form, 1 to 12, as setValue writes it.
        return Long.parseLong(mDateElement.attributeValue(ATTRIBUTE_HOUR, "0"));
    }

    /**
     * @param hour
     */
    public void setHour( long hour ) {
        mDateElement.addAttribute(ATTRIBUTE_HOUR, String.valueOf(hour));
    }

    /**
     * @return the minute in (h:mm a) date stamp
     */
    public long getMinute() {
        return Long.parseLong(mDateElement.attributeValue(ATTRIBUTE_MINUTE, "0"));
    }

    /**
     * @param minute
     */
    public void setMinute( long minute ) {
        mDateElement.addAttribute(ATTRIBUTE_MINUTE, String.valueOf(minute));
    }

    /**
     * @return the AM or PM marker in (h:mm a) date stamp
     */
    public String getAMPM() {
        // An absent marker is read as PM.
        return mDateElement.attributeValue(ATTRIBUTE_AMPM, "PM");
    }

    /**
     * @param ampm
     */
    public void setAMPM( String ampm ) {
        // Anything other than the exact text "AM" is stored as "PM", so "am" becomes "PM"; a null
        // argument throws NullPointerException.
        ampm = (ampm.equals("AM")) ? "AM" : "PM"; 
        mDateElement.addAttribute(ATTRIBUTE_AMPM, ampm);
    }

    /* (non-Javadoc)
     * @see com.melvaza.livesite.model.property.Property#getValue()
     */
    @Override
    public String getValue() {
        return Long.toString(getLongValue());
    }
    

    /**
     * @return time in millis from beginning of epoch
     */
    public long getLongValue() {
        if ( null == mCalendar ) {
            mCalendar = new GregorianCalendar();
        }
        long hour = getHour();
        boolean isPM = getAMPM().equals("PM");
        // Converts to 24-hour form: 12 AM becomes 0, 12 PM stays 12, 3 PM becomes 15 and 3 AM
        // stays 3.
        if (hour == 12) {
            hour = isPM ? 12 : 0;
        }
        else {
            hour = isPM ? hour + 12 : hour;
        }
        // Calendar months are 0-based, hence the minus one. Seconds are forced to 0.
        mCalendar.set(
                (int)getYear(),
                (int)(getMonth()-1),
                (int)getDay(),
                (int)hour,
                (int)getMinute(),
                0); //second
        // set(...) leaves milliseconds untouched, so without this the result would carry
        // milliseconds from an earlier time.
        mCalendar.set(Calendar.MILLISECOND, 0);
        return mCalendar.getTimeInMillis();
    }

    /**
     * @param value millis time as string
     * @return true if value changed
     */
    @Override
    public boolean setValue( String value ) {
        // A non-numeric string throws NumberFormatException.
        return setValue(new Long(value).longValue());
    }

    /**
     * @param value time in millis from beginning of epoch
     * @return true if value changed
     */
    public boolean setValue( long value ) {
        boolean changed = false;
        if ( null == mCalendar ) {
            mCalendar = new GregorianCalendar();
        }
        mCalendar.setTimeInMillis(value);
        // Converts Calendar fields to the stored form: months become 1-based, and DAY_OF_WEEK
        // minus one gives 0 for Sunday through 6 for Saturday. HOUR is 0 to 11, so both midnight
        // and noon read 0 here.
        long month = 1 + mCalendar.get(GregorianCalendar.MONTH);
        long day = mCalendar.get(GregorianCalendar.DATE);
        long year = mCalendar.get(GregorianCalendar.YEAR);
        long doweek = mCalendar.get(GregorianCalendar.DAY_OF_WEEK)-1;
        long hour = mCalendar.get(GregorianCalendar.HOUR); 
        long minute = mCalendar.get(GregorianCalendar.MINUTE);
        String ampm = mCalendar.get(GregorianCalendar.AM_PM) == 0 ? "AM" : "PM";
        
        // Maps 0 to 12, so 00:30 is stored as 12:30 AM and 12:30 as 12:30 PM.
        if (hour == 0) {
            hour = 12;
        }
        
        // Each field is compared with its stored value and written only when different; changed
        // ends true if any one differs.
        if ( month != getMonth() ) {
            setMonth(month);
            changed = true;
        }
        if ( day != getDay() ) {
            setDay(day);
            changed = true;
        }
        if ( year != getYear() ) {
            setYear(year);
            changed = true;
        }
        if ( doweek  != getDayOfWeek() ) {
            setDayOfWeek(doweek);
            changed = true;
        }
        if ( hour  != getHour() ) {
            setHour(hour);
            changed = true;
        }
        if ( minute  != getMinute() ) {
            setMinute(minute);
            changed = true;
        }
        if ( !ampm.equals(getAMPM())  ) {
            setAMPM(ampm);
            changed = true;
        }
        return changed;
    }

    @Override
    public void validate(List errors) {
        super.validate(errors);
        try {
            // A non-numeric attribute makes getLongValue throw, which is caught here.
            getLongValue(); // side effect, set internal value
        }
        catch( Exception e ) {
            mLogger.error("failed to get time in millis", e );
            // Records the failure against this property's ID with a message key rather than
            // rethrowing.
            errors.add(new PropertyError( 
                new String[]{getID()}, "ComponentProperties.Error.Validation.date"));
        }
    }

    /**
     * Repeats getLongValue's conversion with a new calendar on each call, using the same defaults:
     * month 1, AM/PM PM, and 0 for the rest. The property's name is mapped to the epoch
     * milliseconds as a string.
     */
    public static void processDatum(Hashtable table, Element datum) {
        GregorianCalendar gc = new GregorianCalendar();

        long hour = Long.parseLong(datum.element(DateProperty.ELEMENT_DATE).attributeValue(DateProperty.ATTRIBUTE_HOUR, "0"));
        boolean isPM = datum.element(DateProperty.ELEMENT_DATE).attributeValue(DateProperty.ATTRIBUTE_AMPM, "PM").equals("PM");
        if (hour == 12) {
            hour = isPM ? 12 : 0;
        }
        else {
            hour = isPM ? hour + 12 : hour;
        }
        
        gc.set(
                    (int)Long.parseLong(datum.element(DateProperty.ELEMENT_DATE).attributeValue(DateProperty.ATTRIBUTE_YEAR, "0")),
                    (int)(Long.parseLong(datum.element(DateProperty.ELEMENT_DATE).attributeValue(DateProperty.ATTRIBUTE_MONTH, "1"))-1),
                    (int)Long.parseLong(datum.element(DateProperty.ELEMENT_DATE).attributeValue(DateProperty.ATTRIBUTE_DAY, "0")),
                    (int)hour,
                    (int)Long.parseLong(datum.element(DateProperty.ELEMENT_DATE).attributeValue(DateProperty.ATTRIBUTE_MINUTE, "0")),
                    0
                );
        
        gc.set(Calendar.MILLISECOND, 0);
        table.append(BaseProperty.getName(datum), Long.toString(gc.getTimeInMillis()));
    }
    
    
    public static Element convertToDatum(JSONObject jsonProperty)
                    throws JsonConversionException {
            //first pass any data through the generic datum conversion
            Element datum = BaseProperty.convertToDatum(jsonProperty);

            try {
                // All eight date keys are required, or getString throws. The values are copied as
                // text without checks, so bad numbers surface only when the getters parse them.
                JSONObject dateJson = jsonProperty.getJSONObject(JSON_DATE);
                Element dateElem = datum.addElement(ELEMENT_DATE);
                dateElem.addAttribute(ATTRIBUTE_MONTH,
                                dateJson.getString(JSON_MONTH));
                dateElem.addAttribute(ATTRIBUTE_DAY,
                                dateJson.getString(JSON_DAY));
                dateElem.addAttribute(ATTRIBUTE_YEAR,
                                dateJson.getString(JSON_YEAR));
                dateElem.addAttribute(ATTRIBUTE_HOUR,
                                dateJson.getString(JSON_HOUR));
                dateElem.addAttribute(ATTRIBUTE_MINUTE,
                                dateJson.getString(JSON_MINUTE));
                dateElem.addAttribute(ATTRIBUTE_AMPM,
                                dateJson.getString(JSON_AMPM));
                dateElem.addAttribute(ATTRIBUTE_DAY_OF_WEEK,
                                dateJson.getString(JSON_DAY_OF_WEEK));
                    dateElem.addAttribute(ATTRIBUTE_SHOW_TIME,
                            dateJson.getString(JSON_SHOW_TIME));
                return datum;
            } catch (JSONException e) {
                throw new JsonConversionException(jsonProperty,
                                "There was an error parsing the date property keys",
                                e);
            }
    }

    
    public static JSONObject convertToJson(Element datum) throws JsonConversionException {
        //use base conversion first
        JSONObject jsonObject = BaseProperty.convertToJson(datum);

        try {
            // With no Date child, only the base conversion's keys are returned; absent attributes
            // become null values, which org.json's put drops as keys.
            Element dateElem = datum.element(ELEMENT_DATE);
            if(null != dateElem) {
                JSONObject dateJson = new JSONObject();
                dateJson.put(JSON_MONTH, dateElem.attributeValue(ATTRIBUTE_MONTH));
                dateJson.put(JSON_DAY, dateElem.attributeValue(ATTRIBUTE_DAY));
                dateJson.put(JSON_YEAR, dateElem.attributeValue(ATTRIBUTE_YEAR));
                dateJson.put(JSON_HOUR, dateElem.attributeValue(ATTRIBUTE_HOUR));
                dateJson.put(JSON_MINUTE, dateElem.attributeValue(ATTRIBUTE_MINUTE));
                dateJson.put(JSON_AMPM, dateElem.attributeValue(ATTRIBUTE_AMPM));
                dateJson.put(JSON_DAY_OF_WEEK, dateElem.attributeValue(ATTRIBUTE_DAY_OF_WEEK));
                dateJson.put(JSON_SHOW_TIME, dateElem.attributeValue(ATTRIBUTE_SHOW_TIME));
            
                jsonObject.put(JSON_DATE, dateJson);
            }
            return jsonObject;
        } catch (JSONException e) {
            throw new JsonConversionException(
                            "There was an error converting the element to json",
                            e);
        }
    }

}
