package com.melvaza.livesite.runtime;

/**
 * A data value for list rendering.
 *
 */
public abstract class DataValue
{
    /** Gets the value. */
    public abstract String getValue();

    /** Gets the label. */
    public abstract String getLabel();

    /** Converts to a string. */
    public String toString()
    {
        // The value, not the label, is what string concatenation and rendering show; a null value
        // makes this return null.
        return getValue();
    }
}
