package com.melvaza.livesite.model.fixedlayout;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * CssWidth is immutable.
 *
 * CssWidth objects will often be compared to determine
 * which has the greater size, or they will be added
 * to another width to derive the total table width:
 *   o if either is liquid, a liquid object results
 *   o the other cases are handled
 *     by CssSize.add() and CssSize.max()
 */
public final class CssWidth
{
   /**
    * Null means the width is "liquid"; otherwise it holds a parsed CssSize.
    */
   private CssSize mCssSize = null;
   private static final String LIQUID = "liquid";

   public CssWidth(String cssValue)
   {
      // Only the exact lower-case "liquid" is special. Anything else goes to CssSize and may throw
      // IllegalArgumentException.
      if (! LIQUID.equals(cssValue))
      {
         mCssSize = new CssSize(cssValue);
      }
      // else, mCssSize remains null
   }

   private CssWidth(CssSize cssSize)
   {
      mCssSize = cssSize;
   }

   /**
    * Companion to CssSize.hasSameUnit().
    */
   public static boolean hasSameUnit(CssWidth a, CssWidth b)
   {
      return a.isLiquid() || b.isLiquid()
         || CssSize.hasSameUnit(a.mCssSize, b.mCssSize);
   }
   public static boolean hasSameUnit(CssWidth a, CssSize b)
   {
      return a.isLiquid() || CssSize.hasSameUnit(a.mCssSize, b);
   }

   /**
    * Liquid beats any size, and a is returned when both are liquid. Mixed non-zero units throw
    * from CssSize.max.
    */
   public static CssWidth max(CssWidth a, CssWidth b) throws IllegalArgumentException
   {
      if (a.isLiquid()) return a;
      if (b.isLiquid()) return b;
      // Neither is liquid.
      // Return the CssWidth with the higher "value",
      // favoring the first CssWidth if they compare equal:
      if ( a.mCssSize.equals(CssSize.max(a.mCssSize, b.mCssSize)))
      {
         return a;  // include the case that they compare equal
      }
      // else: a is smaller
      return b;
   }

   public static CssWidth add(CssWidth a, CssWidth b) throws IllegalArgumentException
   {
      // If we SUM anything with a liquid container,
      // the result must be liquid.
      if (a.isLiquid()) return a;
      if (b.isLiquid()) return b;
      // Normal case
      CssSize sum = CssSize.add(a.mCssSize, b.mCssSize);
      // The private constructor wraps the sum without parsing a string again.
      return new CssWidth(sum);
   }
   public static CssWidth add(CssWidth a, CssSize b) throws IllegalArgumentException
   {
      // If we SUM anything with a liquid container,
      // the result must be liquid.
      if (a.isLiquid()) return a;
      // Normal case
      CssSize sum = CssSize.add(a.mCssSize, b);
      return new CssWidth(sum);
   }

   public boolean isLiquid()
   {
      return null == mCssSize;
   }

   public boolean isPercent()
   {
      return null != mCssSize && mCssSize.isPercent();
   }

   public boolean isZero()
   {
      // A liquid width is never zero.
      return null != mCssSize && mCssSize.isZero();
   }

   @Override
   public String toString()
   {
      if (isLiquid()) return LIQUID;
      // else mCssSize was successfully parsed
      return mCssSize.toString();
   }

   @Override
   public int hashCode()
   {
      // Two liquid widths hash and compare as equal.
      return new HashCodeBuilder(19, 29)
         .append(mCssSize)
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
      CssWidth rhs = (CssWidth) obj;
      return new EqualsBuilder()
         .append(mCssSize, rhs.mCssSize)
         .isEquals();
   }
}
