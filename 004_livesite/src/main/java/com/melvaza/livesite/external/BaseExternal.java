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

/**
 * Common base for externals. Site, user and cookies are injected before execute, and each may
 * still be null.
 */
public abstract class BaseExternal implements ExternalIfc
{
	//~ Static variables/initializers ------------------------------------------
	/**
	 * The base Data element
	 */
	private static final String EXTERNAL_XML = "<External/>"; //$NON-NLS-1$

	/**
	 * An empty options element
	 */
	private static final String OPTIONS_XML = "<Options/>"; //$NON-NLS-1$

	/**
	 * XML start marker
	 */
	private static final String EXTERNAL_XML_START = "<External>"; //$NON-NLS-1$

	/**
	 * XML end marker
	 */
	private static final String EXTERNAL_XML_END = "</External>"; //$NON-NLS-1$

	//~ Instance fields --------------------------------------------------------
	private EndUserSite mSite = null;
	private EndUserIfc mUser = null;
	/**
	 * Starts empty, but setCookies may replace it with null, so getCookies can return null.
	 */
	private Hashtable mCookies = new Hashtable();
    /**
     * Uses the runtime class, so each subclass logs under its own name.
     */
    protected final Log mLogger = LogFactory.getLog(getClass());

	//~ Methods ----------------------------------------------------------------
	/**
	 * @see
	 * com.melvaza.livesite.external.ExternalIfc#setSite(com.melvaza.livesite.model.EndUserSite)
	 */
	public void setSite(EndUserSite s)
	{
		mSite = s;
	}

	/**
	 * Get the site on which this external is running
	 *
	 * @return the EndUserSite
	 */
	protected EndUserSite getSite()
	{
		return mSite;
	}

	/**
	 * @see
	 * com.melvaza.livesite.external.ExternalIfc#setUser(com.melvaza.livesite.enduser.EndUserIfc)
	 */
	public void setUser(EndUserIfc u)
	{
		mUser = u;
	}

	/**
	 * Get the user, if there is one, for the logged in visitor.
	 * 
	 * @return the EndUserIfc
	 */
	protected EndUserIfc getUser()
	{
		return mUser;
	}

	/**
	 * @see
	 * com.melvaza.livesite.external.ExternalIfc#setCookies(com.melvaza.livesite.common.util.Hashtable)
	 */
	public void setCookies(Hashtable c)
	{
		mCookies = c;
	}

	protected Hashtable getCookies()
	{
		return mCookies;
	}

	/**
	 * @param parameters  Hashtable of request parameters, may not be null
	 *
	 * @return the RequestHeaders
	 */
	protected RequestHeaders getRequestHeaders(Hashtable parameters)
	{
		// parameters must not be null. A stored value under "RequestHeaders" must be a
		// RequestHeaders, or the cast fails. When that key is absent, a new empty instance is
		// returned each time.
		if (parameters.containsKey("RequestHeaders"))
		{
			return (RequestHeaders) parameters.get("RequestHeaders");
		}

		return new RequestHeaders();
	}

	/**
	 * Create and return an empty data document (no entities, all of the
	 * content)
	 *
	 * @return an empty, valid webx document
	 */
	protected Document getEmptyDoc()
	{
		// Nothing is parsed here, so unlike the other builders this cannot throw.
		return new DOMWrapper().getDocument();
	}

	/**
	 * Create and return an empty Data document (no entities, all of the
	 * content) with the topmost element being &lt;External/&gt.
	 *
	 * @return an empty, valid Letters-style data document
	 */
	protected Document getEmptyExternalDoc()
	{
		try
		{
			return new DOMWrapper(EXTERNAL_XML).getDocument();
		}
		catch (SAXParseException e)
		{
			// The checked parse failure is rethrown as the unchecked ExternalException.
			throw new ExternalException("Failed to load empty Data Document.", e);
		}
	}

	/**
	 * Create &lt;External&gt;xmlContent&lt;/External&gt;
	 *
	 * @param xmlContent
	 *
	 * @return a Letters Data Document with the given content
	 *
	 * @throws ExternalException
	 */
	protected Document getExternalDoc(String xmlContent)
		throws ExternalException
	{
		try
		{
			// xmlContent is inserted unescaped and must be a well-formed fragment. It may contain
			// several siblings: "<A/><B/>" gives "<External><A/><B/></External>". A null argument
			// becomes the text "null" through string concatenation.
			return new DOMWrapper(EXTERNAL_XML_START + xmlContent + EXTERNAL_XML_END).getDocument();
		}
		catch (SAXParseException e)
		{
			throw new ExternalException("Failed to load Data Document with passed xml content.", e);
		}
	}

	/**
	 * Make an &lt;External&gt; document and append the given node to it
	 *
	 * @param node
	 *
	 * @return a New Document containing node as it's root element's child
	 *
	 * @throws ExternalException
	 */
	protected Document getExternalDoc(Node node)
		throws ExternalException
	{
		try
		{
			DOMWrapper dom = new DOMWrapper(EXTERNAL_XML);
			// The node is imported at the "." path, which places it under the new External root.
			dom.importNode(".", node);

			return dom.getDocument();
		}
		catch (SAXParseException e)
		{
			throw new ExternalException("Failed to load Data Document with passed Node.", e);
		}
	}

	/**
	 * Create and return an empty options xml document.
	 *
	 * @return
	 *
	 * @throws ExternalException
	 */
	protected Document getOptionsDoc()
		throws ExternalException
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

