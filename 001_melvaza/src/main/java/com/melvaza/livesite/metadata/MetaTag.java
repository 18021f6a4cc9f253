package com.melvaza.livesite.metadata;

import com.melvaza.livesite.model.NamedModel;

import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Defines a meta tag entity which can be used to be applied 
 * to managed assets in an external content management system,
 * such as LiveSite Director or LiteBreeze.
 */
public interface MetaTag extends NamedModel
{
    /** Date format yyyy-MM-dd. */
    static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd")
    {
        @Override
        public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos)
        {
            return super.format(date, toAppendTo, pos);
        }
    };

    /** Time format HH:mm:ss. */
    static final SimpleDateFormat TIME_FORMATTER = new SimpleDateFormat("HH:mm:ss")
    {
        @Override
        public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos)
        {
            return super.format(date, toAppendTo, pos);
        }
    };

    /** Datetime format yyyy-MM-dd HH:mm:ss. */
    static final SimpleDateFormat DATETIME_FORMATTER =
		new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    {
        @Override
        public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos)
        {
            return super.format(date, toAppendTo, pos);
        }
    };

    /**
	 * Defines the possible types of a meta tag.
	 */
	public enum MetaTagType
	{
		/**
		 * These constant names are the exact strings AbstractMetaTag.setType(String) accepts, so
		 * renaming one changes the accepted input.
		 */
		datetime, date, time, string, longnum, floatnum
	};

	/**
	 * If set to true, then the tag will always be
	 * required.
	 */
	public boolean isRequired();
	
	/**
	 * Decides in formatValue whether a value goes through one of the formatters above or through
	 * toString.
	 */
	public MetaTagType getType();
	
	/**
	 * If set to true then the meta tag will only generate
	 * content, not be based on content.
	 */
	public boolean isHidden();
	
	/**
	 * The text in the meta tag should not be escaped for XML.
	 */
	public boolean isXml();
	
	public Object getValue(Object asset, Object currentValue);
}
