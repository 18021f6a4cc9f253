package com.melvaza.livesite.metadata;

import com.melvaza.livesite.model.AbstractNamedModel;

import java.util.Date;

/**
 * Abstract implementation of {@linkplain MetaTag} providing basic functionality.
 * 
 *
 */
public abstract class AbstractMetaTag extends AbstractNamedModel implements MetaTag {

	private static final long serialVersionUID = 1L;
	
	private boolean mRequired;
	private boolean mXml;
	private boolean mHidden;	
	private MetaTagType mType;
	
	public AbstractMetaTag() {
		super();
		// Untyped tags default to string, so formatValue falls back to toString().
		mType = MetaTagType.string;
	}
	
	public AbstractMetaTag(MetaTagType type) {
		super();
		mType = type;
	}


	@Override
	public String getName() {
		return mName;
	}

	@Override
	public void setName(String name) {
		// The id is kept equal to the name, so renaming a tag also changes its id.
		mName = name;
		mId = name;
	}

	public boolean isRequired() {
		return mRequired;
	}

	public void setRequired(boolean required) {
		mRequired = required;
	}

	public boolean isXml() {
		return mXml;
	}

	public void setXml(boolean xml) {
		mXml = xml;
	}

	public boolean isHidden() {
		return mHidden;
	}

	public void setHidden(boolean hidden) {
		mHidden = hidden;
	}

	/**
	 * Returns the tag type
	 * 
	 * @return tag type
	 */
	public MetaTagType getType() {
		return mType;
	}
	
	/**
	 * Sets the tag type
	 * 
	 * @param type Tag type to set 
	 */
	public void setType(MetaTagType type) {
		mType=type;
	}
	
	/**
	 * Sets the type programmatically
	 * 
	 * @param type Tag type string
	 * @throw IllegalArgumentException if the type is not parsable
	 */
	public void setType(String type) {

		MetaTagType typeTag;

		// valueOf needs the exact, case-sensitive constant name; an unknown name throws
		// IllegalArgumentException here and null throws NullPointerException.
		typeTag = MetaTagType.valueOf(type);

		if (typeTag != null) {
			mType = typeTag;
		} else {
			throw new IllegalArgumentException("Invalid meta tag type: " + type);
		}
	}
	
	/**
	 * Formats the field value according to the field type, i.e. converts it to a string representation using an 
	 * appropriate formatter. 
	 * 
	 * @param value Value to format
	 * 
	 * @return Formatted value
	 */
	public String formatValue(Object value) {
		
		String formattedValue = null;
		
		// A null type throws NullPointerException at this switch. Date types need a java.util.Date
		// value or a ClassCastException follows; other types need a non-null value.
		switch(getType()) {
			case datetime:
				formattedValue = DATETIME_FORMATTER.format((Date)value);
				break;
			case date:
				formattedValue = DATE_FORMATTER.format((Date)value);
				break;
			case time:
				formattedValue = TIME_FORMATTER.format((Date)value);
				break;
			default: formattedValue = value.toString();
		}
		
		return formattedValue;
	}

}
