package com.melvaza.livesite.model.page;

import com.melvaza.livesite.common.util.Hashtable;
import com.melvaza.livesite.common.xml.DOMWrapper;
import com.melvaza.livesite.common.xml.ValidationHandler;
import com.melvaza.livesite.model.property.BaseProperty;

import java.util.Iterator;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Component properties held under a Properties root element. Only direct Datum and Group children
 * count as properties, and there is no External section, so parameter and constant lookups are
 * unsupported.
 */
public class ComponentProperties extends ComponentXML
{
	/**
	 * Fixed so stored serialized forms keep loading; changing it breaks deserialization of older
	 * streams.
	 */
	static final long serialVersionUID = 1102964281272800313L;

	/**
	 * XPath to all properties that are <b>exposed on edit</b> false 
	 * are not exposed
	 */
	private static final String 
	XPATH_EXPOSED_PROPERTIES = "Datum[not(@Exposed='false')] | " +
			   				   "Group[not(@Exposed='false') and Datum[not(@Exposed='false')]]";
	
	/**
	 * A Datum is hidden only when marked Exposed='false'. A Group is hidden when it is marked so,
	 * or when none of its Datum children is exposed, for example a Group whose Datums are all
	 * Exposed='false'.
	 */
	private static final String 
	XPATH_HIDDEN_PROPERTIES = "Datum[@Exposed='false'] | Group[@Exposed='false' or not(Datum[not(@Exposed='false')])]";
	
	/**
	 * XPath to all properties
	 * Specifically any Datum that are NOT a member of a Group.
	 */
	private static final String 
	XPATH_ALL_PROPERTIES = "Datum | Group";
	
	
	private static final String ROOT_NODE = "<Properties([^>]*)>";
	
	public static final String ELEMENT_PROPERTIES = "Properties";
	
	/**
	 * With $1 the root keeps its attributes: <Properties Foo="x"> becomes <Properties
	 * xmlns:xsi=... xsi:noNamespaceSchemaLocation=... Foo="x">.
	 */
	private static final String VALIDATING_ROOT_NODE = 
		"<Properties xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
		"xsi:noNamespaceSchemaLocation=\"http://www.schemas.example/livesite/xsd/component.properties.xsd\" $1>";
	
	/**
	 * The suffix for a cloned properties group 
	 */
	public static final String CLONE_GROUP_SUFFIX = "_P";
	
	
	/**
	 * Constructor
	 */
	public ComponentProperties()
	{
		super(DocumentHelper.createElement(ELEMENT_PROPERTIES));
	}
	
	/**
	 * Constructor
	 * 
	 * @param xml
	 */
	public ComponentProperties(String xml)
	{
		super(xml);
	}
	
	/**
	 * Constructor
	 * 
	 * @param xml
	 */
	public ComponentProperties(Element xml)
	{
		super(xml);
	}
	
	
	/**
	 * Copy Constructor.
	 * 
	 * @param that
	 */
	public ComponentProperties(ComponentProperties that)
	{
		super(that);
	}
	
	/**
	 * @see com.melvaza.livesite.model.page.ComponentXML#setID(java.lang.String)
	 */
	public void setID(String id)
	{
		// The ID is stored as the ComponentID attribute on the root element.
		mComponentXml.addAttribute("ComponentID", id);
	}

	/**
	 * This method returns a list of all the <b>exposed on edit</b> properties.
	 * The list of properties is in the order defined within the component
	 * 
	 * @return The list of BaseProperty objects.
	 */
	public List<BaseProperty> getExposedProperties()
	{
		return getProperties(XPATH_EXPOSED_PROPERTIES);
	}
	
	/**
	 * This method returns a list of all the <b>hidden</b> properties
	 * The list of properties is in the order defined within the component.
	 * 
	 * @return The list of BaseProperty objects.
	 */
	public List<BaseProperty> getHiddenProperties()
	{
		return getProperties(XPATH_HIDDEN_PROPERTIES);
	}
	
	/**
	 * This method returns a list of all the properties.
	 * The list of properties is in the order defined within the component
	 * 
	 * @return The List containing the BaseProperty objects.
	 */
	public List<BaseProperty> getProperties()
	{
		return getProperties(XPATH_ALL_PROPERTIES);
	}
	
	
	/**
	 * This is a wrapper that 
	 * is "hardcoded" to account for all properties available to this 
	 * Component type
	 * 
	 * @return  Returns "true" if there are any properties to be found that
     *          match this Component's definition, "false" otherwise. 
	 */
	public boolean hasProperties()
    {
        // Uses the unfiltered query, so hidden properties count too.
        return(getProperties().size() > 0);
    }
	
	/**
	 * @see com.melvaza.livesite.model.page.Component#validate()
	 */
	public static ValidationHandler validate(String xml)
	{
		return DOMWrapper.validate(xml.replaceFirst(ROOT_NODE, VALIDATING_ROOT_NODE));
	}
	
	/**
	 * PageAttributes holder class
	 * @see com.melvaza.livesite.model.page.Component#calculatePageAttributes(com.melvaza.livesite.model.page.PageAttributes)
	 */
	public void calculatePageAttributes(PageAttributes attributes)
	{
		//grab all your properties
		Iterator<BaseProperty> it = getProperties().iterator();
		while (it.hasNext())
		{
			BaseProperty prop = (BaseProperty) it.next();
			prop.calculatePageAttributes(attributes);
		}
		
	}
	
	

	/**
	 * @see com.melvaza.livesite.model.page.Component#getCloneGroupSuffix()
	 */
	public String getCloneGroupSuffix()
	{
		return CLONE_GROUP_SUFFIX;
	}
	
	public Element toElement()
	{
		return (Element)this.mComponentXml.createCopy();
	}

	public Element toElement(String elementName)
	{
		// The root keeps its name: the rename is ignored with a warning and an unrenamed copy is
		// returned.
		this.mLogger.warn("Renaming the root element is not supported.");
		return toElement();
	}
	
	public Hashtable getInitialParameters()
	{
		// Always throws for properties; callers must not ask for externals here.
		throw new UnsupportedOperationException("Properties cannot have externals.");
	}
	
	public Hashtable getConstants()
	{
		throw new UnsupportedOperationException("Properties cannot have externals.");
	}

}
