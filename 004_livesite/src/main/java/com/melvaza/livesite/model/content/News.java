/*
 * Adds a news item's location and date to the inherited content model, and writes both as child
 * elements when the item is turned into XML.
 */
package com.melvaza.livesite.model.content;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

public class News extends Content
{
    private static final long serialVersionUID = 1L;

    /*
     * Location
     */
    private String mLocation = null;
    public void setLocation(String pLocation)
    {
        mLocation = pLocation;
    }
    public String getLocation()
    {
        return mLocation;
    }

    /*
     * Date
     */
    private Date mDate = null;
    public void setDate(Date pDate)
    {
        mDate = pDate;
    }
    public Date getDate()
    {
        return mDate;
    }

    @Override
    public Element toElement()
    {
        return super.toElement();
    }

    @Override
    public Element toElement(String elementName)
    {
        Element business = super.toElement(elementName);
        business.addElement("Location").setText(StringUtils.defaultString(mLocation));
        // The date is written as milliseconds since the epoch, so a date one second past the epoch
        // gives "1000". A null date still produces the element, with empty text, as a null
        // location does above.
        business.addElement("Date").setText((mDate == null) ? "" : Long.toString(mDate.getTime()));

        return business;
    }
}
