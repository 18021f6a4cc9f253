/*
 * Reads five font settings from a named bean and hands them to the nearest enclosing TypeFont tag.
 * The name attribute picks the bean, and each property attribute names the bean property holding
 * one setting. doStartTag resolves the bean, looks up every property and passes the values in
 * size, style, color, family, weight order.
 */
package com.melvaza.livesite.common.web.tags.iw.winstyle.property;

import com.melvaza.livesite.common.web.tags.BaseBeanTag;

import javax.servlet.jsp.JspException;

public class FontProperties extends BaseBeanTag {

	private static final long serialVersionUID = 1L;
	
	public String getName(){return mName;} private String mName = "";
	public void setName( String name ){mName = name;}

	/**
	 * These index constants are shared by both arrays, so a setting's bean-property name and its
	 * resolved value sit in the same slot.
	 */
	private static final short SIZE = 0;
	private static final short STYLE = 1;
	private static final short COLOR = 2;
	private static final short FAMILY = 3;
	private static final short WEIGHT = 4;

	/**
	 * Property attributes that were never set stay null and are passed to getBeanProperty as null.
	 */
	private String[] mFontProperty = new String[5];
	private String[] mBeanProperty = new String[5];
	public String getSizeProperty() { return mBeanProperty[SIZE]; }
	public void setSizeProperty( String sizeProperty )
	{
		mBeanProperty[SIZE] = sizeProperty;
	}
	public String getFamilyProperty() { return mBeanProperty[FAMILY]; }
	public void setFamilyProperty( String familyProperty )
	{
		mBeanProperty[FAMILY] = familyProperty;
	}
	public String getStyleProperty() { return mBeanProperty[STYLE]; }
	public void setStyleProperty( String styleProperty )
	{
		mBeanProperty[STYLE] = styleProperty;
	}
	public String getWeightProperty() { return mBeanProperty[WEIGHT]; }
	public void setWeightProperty( String weightProperty )
	{
		mBeanProperty[WEIGHT] = weightProperty;
	}
	public String getColorProperty() { return mBeanProperty[COLOR]; }
	public void setColorProperty( String colorProperty )
	{
		mBeanProperty[COLOR] = colorProperty;
	}

	public int doStartTag() throws JspException
	{
		Object bean = getBean( mName );

		for ( int i = 0; i < mBeanProperty.length; i++ )
		{
			mFontProperty[i] = getBeanProperty( bean, mBeanProperty[i] );
		}

		((TypeFont)findAncestorWithClass( this, TypeFont.class )
			). setFontProperties( mFontProperty[SIZE],
									mFontProperty[STYLE],
									mFontProperty[COLOR],
									mFontProperty[FAMILY],
									mFontProperty[WEIGHT] );

		// All the work happens at start, so the body is skipped.
		return SKIP_BODY;
	}
}
