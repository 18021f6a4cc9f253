/*
 * Wraps a CssSize or the keyword liquid, which is stored as a null size. In max and add a liquid
 * operand wins outright; otherwise the work goes to CssSize, including its unit checks and
 * exceptions. Liquid is compatible with any unit, is neither zero nor percent, and has no CssSize
 * to hand out.
 */
package com.melvaza.livesite.model.fixedlayout;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Class that represents a Css width value.  Can be a css size,
 * such as '400px' or '5em', or can be one of the predefined keyword
 * values (right now, only 'liquid' is supported).
 */
public final class CssWidth
{
    /**
     * Null marks a liquid width; every liquid check in this class relies on that.
     */
    private CssSize mCssSize = null;

    public static final String LIQUID = "liquid";

    /**
     * Any other string is parsed by CssSize and may throw IllegalArgumentException; null is passed
     * on and throws NullPointerException there.
     */
    public CssWidth(String cssValue)
    {
        if (!LIQUID.equals(cssValue))
        {
            mCssSize = new CssSize(cssValue);
        }
    }

    private CssWidth(CssSize cssSize)
    {
        mCssSize = cssSize;
    }

    /**
     * Liquid on either side counts as compatible; otherwise the CssSize rule applies, where zero
     * also matches everything.
     */
    public static boolean hasSameUnit(CssWidth first, CssWidth second)
    {
        return first.isLiquid() || second.isLiquid()
           || CssSize.hasSameUnit(first.mCssSize, second.mCssSize);
    }

    public static boolean hasSameUnit(CssWidth first, CssSize second)
    {
        return first.isLiquid() || CssSize.hasSameUnit(first.mCssSize, second);
    }

    /**
     * The first argument is checked first, so when both are liquid the first is returned; mixed
     * non-zero units make CssSize.max throw IllegalArgumentException.
     */
    public static CssWidth max(CssWidth first, CssWidth second) throws IllegalArgumentException
    {
        if (first.isLiquid())
        {
            return first;
        }
        else if (second.isLiquid())
        {
            return second;
        }
        else
        {
            // CssSize.max returns one of its arguments, so comparing it with equals picks first on
            // ties and when second is zero.
            if (first.mCssSize.equals(CssSize.max(first.mCssSize, second.mCssSize)))
            {
                return first;
            }
            else
            {
                return second;
            }
        }
    }

    /**
     * Liquid propagates through a sum; otherwise, e.g. 100px + 20px, a new width of 120px wraps
     * the CssSize sum.
     */
    public static CssWidth add(CssWidth first, CssWidth second) throws IllegalArgumentException
    {
        if (first.isLiquid())
        {
            return first;
        }
        else if (second.isLiquid())
        {
            return second;
        }
        else
        {
            CssSize sum = CssSize.add(first.mCssSize, second.mCssSize);
            return new CssWidth(sum);
        }
    }

    public static CssWidth add(CssWidth first, CssSize second) throws IllegalArgumentException
    {
        if (first.isLiquid())
        {
            return first;
        }
        else
        {
            CssSize sum = CssSize.add(first.mCssSize, second);
            return new CssWidth(sum);
        }
    }

    public boolean isLiquid()
    {
        return (null == mCssSize);
    }

    public boolean isPercent()
    {
        return (null != mCssSize && mCssSize.isPercent());
    }

    /**
     * A liquid width is never zero.
     */
    public boolean isZero()
    {
        return (null != mCssSize && mCssSize.isZero());
    }

    public String toString()
    {
        if (isLiquid())
        {
            return LIQUID;
        }
        else
        {
            return mCssSize.toString();
        }
    }

    /**
     * All liquid widths hash and compare alike, since both sides hold null.
     */
    public int hashCode()
    {
        return new HashCodeBuilder(19, 29).append(mCssSize).toHashCode();
    }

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
        CssWidth rhs = (CssWidth)obj;
        return new EqualsBuilder().append(mCssSize, rhs.mCssSize).isEquals();
    }

	/**
	 * Callers get null for a liquid width and must check isLiquid or handle null.
	 */
	public CssSize getCssSize() {
		if (isLiquid()) {
			return null;
		}
		return mCssSize;		
	}
}
