package com.melvaza.livesite.model.page;

import com.melvaza.livesite.common.util.Hashtable;
import com.melvaza.livesite.common.xml.DOMWrapper;
import com.melvaza.livesite.common.xml.ValidationHandler;
import com.melvaza.livesite.external.CookieHash;
import com.melvaza.livesite.external.ExternalCall;
import com.melvaza.livesite.external.ParameterHash;
import com.melvaza.livesite.model.property.BaseProperty;
import com.melvaza.livesite.runtime.controller.RuntimeController;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * This class represents a data object. In general it is inherently composed of
 * a collection of properties which can each be accessed by their name.
 */
public class ComponentData extends ComponentXML implements Serializable
{

	/**
	 * Fixed so stored serialized forms keep loading; changing it makes older streams fail to
	 * deserialize.
	 */
	static final long				serialVersionUID				= -3182990095608850780L;

	//the tag name for the data element
	public static final String		ELEMENT_DATA					= "Data";

	/**
	 * XPath to all properties that are <b>exposed on edit</b> false are not
	 * exposed
	 */
	private static final String		XPATH_EXPOSED_PROPERTIES		= "Datum[not(@Exposed='false')] | "
																			+ "Group[not(@Exposed='false') and Datum[not(@Exposed='false')]] | "
																			+ "Controllers/Controller/Parameters/Datum[not(@Exposed='false')] | "
																			+ "Controllers/Controller/Parameters/Group[not(@Exposed='false') and Datum[not(@Exposed='false')]] | "
																			+ "Controllers/Controller/Constants/Datum[@Exposed='true'] | "
																			+ "Controllers/Controller/Constants/Group[(@Exposed='true' and Datum[not(@Exposed='false')]) or (not(@Exposed) and Datum[@Exposed='true'])] | "
																			+ "External/Parameters/Datum[not(@Exposed='false')] | "
																			+ "External/Parameters/Group[not(@Exposed='false') and Datum[not(@Exposed='false')]] | "
																			+ "External/Constants/Datum[@Exposed='true'] | "
																			+ "External/Constants/Group[(@Exposed='true' and Datum[not(@Exposed='false')]) or (not(@Exposed) and Datum[@Exposed='true'])] | "
																			+ "Datum/Generator/Parameters/Datum[not(@Exposed='false')] | "
																			+ "Datum/Generator/Parameters/Group[not(@Exposed='false') and Datum[not(@Exposed='false')]]";

	/**
	 * A Group is hidden when it is marked Exposed='false' or when none of its Datum children is
	 * exposed, including a Group with no Datum at all. Entries under Constants are hidden unless
	 * marked Exposed='true'.
	 */
	private static final String		XPATH_HIDDEN_PROPERTIES			= "Datum[@Exposed='false'] | "
																			+ "Group[@Exposed='false' or not(Datum[not(@Exposed='false')])] | "
																			+ "Controllers/Controller/Parameters/Datum[@Exposed='false'] | "
																			+ "Controllers/Controller/Parameters/Group[@Exposed='false' or not(Datum[not(@Exposed='false')])] | "
																			+ "Controllers/Controller/Constants/Datum[not(@Exposed='true')] | "
																			+ "Controllers/Controller/Constants/Group[ not((@Exposed='true' and Datum[not(@Exposed='false')]) or (not(@Exposed) and Datum[@Exposed='true']))] | "
																			+ "External/Parameters/Datum[@Exposed='false'] | "
																			+ "External/Parameters/Group[@Exposed='false' or not(Datum[not(@Exposed='false')])] | "
																			+ "External/Constants/Datum[not(@Exposed='true')] | "
																			+ "External/Constants/Group[ not((@Exposed='true' and Datum[not(@Exposed='false')]) or (not(@Exposed) and Datum[@Exposed='true']))] | "
																			+ "Datum/Generator/Parameters/Datum[@Exposed='false'] | "
																			+ "Datum/Generator/Parameters/Group[@Exposed='false' or not(Datum[not(@Exposed='false')])]";

	/**
	 * XPath to all properties Specifically any Datum that are NOT a member of a
	 * Group.
	 */
	private static final String		XPATH_ALL_PROPERTIES			= "Datum | Group | "
																			+ "Controllers/Controller/Parameters/Datum | "
																			+ "Controllers/Controller/Parameters/Group | "
																			+ "Controllers/Controller/Constants/Datum | "
																			+ "Controllers/Controller/Constants/Group | "
																			+ "External/Parameters/Datum | "
																			+ "External/Parameters/Group | "
																			+ "External/Constants/Datum | "
																			+ "External/Constants/Group | "
																			+ "Datum/Generator/Parameters/Datum | "
																			+ "Datum/Generator/Parameters/Group";

