package com.melvaza.livesite.metadata;

import com.melvaza.livesite.model.AbstractNamedModel;

import java.util.Date;

public abstract class AbstractMetaTag extends AbstractNamedModel implements MetaTag
{
	private static final long serialVersionUID = 1L;
	
	private boolean mRequired;
	
	private boolean mXml;
	
	private boolean mHidden;
	
	private MetaTagType  mType;
	
	public AbstractMetaTag()
	{
		// Tags default to the string type.
		mType = MetaTagType.string;
	}
	
	public AbstractMetaTag(MetaTagType type)
	{
		mType = type;
	}
	
	@Override
	public String getName()
	{
		return mName;
	}
	
	@Override
	public void setName(String name)
	{
		// Keeps the id equal to the name.
		mName = name;
		mId   = name;
	}

	@Override
	public boolean isRequired()
	{
		return mRequired;
	}

	public void setRequired(boolean required)
	{
		this.mRequired = required;
	}
	
	@Override
	public boolean isXml()
	{
		return mXml;
	}
	
	public void setXml(boolean xml)
	{
		mXml = xml;
	}
	
	@Override
	public boolean isHidden()
	{
		return mHidden;
	}
	
	public void setHidden(boolean hidden)
	{
		mHidden = hidden;
	}

	@Override
	public MetaTagType getType()
	{
		return mType;
	}

	public void setType(MetaTagType type)
	{
		mType = type;
	}

	/**
	 * Set the type from a string representation of an enum value.
	 * For example, "string" or "date".
	 * @param type - type as a string.
	 */
	public void setType(String type)
	{
		// The text must match a constant name exactly, including case, such as "longnum".
		// Enum.valueOf throws IllegalArgumentException for any other name and NullPointerException
		// for null.
		final MetaTagType typeTag = MetaTagType.valueOf(type);
		if (null != typeTag)
		{
			mType = typeTag;
		}
		else 
		{
			throw new IllegalArgumentException("Invalid meta tag type: "+type);
		}
	}
	
	/**
	 * Take the (typed) value and return a formatted, String representation depending on the type.
	 * @param value - input value.
	 * @return formatted value.
	 */
	public String formatValue(Object value)
	{
		String formattedValue = null;
		// For datetime, date and time the value must be a non-null Date; for the other types it
		// must be non-null for toString.
		switch (getType())
		{
			case datetime:
				formattedValue = DATETIME_FORMATTER.format((Date) value);
				break;
			case date:
				formattedValue = DATE_FORMATTER.format((Date) value);
				break;
			case time:
				formattedValue = TIME_FORMATTER.format((Date) value);
				break;
			default:
				formattedValue = value.toString();
				break;
		}
		return formattedValue;
	}
}
