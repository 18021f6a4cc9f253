/*
 * Supplies shared helpers for classes that implement ExternalIfc. It keeps the site, user and
 * cookie table handed in through the setters, and builds the XML that externals return. The
 * document factories produce an empty document, an <External> root (empty, wrapped around a string
 * fragment, or holding an imported Node) or an <Options> root. The other helpers attach Event,
 * Group, Datum, Date and Option elements to such documents. ExternalException is thrown here
 * without a throws clause, so it is unchecked and callers are not forced to catch parse failures.
 */
package com.melvaza.livesite.external;

import com.melvaza.livesite.common.util.Hashtable;
import com.melvaza.livesite.common.xml.DOMWrapper;
import com.melvaza.livesite.enduser.EndUserIfc;
import com.melvaza.livesite.model.EndUserSite;
import com.melvaza.livesite.runtime.servlet.RequestUtils;
import com.melvaza.livesite.system.Constants;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Calendar;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXParseException;

public abstract class BaseExternal implements ExternalIfc
{
    private static final String EXTERNAL_XML =        "<External/>";
    private static final String OPTIONS_XML =         "<Options/>";
    private static final String EXTERNAL_XML_START =  "<External>";
    private static final String EXTERNAL_XML_END =    "</External>";

    private EndUserSite             mSite = null;
    private EndUserIfc              mUser = null;
    /**
     * Starts as an empty table, so getCookies returns a usable table even if setCookies is never
     * called; setCookies replaces the reference rather than copying entries.
     */
    private Hashtable               mCookies = new Hashtable();
    protected final Log             mLogger = LogFactory.getLog(getClass());

    //--------------------------------------------------------------------------
    public void setSite(EndUserSite s)
    {
        mSite = s;
    }
    protected EndUserSite getSite()
    {
        return mSite;
    }

    //--------------------------------------------------------------------------
    public void setUser(EndUserIfc u)
    {
        mUser = u;
    }
    protected EndUserIfc getUser()
    {
        return mUser;
    }

    //--------------------------------------------------------------------------
    public void setCookies(Hashtable c)
    {
        mCookies = c;
    }
    protected Hashtable getCookies()
    {
        return mCookies;
    }
    
    
    /**
     * When the "RequestHeaders" key is absent, a new empty RequestHeaders is returned but not
     * stored in params, so changes made to it are not seen by later calls.
     */
    protected RequestHeaders getRequestHeaders(Hashtable params)
    {
        if (params.containsKey("RequestHeaders"))
        {
            return (RequestHeaders) params.get("RequestHeaders");
        }
        else
        {
            return new RequestHeaders();
        }
    }
    

    //--------------------------------------------------------------------------
    protected Document getEmptyDoc()
    {
        return new DOMWrapper().getDocument();
    }
    protected Document getEmptyExternalDoc()
    {
        try
        {
            return new DOMWrapper(EXTERNAL_XML).getDocument();
        }
        catch (SAXParseException e)
        {
            throw new ExternalException("Failed to load empty Data Document.", e);
        }
    }
    protected Document getExternalDoc(String xmlContent) throws ExternalException
    {
        try
        {
            // The fragment is wrapped in External tags before parsing, so several top-level
            // elements are accepted: "<A/><B/>" becomes "<External><A/><B/></External>". The
            // fragment must still be well formed, or the SAXParseException is rethrown as
            // ExternalException.
            return new DOMWrapper(EXTERNAL_XML_START + xmlContent + EXTERNAL_XML_END).getDocument();
        }
        catch (SAXParseException e)
        {
            throw new ExternalException("Failed to load Data Document with passed xml content.", e);
        }
    }
    protected Document getExternalDoc(Node node) throws ExternalException
    {
        try
        {
            DOMWrapper dom = new DOMWrapper(EXTERNAL_XML);
            dom.importNode(".", node);
            return dom.getDocument();
        }
        catch (SAXParseException e)
        {
            throw new ExternalException("Failed to load Data Document with passed Node.", e);
        }
    }
    protected Document getOptionsDoc() throws ExternalException
    {
        try
        {
            return new DOMWrapper(OPTIONS_XML).getDocument();
        }
        catch (SAXParseException e)
        {
            throw new ExternalException("Failed to load empty Options Document.", e);
        }
    }
    protected void appendOption(Document options, String display, String value)
    {
        // Builds an Option holding a Display child and then a Value child, then attaches it under
        // the document element, so repeated calls list options in call order.
        DOMWrapper dom = new DOMWrapper(options);
        Node optionNode = dom.createElement("Option");
        Node displayNode = dom.createElement("Display", display);
        Node valueNode = dom.createElement("Value", value);
        dom.appendChild(optionNode, ".", displayNode);
        dom.appendChild(optionNode, ".", valueNode);
        dom.appendChild(dom.getDocumentElement(), ".", optionNode);
    }