	/**
	 * The Root Node regular expression for converting a data xml
	 */
	private static final String		ROOT_NODE						= "<Data([^>]*)>";

	//The name of the root node
	public static final String		ROOT_NODE_NAME					= "Data";

	/**
	 * The Root Node XSD regular expression replacement for converting a data
	 * xml
	 */
	private static final String		VALIDATING_ROOT_NODE			= "<Data xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"http://www.schemas.example/livesite/xsd/component.data.xsd\" $1>";

	/**
	 * The suffix for a cloned data group
	 */
	public static final String		CLONE_GROUP_SUFFIX				= "_D";

	/**
	 * This Hashtable contains a map of the property name to its values. This
	 * map is not needed for the xml property representation. If this is an
	 * external data event, the parameters and their values are kept here.
	 */
	protected transient ParameterHash	mParameters						= new ParameterHash();

	// The request associated with this update instance and this update url.
	protected HttpServletRequest	mRequest;

	/**
	 * Constructor
	 */
	public ComponentData()
	{
		// initialize is not run here, so nothing is parsed from the new empty Data element and
		// mParameters stays empty.
		super(DocumentHelper.createElement(ELEMENT_DATA));
		mParameters = new ParameterHash();

	}

	/**
	 * Constructor
	 * 
	 * @param xml
	 */
	public ComponentData(String xml)
	{
		super(xml);
		// Runs after the parent constructor has set mComponentXml, because it reads the
		// Controllers and External elements from it.
		initialize();

	}

	/**
	 * Copy Constructor
	 * 
	 * @param that
	 *            to copy
	 */
	public ComponentData(ComponentData that)
	{
		super(that);
		// The copy shares the source's parameter map rather than a separate one, so changes made
		// through either object are seen by both.
		mParameters = that.mParameters;
	}

	/**
	 * Constructor
	 * 
	 * @param xml
	 */
	public ComponentData(Element xml)
	{
		super(xml);
		initialize();
	}

	/**
	 * Parse the component xml
	 */
	private void initialize()
	{
		//setup those needed parts of the xml
		parseControllers(mComponentXml.element("Controllers"));

		//Initialize Parameters
		mParameters = new ParameterHash();

		//setup an external call object
		Element extn = mComponentXml.element("External");
		// Rules and parameters are set up only when there is an External element; otherwise
		// mParameters stays empty.
		if (null != extn)
		{
			mExternalCall = new ExternalCall();
			mExternalCall.parse(extn);

			//setup the data rules
			parseRules(mComponentXml);

			//Setup initial parameters and constants
			mParameters.putAll(getInitialParameters()); // This must be done first so that the constants are not overridden
			mParameters.putAll(getConstants());
		}
	}

	/**
	 * Get the Initial parameters defined within this data.
	 * 
	 * @return hashtable of the initial parameters
	 */
	public Hashtable getInitialParameters()
	{
		return getInitialParameters(mComponentXml);
	}

	/**
	 * Get the constants defined within this ComponentData instance.
	 * 
	 * @return hashtable of the constants
	 */
	public Hashtable getConstants()
	{
		return getConstants(mComponentXml);
	}

	/**
	 * Set the cookies
	 */
	public void setCookies(CookieHash cookies)
	{
		mCookies = cookies;
	}

	/**
	 * Set the parameters (the parameters)
	 */
	public void setParameters(ParameterHash parameters)
	{
		// The caller's map is kept, not copied, and the merges below write into it. When there is
		// an external call, parameters must not be null.
		mParameters = parameters;

		if (null != mExternalCall)
		{	
			
			//if there is no form of data submitted, make sure all the parameters are initialized
			if(!parameters.isSubmitForm())
			{
				// Defaults are merged only when no form was submitted, so values from a submitted
				// form are left as given.
				mParameters.putAll(getInitialParameters()); 
			}
			// Constants are merged on every call, after any defaults, whether or not a form was
			// submitted.
			mParameters.putAll(getConstants());
		}
	}

	/**
	 * Get the parameters (the parameters)
	 */
	public ParameterHash getParameters()
	{
		return mParameters;
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		mParameters = new ParameterHash();
	}

	/**
	 * Get the ActionController for this action name
	 * 
	 * @param actionName
	 * @return the controller
	 */
	public RuntimeController getRuntimeController(String actionName)
	{
		// Returns null when no controllers were parsed.
		if (null != mControllers)
		{
			return mControllers.get(actionName);
		}
		return null;
	}

	/**
	 * This method returns a list of all the <b>exposed on edit</b> properties.
	 * The list of properties is in the order defined within the component
	 * 
	 * @return The list of BaseProperty objects.
	 */
	public List<BaseProperty> getExposedProperties()
	{
		// A Datum counts unless marked Exposed='false', but under Constants only when marked
		// Exposed='true'. A Group counts only if it also holds an exposed Datum; for example, an
		// unmarked Group under Constants with one Datum marked Exposed='true' is returned, while
		// one holding only unmarked Datums is not.
		return getProperties(XPATH_EXPOSED_PROPERTIES);
	}

