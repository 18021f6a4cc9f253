/*
 * Parses a CSS length such as "1.5em" or ".25in" into a whole count of ten-thousandths plus a
 * unit, and formats it back as the shortest string. Zero has no unit: it counts as matching every
 * unit, and max and add return the other operand when one side is zero. Non-zero operands of max
 * and add must share a unit, or an IllegalArgumentException is thrown. No field changes after
 * construction except the lazily filled string that toString caches.
 */
package com.melvaza.livesite.model.fixedlayout;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * CssSize is immutable.
 */
public final class CssSize
{
   /**
    * Cache for toString, filled on first call; the copy constructor carries it over, while add
    * builds a fresh instance whose cache starts empty.
    */
   private String mValue = null;
   /**
    * Scaled by 10^4, so "1.5em" is stored as 15000 and "12px" as 120000.
    */
   private final long mNumber;
   private final String mUnit;

   /**
    * Takes a number that is already scaled, which is why add can pass a raw sum straight through.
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

   /**
    * The pattern has no sign, so negative values are rejected; both numeric groups are optional,
    * so the constructor has to check them again after matches().
    */
   private final static Pattern CSS_VALUE = Pattern.compile(
      "([0-9]+)?" +                     // 1 leading digits
      "(?:" +                           // start non-captured group
      "\\." + "([0-9]+)" + ")?" +       // 2 fraction
      "(px|em|ex|%|in|cm|mm|pc|pi|pt)?");  // 3 unit

   private static final String ZERO = "0";
   private static final short DECIMAL_PLACES = 4;
   private static final String DEFAULT_UNIT = "px";
   private final Log mLogger = LogFactory.getLog(getClass());

   /**
    * @throws IllegalArgumentException
    */
   public CssSize(String cssValue) throws IllegalArgumentException
   {
      Matcher matcher = CSS_VALUE.matcher(cssValue);
      // validate input
      if (! matcher.matches() )  // need matches(), not find()
      {
         throw new IllegalArgumentException("Bad css value: [" + cssValue + "]");
      }
      String integerPart = matcher.group(1);
      String fractionPart = matcher.group(2);
      // validate more
      if (integerPart == null && fractionPart == null)
      {
         throw new IllegalArgumentException("Bad css value: [" + cssValue + "]");
      }
      integerPart = StringUtils.defaultString(integerPart);
      fractionPart = StringUtils.defaultString(fractionPart);
      // Long.parseLong() will fail with a number too big to fit
      // into a long, so we need to decide on the precision we
      // want to save:
      if (fractionPart.length() > DECIMAL_PLACES)
      {
         String msg = "CssSize precision lost for ["
            + cssValue
            + "]. Max # of decimal places is "
            + DECIMAL_PLACES
            + ".";
         mLogger.warn(msg);
      }
      // Cheat by removing the decimal point, then we
      // work with an integer. Avoids a lot of string
      // handling. We'll put the "." back into a string
      // in numberAsString() if necessary.
      fractionPart = StringUtils
         .rightPad(fractionPart, DECIMAL_PLACES, ZERO)
         .substring(0, DECIMAL_PLACES);  // pad short fractions, cut long ones
      // ".05" becomes "" + "0500", which parses to 500. An integer part too long for a long makes
      // parseLong throw NumberFormatException.
      mNumber = Long.parseLong(integerPart + fractionPart);
      // isZero reads the mNumber assigned just above, so the order matters. Zero gets an empty
      // unit, so "0em" and "0px" are equal and both print as "0".
      mUnit = isZero()
         ? ""
         : StringUtils.defaultString(matcher.group(3), DEFAULT_UNIT);
   }

   public boolean isPercent()
   {
      return "%".equals(mUnit);
   }

   public boolean isZero()
   {
      return 0 == mNumber;
   }

   public static boolean hasSameUnit(CssSize a, CssSize b)
   {
      // A zero on either side is compatible with any unit, because its own unit is "".
      return a.isZero() || b.isZero() || a.mUnit.equals(b.mUnit);
   }

   public static CssSize max(CssSize a, CssSize b) throws IllegalArgumentException
   {
      if (a.isZero()) return b;
      if (b.isZero()) return a;
      // else: neither is zero
      if (! hasSameUnit(a, b))
      {
         String msg = "Cannot compare CssSize objects with dissimilar units ("
            + a.mUnit + " and " + b.mUnit + ").";
         throw new IllegalArgumentException(msg);
      }
      // else: same unit
      if (b.mNumber > a.mNumber) return b;
      return a;
   }

   public static CssSize add(CssSize a, CssSize b) throws IllegalArgumentException
   {
      if (a.isZero()) return b;
      if (b.isZero()) return a;
      // else: neither is zero
      if (! hasSameUnit(a, b))
      {
         String msg = "Cannot add CssSize objects with dissimilar units ("
            + a.mUnit + " and " + b.mUnit + "): " + a + " + " + b + " = ?";
         throw new IllegalArgumentException(msg);
      }
      // else: same unit
      return new CssSize(a.mNumber + b.mNumber, a.mUnit);
   }

   private String numberAsString()
   {
      if (isZero()) return ZERO;
      // The padding ensures there are at least four digits to split off. For 500, it gives "0500",
      // split is 0, the decimal part "05" is kept, and the result is ".05" with no leading zero.
      String number = StringUtils.leftPad(String.valueOf(mNumber), DECIMAL_PLACES, ZERO);
      int split = number.length() - DECIMAL_PLACES;
      // Trailing zeros are stripped, so 15000 prints as "1.5" and 120000 prints as "12" with no
      // point.
      String decimal = StringUtils.stripEnd(number.substring(split), ZERO);
      StringBuffer result = new StringBuffer();
      result.append(number.substring(0, split));
      if (0 != decimal.length())
      {
         result.append('.').append(decimal);
      }
      return result.toString();
   }

   @Override
   public String toString()
   {
      if (mValue == null) mValue = numberAsString() + mUnit;
      return mValue;
   }

   @Override
   public int hashCode()
   {
      return new HashCodeBuilder(19, 29)
         .append(mNumber)
         .append(mUnit)
         .toHashCode();
   }

   @Override
   public boolean equals(Object obj)
   {
      if (obj == null) { return false; }
      if (obj == this) { return true; }
      if (obj.getClass() != getClass()) {
         return false;
      }
      CssSize rhs = (CssSize) obj;
      // Compares the scaled number and the unit rather than the text, so "1.50em" equals "1.5em".
      return new EqualsBuilder()
         .append(mNumber, rhs.mNumber)
         .append(mUnit, rhs.mUnit)
         .isEquals();
   }
}
