/*
 * Event content adding a location and start and end dates to the Content XML; toElement() reaches
 * this class's toElement(String) through Content, so the element is named Content and carries the
 * extra children last.
 */
package com.melvaza.livesite.model.content;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

/**
 * Place holder class for event properties.
 * 
 *
 */
public class Event extends Content {

	private static final long serialVersionUID = 1L;

	private String mLocation = null;
	private Date mStartDate = null;
	private Date mEndDate = null;
	
	public Event() {
	}
	
	public void setLocation(String pLocation) {
		this.mLocation = pLocation;
	}

	public String getLocation() {
		return mLocation;
	}

	public void setStartDate(Date pStartDate) {
		this.mStartDate = pStartDate;
	}
	
	public Date getStartDate() {
		return mStartDate;
	}

	public void setEndDate(Date pEndDate) {
		this.mEndDate = pEndDate;
	}
	
	public Date getEndDate() {
		return mEndDate;
	}

	public Element toElement() {
		return super.toElement();
	}

	public Element toElement(String elementName) {
		Element event = super.toElement(elementName);

		event.addElement("Location").setText(StringUtils.defaultString(mLocation));
		// Dates are written as epoch milliseconds, so new Date(1500) gives "1500", and a null date
		// gives an empty element.
		event.addElement("StartDate").setText(null == mStartDate? "": Long.toString(mStartDate.getTime()));
		event.addElement("EndDate").setText(null == mEndDate? "": Long.toString(mEndDate.getTime()));

		return event;
	}
}