	public List<BaseProperty> getHiddenProperties()
	{
		return getProperties(XPATH_HIDDEN_PROPERTIES);
	}

	/**
	 * This method returns a list of all the properties. The list of properties
	 * is in the order defined within the component
	 * 
	 * @return The List containing the BaseProperty objects.
	 */
	public List<BaseProperty> getProperties()
	{
		// Matches direct Datum and Group children plus those under the Controllers and External
		// Parameters or Constants; a Datum nested in a Group is not matched on its own.
		return getProperties(XPATH_ALL_PROPERTIES);
	}

	/**
	 * This is a wrapper that is "hardcoded" to account for all properties
	 * available to this Component type
	 * 
	 * @return Returns "true" if there are any properties to be found that match
	 *         this Component's definition, "false" otherwise.
	 */
	public boolean hasProperties()
	{
		// Uses the unfiltered query, so hidden properties count too.
		return (getProperties().size() > 0);
	}

	/**
	 * @see com.melvaza.livesite.model.page.Component#validate()
	 */
	public static ValidationHandler validate(String xml)
	{
		// Only the first match is rewritten, and $1 keeps the root's own attributes: <Data
		// Foo="x"> becomes <Data xmlns:xsi=... xsi:noNamespaceSchemaLocation=... Foo="x">, so the
		// document is checked against the component data schema. xml must not be null.
		return DOMWrapper.validate(xml.replaceFirst(ROOT_NODE, VALIDATING_ROOT_NODE));
	}

	protected void finalize() throws Throwable
	{
		// The map may be shared, so only this reference is dropped; super.finalize always runs.
		try
		{
			//release the parameter map
			mParameters = null;
		}
		finally
		{
			super.finalize();
		}
	}

	public String toString()
	{
		StringBuffer buff = new StringBuffer();
		buff.append(this.getClass().getName()).append("\n");
		// External data lists the call and each parameter as [name]=[value]; other data uses the
		// parent's text.
		if (null != mExternalCall)
		{
			buff.append("ExternalCall:\n  ").append(mExternalCall.toString()).append("\n");

			buff.append("Parameters:\n");
			Enumeration e = mParameters.keys();
			while (e.hasMoreElements())
			{
				String key = (String)e.nextElement();
				// The cast selects append(Object), so a null value prints as null.
				buff.append("[").append(key).append("]=[").append((Object)mParameters.get(key)).append("]\n");

			}
		}
		else
		{
			buff.append(super.toString());
		}
		return buff.toString();
	}

	/**
	 * Returns the request.
	 * 
	 * @return HttpServletRequest
	 */
	public HttpServletRequest getRequest()
	{
		return mRequest;
	}

	/**
	 * Sets the request.
	 * 
	 * @param request
	 *            The request to set
	 */
	public void setRequest(HttpServletRequest request)
	{
		mRequest = request;
	}

	/**
	 * @see com.melvaza.livesite.model.page.Component#getIsExternal()
	 */
	public boolean getIsExternal()
	{
		return null != mExternalCall;
	}

	/**
	 * PageAttributes holder class
	 * 
	 * @see com.melvaza.livesite.model.page.Component#calculatePageAttributes(com.melvaza.livesite.model.page.PageAttributes)
	 */
	public void calculatePageAttributes(PageAttributes attributes)
	{
		//grab all your properties
		Iterator<BaseProperty> it = getProperties().iterator();
		// Every property, hidden ones included, contributes in document order.
		while (it.hasNext())
		{
			BaseProperty prop = (BaseProperty)it.next();
			prop.calculatePageAttributes(attributes);
		}

	}

	/**
	 * @see com.melvaza.livesite.model.page.Component#getCloneGroupSuffix()
	 */
	public String getCloneGroupSuffix()
	{
		// Data groups use _D and properties groups use _P, so a clone suffix shows which kind the
		// group came from.
		return CLONE_GROUP_SUFFIX;
	}

	/**
	 * @see com.melvaza.livesite.model.page.Component#toElement()
	 */
	public Element toElement()
	{
		// dom4j createCopy gives a deep copy with no parent, so callers cannot change this
		// component's XML through it.
		return (Element)mComponentXml.createCopy();
	}

	/**
	 * @see com.melvaza.livesite.model.page.Component#toElement(java.lang.String)
	 */
	public Element toElement(String elementName)
	{
		// Always throws; ComponentProperties instead logs a warning and returns an unrenamed copy.
		throw new UnsupportedOperationException("Renaming element is not supported in component data");
	}

}
