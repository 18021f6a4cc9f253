package com.melvaza.livesite.metadata;

import com.melvaza.livesite.common.util.UniqueIDGenerator;

/**
 * <code>UniqueIdMetaTag</code> to define custom implementation of {@link MetaTag}.
 * Provides a means to set a metadata field to the unique identifier of a document.
 */
@SuppressWarnings("serial")
public class UniqueIdMetaTag extends AbstractMetaTag {

	private static final long serialVersionUID = 1L;

	/**
	 * Default Constructor.
	 * Defaults type to longnum
	 */
	public UniqueIdMetaTag() {
		super(MetaTagType.longnum);
	}

	/**
	 * {@inheritDoc} <p>
	 * Providing <code>UniqueIdMetaTag</code> with a <code>currentValue</code> of null will generate a new Unique ID based on the type field.  Providing a non-null <code>currentValue</code> will use the type of the incoming value (longnum if it parses as a long, otherwise string)
	 *
	 */
	@Override
	public Object getValue(Object asset, Object currentValue) {
		MetaTagType type = getType();
		// A non-null current value picks the id form in place of the configured type. For example
		// "12345" gives longnum and "ab-1" gives string.
		if ( currentValue != null ) {
				try {
					// Parsed only to test the format. The current value is never returned; a fresh
					// id is always generated.
					@SuppressWarnings("unused")
					long test = Long.parseLong(currentValue.toString());
			        type = MetaTagType.longnum;
				}
				catch (NumberFormatException e) {
					type = MetaTagType.string;
				}	
			}
		String id = null;
		// Every type other than string, including longnum, takes the newStringID10 form.
		if ( type.equals(MetaTagType.string) ) {
			id = UniqueIDGenerator.newStringID36();
		} else {
			id = UniqueIDGenerator.newStringID10();
		}
		return id;
	}
	
	@Override
	public void setType(String type) {
		// Accepts only the two types getValue handles; anything else fails here rather than later.
		if ( !type.equals(MetaTagType.string.name()) && !type.equals(MetaTagType.longnum.name()) ) {
			throw new IllegalArgumentException("Invalid type: " + type + ", must be one of either " + MetaTagType.string + " or " + MetaTagType.longnum);
		}
		super.setType(type);
	}
}
