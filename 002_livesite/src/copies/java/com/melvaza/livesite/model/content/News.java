package com.melvaza.livesite.model.content;

import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/** 
 * Represents a generic news item.
 */
public class News extends Content {
    //-------------------------------------------------------------------------
    // STATIC FIELDS
    //-------------------------------------------------------------------------

	private static final long serialVersionUID = 1;

	//-------------------------------------------------------------------------
    // PRIVATE MEMBER FIELDS
    //-------------------------------------------------------------------------
    
    /** 
     * The location this news item relates to. e.g. if a new story about St Louis
     * this field value would be St Louis
     */
    private String mLocation = null;
    
    ///the release date for the news item of this type 
    private Date mDate = null;

    //-------------------------------------------------------------------------
    // PUBLIC METHODS
    //-------------------------------------------------------------------------

    /**
     * Set the location this news item relates to.
     * @param pLocation related location
     */
    public void setLocation( String pLocation ) 
    { 
        mLocation = pLocation; 
    }

    public String getLocation() 
    { 
        return mLocation; 
    }

    public void setDate( Date pDate ) 
    { 
        mDate = pDate; 
    }

    public Date getDate() 
    { 
        return mDate; 
    }

    /**
     * Goes through Content.toElement, so the item is emitted under the Content element name.
     * Location and Date follow the shared fields.
     */
    public Element toElement() {
    	return super.toElement();
    }
    
    public Element toElement(String elementName) {
    	Element base = super.toElement(elementName);
    	base.addElement("Location").setText(StringUtils.defaultString(mLocation));
    	// Release date as epoch milliseconds, e.g. getTime() of 86400000 gives "86400000". A null
    	// date gives an empty element.
    	base.addElement("Date").setText((mDate == null ? "" : Long.toString(mDate.getTime())));
		return base;
    }
}
