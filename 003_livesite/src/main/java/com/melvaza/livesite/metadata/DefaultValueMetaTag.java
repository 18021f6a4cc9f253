/*
 * Supplies a string-typed meta tag whose value is whatever setDefaultValue last stored, starting
 * as an empty string, regardless of the asset or the value passed in.
 */
package com.melvaza.livesite.metadata;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <code>DefaultValueMetaTag</code> to define custom implementation of {@link MetaTag}. Always
 * returns the configured default value.
 */
@SuppressWarnings("serial")
public class DefaultValueMetaTag extends AbstractMetaTag {

	private static final long serialVersionUID = 1L;

    protected final Log mLogger = LogFactory.getLog(getClass());
	
	private Object mDefaultValue;


	public DefaultValueMetaTag() {
		super(MetaTagType.string);
		mDefaultValue = "";
	}

	/**
	 * Both arguments are ignored, so a null or existing current value is always replaced by the
	 * stored default.
	 */
	public Object getValue(Object asset, Object currentValue) {
		return mDefaultValue;
	}

	public Object getDefaultValue() {
		return mDefaultValue;
	}

	public void setDefaultValue(Object value) {
		this.mDefaultValue = value;
	}

}
