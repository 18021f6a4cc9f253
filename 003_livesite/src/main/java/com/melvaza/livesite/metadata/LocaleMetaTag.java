package com.melvaza.livesite.metadata;

import java.util.Locale;

/**
 * <code>LocaleMetaTag</code> to define custom implementation of {@link MetaTag}. Falls back
 * to the default locale when no value is given.
 */
@SuppressWarnings("serial")
public class LocaleMetaTag extends AbstractMetaTag {

	private static final long serialVersionUID = 1L;

	public LocaleMetaTag() {
		super(MetaTagType.string);
	}

	public Object getValue(Object asset, Object currentValue) {

		// Only null falls back to the JVM default Locale. Any other value, even a string, is
		// returned unconverted.
		if (currentValue == null) {
			return Locale.getDefault();
		} else {
			return currentValue;
		}
	}
}
