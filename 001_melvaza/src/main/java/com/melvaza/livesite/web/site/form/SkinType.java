/*
 * Lists the two skin kinds; toString returns each one's lowercase text, which fromString matches
 * ignoring case, returning null otherwise.
 */
package com.melvaza.livesite.web.site.form;

public enum SkinType
{
    EMBEDDED("embedded"), FILE("file");

    private String value;

    SkinType(String value)
    {
        this.value = value;
    }

    /**
     * Is an instance method, so a constant is needed to call it.
     */
    public SkinType fromString(String value)
    {
        if (null != value)
        {
        	for (SkinType val : values())
        	{
        		if (val.value.equalsIgnoreCase(value))
        		{
        			return val;
        		}
        	}
        }
        return null;
    }

    public String toString()
    {
        return value;
    }

}