    //--------------------------------------------------------------------------
    protected Connection getConnection(String pool) throws SQLException
    {
        return RequestUtils.getConnection(pool);
    }

    //--------------------------------------------------------------------------
    protected Element createEvent(Document doc, String name)
    {
        // Unlike createGroup, the Event is appended straight to the document element, so the
        // document must already have a root, such as one from getEmptyExternalDoc.
        Element event = doc.createElement("Event");
        event.setAttribute("Name", name);
        doc.getDocumentElement().appendChild(event);
        return event;
    }

    //--------------------------------------------------------------------------
    protected Element createGroup(Document doc, String name)
    {
        // The Group is returned unattached, and the caller must append it wherever it belongs.
        Element group = doc.createElement("Group");
        group.setAttribute("Name", name);
        return group;
    }

    //--------------------------------------------------------------------------
    // Convenience methods for adding DATUM to GROUP elements
    //--------------------------------------------------------------------------
    protected void createDatum(Element group, String name, String value)
    {
        // A null value is written as the text "null" rather than skipped, so the Datum is always
        // present; this overload appends it to the group.
        if (value == null) value = "null";

        Element datum = group.getOwnerDocument().createElement("Datum");
        datum.setAttribute("Name", name);
        datum.appendChild( group.getOwnerDocument().createTextNode(value) );
        group.appendChild(datum);
    }

    //--------------------------------------------------------------------------
    protected Element createDatum(Document doc, String name, String value)
    {
        // Same null handling as the Element overload, but the Datum is only created in doc and
        // returned unattached.
        if (value == null) value = "null";
        
        Element datum = doc.createElement("Datum");
        datum.setAttribute("Name", name);
        datum.appendChild(doc.createTextNode(value));
        return datum;
    }
    
    //--------------------------------------------------------------------------
    protected void createDatum(Element group, String name, Calendar cal)
    {
        Element datum = group.getOwnerDocument().createElement("Datum");
        datum.setAttribute("Name", name);
        datum.appendChild( createDate(group.getOwnerDocument(), cal) );
        group.appendChild(datum);
    }
    
    //--------------------------------------------------------------------------
    protected Element createDatum(Document doc, String name, Calendar cal)
    {
        Element datum = doc.createElement("Datum");
        datum.setAttribute("Name", name);
        datum.appendChild(createDate(doc, cal));
        return datum;
    }
    
    //--------------------------------------------------------------------------
    private Element createDate(Document doc, Calendar cal)
    {
        Element date = doc.createElement("Date");
        // Calendar.MONTH is zero-based, so January (0) is written as 1 and December (11) as 12.
        long    month = (long) (cal.get(Calendar.MONTH) + 1);
        long    day = (long) cal.get(Calendar.DAY_OF_MONTH);
        long    year = (long) cal.get(Calendar.YEAR);
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so subtracting one gives Sunday = 0
        // through Saturday = 6.
        long    doweek = (long) (cal.get(Calendar.DAY_OF_WEEK) - 1);
        // Calendar.HOUR is the 12-hour field, 0 to 11, with AM_PM kept separately. Both 00:30 and
        // 12:30 read as HOUR 0, and the check below turns both into 12 for a 1 to 12 clock.
        long    hour = (long) cal.get(Calendar.HOUR);
        long    minute = (long) cal.get(Calendar.MINUTE);
        String  ampm = cal.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM";

        // Adjust zero-based data
        if (hour == 0) hour = 12;

        // Set element attributes
        date.setAttribute("ShowTime", Constants.TRUE);
        date.setAttribute("Month", Long.toString(month));
        date.setAttribute("Day", Long.toString(day));
        date.setAttribute("Year", Long.toString(year));
        date.setAttribute("DayOfWeek", Long.toString(doweek));
        date.setAttribute("Hour", Long.toString(hour));
        date.setAttribute("Minute", Long.toString(minute));
        date.setAttribute("AMPM", ampm);

        return date;
    }

    protected Element createOption(Document doc, String value, String display)
    {
        // Only value is replaced by "null". The argument order is (value, display), the reverse of
        // appendOption, though both emit Display before Value; unlike appendOption, the Option is
        // returned unattached.
        if (value == null) value = "null";
        
        Element option = doc.createElement("Option");
        Element eDisplay = doc.createElement("Display");
        eDisplay.appendChild(doc.createTextNode(display));
        option.appendChild(eDisplay);
        Element eValue = doc.createElement("Value");
        eValue.appendChild(doc.createTextNode(value));
        option.appendChild(eValue);
        return option;
    }
    
}
