package com.melvaza.livesite.model.content;

import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * Generic model for an event.
 */
public class Event extends Content {

    //-------------------------------------------------------------------------
    // STATIC FIELDS
    //-------------------------------------------------------------------------

	/**
	 * For serialization
	 */
	private static final long serialVersionUID = 1L;

	//-------------------------------------------------------------------------
    // PRIVATE MEMBER FIELDS
    //-------------------------------------------------------------------------

    /**
     * The location at which the event will take place/was at.
     */
    private String mLocation = null;

    /**
     * The start date of the event. 
     */
    private Date mStartDate = null;

    /**
     * The end date of the event 
     */
    private Date mEndDate = null;

    //-------------------------------------------------------------------------
    // PUBLIC METHODS
    //-------------------------------------------------------------------------

    /**
     * Set the location
     * @param pLocation the location at which the event will take place/was at.
     */
    public void setLocation( String pLocation ) 
    { 
        // Free text; not validated.
        mLocation = pLocation; 
    }

    /**
     * Get the location at which the event will take place/was at.
     * @return the location
     */
    public String getLocation() 
    {
        return mLocation; 
    }

    /**
     * Set the start date for the event
     * @param pStartDate the start date for the event
     */
    public void setStartDate( Date pStartDate ) 
    { 
        mStartDate = pStartDate; 
    }

    /**
     * Get the start date of the event
     * @return the start date
     */
    public Date getStartDate() 
    { 
        return mStartDate; 
    }

    /**
     * Set the end date for the event
     * @param pEndDate the end date for the event
     */
    public void setEndDate( Date pEndDate ) 
    { 
        // There is no check that the end date follows the start date.
        mEndDate = pEndDate; 
    }

    /**
     * Get the end date of the event
     * @return the end date
     */
    public Date getEndDate() 
    { 
        return mEndDate; 
    }

    /**
     * Goes through Content.toElement, so the event is emitted under the Content element name.
     * Location and the dates follow the shared content fields.
     */
    public Element toElement() {
    	return super.toElement();
    }
    
    public Element toElement(String elementName) {
    	Element event = super.toElement(elementName);
    	event.addElement("Location").setText(StringUtils.defaultString(mLocation));
    	// Dates are written as epoch milliseconds, e.g. getTime() of 1500 gives "1500". A null
    	// date gives an empty element rather than omitting it.
    	event.addElement("StartDate").setText((mStartDate == null ? "" : Long.toString(mStartDate.getTime())));
    	event.addElement("EndDate").setText((mEndDate == null ? "" : Long.toString(mEndDate.getTime())));
    	return event;
   
	}
	
}