	/**
	 * Append an Option element as a child of Options with the given data.
	 *
	 * @param options The Options Document
	 * @param display the Display Value
	 * @param value the Option Value
	 */
	protected void appendOption(Document options, String display, String value)
	{
		// The wrapper works on the given document, so the Option is added to the caller's document
		// in place.
		DOMWrapper dom = new DOMWrapper(options);
		Node optionNode = dom.createElement("Option");
		Node displayNode = dom.createElement("Display", display);
		Node valueNode = dom.createElement("Value", value);
		dom.appendChild(optionNode, ".", displayNode);
		dom.appendChild(optionNode, ".", valueNode);
		// The Option is filled with Display and Value before it is attached, so children keep the
		// order Display, Value.
		dom.appendChild(dom.getDocumentElement(), ".", optionNode);
	}

	/**
	 * Get the database connection for the given pool name
	 *
	 * @return the database connection
	 */
	protected Connection getConnection(String pool)
		throws SQLException
	{
		return RequestUtils.getConnection(pool);
	}

	/**
	 * Create an "Event" element with the given name, add it to the
	 * document and return it.
	 *
	 * @param doc Document to create the event in
	 * @param name Event Name
	 *
	 * @return The New Event Node
	 */
	protected Element createEvent(Document doc, String name)
	{
		Element event = doc.createElement("Event");
		event.setAttribute("Name", name);
		// doc must already have a document element. Each event is appended after any existing
		// children.
		doc.getDocumentElement().appendChild(event);

		return event;
	}

	/**
	 * Create a "Group" element, set the name, and return it. The group is
	 * not added to the document.
	 *
	 * @param doc the Document in which to create the group
	 * @param name Group Name
	 *
	 * @return new Group Elem
	 */
	protected Element createGroup(Document doc, String name)
	{
		// The group is created in doc but not attached; the caller must append it.
		Element group = doc.createElement("Group");
		group.setAttribute("Name", name);

		return group;
	}

	/**
	 * Create a datum element from the given values and add it to the
	 * specified group element
	 *
	 * @param group Element
	 * @param name Name
	 * @param value Value
	 */
	protected void createDatum(Element group, String name, String value)
	{
		if (value == null)
		{
			// A null value is written as the literal text "null", not as an empty element.
			value = "null";
		}

		Element datum = group.getOwnerDocument().createElement("Datum");
		datum.setAttribute("Name", name);
		datum.appendChild(group.getOwnerDocument().createTextNode(value));
		group.appendChild(datum);
	}

	/**
	 * Create a datum element from the given values in the specified
	 * document and return it
	 *
	 * @param doc Document owning the datum
	 * @param name Name
	 * @param value Value
	 */
	protected Element createDatum(Document doc, String name, String value)
	{
		if (value == null)
		{
			value = "null";
		}

		Element datum = doc.createElement("Datum");
		datum.setAttribute("Name", name);
		datum.appendChild(doc.createTextNode(value));

		return datum;
	}

	/**
	 * Create a datum element from the given values and add it to the
	 * specified group element
	 *
	 * @param group Element
	 * @param name Name
	 * @param cal Calendar
	 */
	protected void createDatum(Element group, String name, Calendar cal)
	{
		Element datum = group.getOwnerDocument().createElement("Datum");
		datum.setAttribute("Name", name);
		datum.appendChild(createDate(group.getOwnerDocument(), cal));
		group.appendChild(datum);
	}

	/**
	 * Create a datum element from the given values in the specified
	 * document and return it
	 *
	 * @param doc Document returning
	 * @param name name
	 * @param cal calendar
	 * 
	 * @return an element, non-null
	 */
	protected Element createDatum(Document doc, String name, Calendar cal)
	{
		Element datum = doc.createElement("Datum");
		datum.setAttribute("Name", name);
		// cal must not be null, because createDate reads fields from it directly.
		datum.appendChild(createDate(doc, cal));

		return datum;
	}

	/**
	 * Create a DateTag element from the given datetime and return it.
	 *
	 * @param doc Document that returned date will belong to
	 * @param cal Calendar
	 *
	 * @return a Date element
	 */
	private Element createDate(Document doc, Calendar cal)
	{
		Element date = doc.createElement("Date");
		// Calendar.MONTH is zero-based, so January (0) is written as 1.
		long month = 1 + cal.get(Calendar.MONTH);
		long day = cal.get(Calendar.DAY_OF_MONTH);
		long year = cal.get(Calendar.YEAR);
		// DAY_OF_WEEK runs from 1 (Sunday) to 7, so DayOfWeek runs from 0 (Sunday) to 6.
		long doweek = cal.get(Calendar.DAY_OF_WEEK) - 1;
		// HOUR is the 12-hour field, 0 to 11; together with AMPM it encodes the time.
		long hour = cal.get(Calendar.HOUR);
		long minute = cal.get(Calendar.MINUTE);
		String ampm = ((cal.get(Calendar.AM_PM) == 0) ? "AM" : "PM"); //$NON-NLS-1$ //$NON-NLS-2$
		// Midnight and noon read 0 from HOUR and are shown as 12: 00:30 gives Hour 12 AM, and
		// 12:15 gives Hour 12 PM.
		if (hour == 0)
		{
			hour = 12;
		}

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

	/**
	 * Return a new option element
	 *
	 * @param doc owner document for option element
	 * @param value option value
	 * @param display option display value
	 * 
	 * @return an Element, non-null
	 */
	protected Element createOption(Document doc, String value, String display)
	{
		// Parameter order here is value then display, the reverse of appendOption. Only value is
		// replaced by "null"; display is passed through as given.
		if (value == null)
		{
			value = "null";
		}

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
