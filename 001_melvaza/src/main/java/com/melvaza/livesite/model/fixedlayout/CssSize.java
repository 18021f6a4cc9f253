/*
 * Represents a CSS length as a fixed-point number with four decimal places, stored as a long
 * scaled by 10000, plus a unit. Strings are parsed into this form, sizes can be added or compared
 * when their units agree, and toString renders the value back. A zero size has an empty unit and
 * is treated as compatible with every unit.
 */
package com.melvaza.livesite.model.fixedlayout;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Immutable class that represents a css size, such as '400px' or
 * '10%'.
 */
public final class CssSize
{
    /**
     * Lazily cached string form, filled on the first toString call; the copy constructor copies it
     * along.
     */
    private String mValue = null;

    /**
     * Scaled value, e.g. "12.5px" is stored as 125000.
     */
    private final long mNumber;
    private final String mUnit;

    private static final String ZERO = "0";

    // post decimal value is stored as 4 fixed decimal places
    private static final short DECIMAL_PLACES = 4;

    private static final String DEFAULT_UNIT = "px";
    
    private final Log mLogger = LogFactory.getLog(this.getClass());
    

    /**
     * Takes an already scaled number; add uses it, and the cached string starts empty.
     */
    private CssSize(long number, String unit)
    {
    	mNumber = number;
        mUnit = unit;
    }

    public CssSize(CssSize cssSize)
    {
    	mUnit = cssSize.mUnit;
        mNumber = cssSize.mNumber;
        mValue = cssSize.mValue;
    }

    // selectively handle little used css units
    private static final Pattern CSS_VALUE =
        Pattern.compile("([0-9]+)?(?:\\.([0-9]+))?(px|em|ex|%|in|cm|mm|pc|pi|pt)?");

    /**
     * The pattern makes every part optional, so "" and "px" match and are then rejected below;
     * there is no sign, so "-5px" throws. Trace "12.5em": digits "12" and "5", the fraction padded
     * to "5000", giving 125000 with unit em. ".5" gives 5000 and "1.23456" is cut to 12345 after
     * the warning. A null argument throws NullPointerException from the matcher, and too many
     * digits make parseLong throw NumberFormatException.
     */
    public CssSize(String cssValue) throws IllegalArgumentException
    {
        Matcher matcher = CSS_VALUE.matcher(cssValue);

        if (!matcher.matches())
        {
            throw new IllegalArgumentException("Bad css value: [" + cssValue + "]");
        }

        String integerDigits = matcher.group(1);
        String fractionDigits = matcher.group(2);

        if (null == integerDigits && null == fractionDigits)
        {
            throw new IllegalArgumentException("Bad css value: [" + cssValue + "]");
        }
        integerDigits = StringUtils.defaultString(integerDigits);
        fractionDigits = StringUtils.defaultString(fractionDigits);

        if (fractionDigits.length() > DECIMAL_PLACES)
        {	
        	String msg = new StringBuilder().append("CssSize precision lost for [")
        		.append(cssValue).append("]. Max # of decimal places is ")
        		.append(CssSize.DECIMAL_PLACES).append(".").toString();
        	
        	mLogger.warn(msg);
        }

        fractionDigits = StringUtils.rightPad(fractionDigits, DECIMAL_PLACES, "0")
           .substring(0, DECIMAL_PLACES);

        mNumber = Long.parseLong(integerDigits + fractionDigits);
        // mNumber is assigned just before, so isZero works here; zero sizes get an empty unit,
        // which makes "0%" and "0px" print as "0" and compare equal.
        mUnit = isZero() ? "" : StringUtils.defaultString(matcher.group(3), DEFAULT_UNIT);
    }

    public boolean isPercent()
    {
        return "%".equals(mUnit);
    }

    public boolean isZero()
    {
        return (0L == mNumber);
    }

    /**
     * A zero size is compatible with any unit.
     */
    public static boolean hasSameUnit(CssSize first, CssSize second)
    {
        return first.isZero() || second.isZero() || first.mUnit.equals(second.mUnit);
    }

    /**
     * A zero operand returns the other one without a unit check; with a tie on the scaled numbers
     * the first argument is returned.
     */
    public static CssSize max(CssSize first, CssSize second) throws IllegalArgumentException
    {
        if (first.isZero())
        {
            return second;
        }
        else if (second.isZero())
        {
            return first;
        }
        else if (!hasSameUnit(first, second))
        {
            String msg = "Cannot compare CssSize objects with dissimilar units ("
               + first.mUnit + " and " + second.mUnit + ").";
            throw new IllegalArgumentException(msg);
        }
        else if (second.mNumber > first.mNumber)
        {
            return second;
        }
        else
        {
            return first;
        }
    }

    /**
     * Zero operands short-circuit, and the sum keeps the first unit, e.g. 10px + 2.5px is 100000 +
     * 25000 = 125000, which prints as "12.5px".
     */
    public static CssSize add(CssSize first, CssSize second) throws IllegalArgumentException
    {
        if (first.isZero())
        {
            return second;
        }
        else if (second.isZero())
        {
            return first;
        }
        else if (!hasSameUnit(first, second))
        {
            String msg = "Cannot add CssSize objects with dissimilar units ("
               + first.mUnit + " and " + second.mUnit + "): "
               + first + " + " + second + " = ?";
            throw new IllegalArgumentException(msg);
        }
        else
        {
            return new CssSize(first.mNumber + second.mNumber, first.mUnit);
        }
    }

    /**
     * Splits the scaled digits four places from the right and strips trailing zeros: 125000 gives
     * "12.5", 10000 gives "1", 5000 gives ".5" with no leading zero, and 5 is padded to "0005" and
     * gives ".0005".
     */
    private String numberAsString()
    {
        if (isZero())
        {
            return ZERO;
        }
        final String number = StringUtils.leftPad(String.valueOf(mNumber), DECIMAL_PLACES, "0");
        final int split = number.length() - DECIMAL_PLACES;
        final String decimal = StringUtils.stripEnd(number.substring(split), "0");

        StringBuffer result = new StringBuffer();
        result.append(number.substring(0, split));
        if (0 != decimal.length())
            result.append('.').append(decimal);

        return result.toString();
    }

    /**
     * Returns the string name for this CssSize object
     *
     * @return the number followed by its unit
     */
    public String toString()
    {
    	// Computed once and reused, which is sound only because the number and unit never change.
    	if(mValue == null){
    	mValue = numberAsString() + mUnit;
    	}
    	
    	return mValue;
    }

    /**
     * Hashes the same fields that equals compares, so equal sizes share a hash.
     */
    public int hashCode()
    {
        return new HashCodeBuilder(19, 29)
              .append(mNumber)
              .append(mUnit)
              .toHashCode();
    }

    /**
     * Compares the scaled number and the unit, so "1.50px" equals "1.5px" and "10" equals "10px"
     * because of the default unit.
     */
    public boolean equals(Object obj)
    {
        if (obj == null)
        {
            return false;
        }
        if (obj == this)
        {
            return true;
        }
        if (obj.getClass() != getClass())
        {
            return false;
        }
        CssSize rhs = (CssSize)obj;

        return new EqualsBuilder()
              .append(mNumber, rhs.mNumber)
              .append(mUnit, rhs.mUnit)
              .isEquals();
    }

	/**
	 * Returns the scaled number, e.g. 125000 for 12.5, with no unit.
	 */
	public long getValue() {
		return isZero() ? 0 : mNumber;
	}
}
