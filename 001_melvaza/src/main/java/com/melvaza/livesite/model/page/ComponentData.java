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
 * A class that describes the item in LiveSite that holds property values and
 * Controller configurations for the component.
 */
public class ComponentData extends ComponentXML implements Serializable
    {
    /**
     * Element name for the data
     */
    public static final String ELEMENT_DATA = "Data";
    
    static final long serialVersionUID = -3182990095608850780L;
    
    /** 
     * XPath expression used when searching for exposed properties
     */
    private static final String XPATH_EXPOSED_PROPERTIES = 
    //data
        "Datum[not(@Exposed='false')] | " +
        "Group[not(@Exposed='false') and Datum[not(@Exposed='false')]] | " +
    //controllers
        "Controllers/Controller/Parameters/Datum[not(@Exposed='false')] | " +
        "Controllers/Controller/Parameters/Group[not(@Exposed='false') and Datum[not(@Exposed='false')]] | " + 
        "Controllers/Controller/Constants/Datum[@Exposed='true'] | " +        
        "Controllers/Controller/Constants/Group[(@Exposed='true' and Datum[not(@Exposed='false')]) or (not(@Exposed) and Datum[@Exposed='true'])] | " +
    //external call
        "External/Parameters/Datum[not(@Exposed='false')] | " +
        "External/Parameters/Group[not(@Exposed='false') and Datum[not(@Exposed='false')]] | " +
        "External/Constants/Datum[@Exposed='true'] | " +
        "External/Constants/Group[(@Exposed='true' and Datum[not(@Exposed='false')]) or (not(@Exposed) and Datum[@Exposed='true'])] | "  +
        //generator
        "Datum/Generator/Parameters/Datum[not(@Exposed='false')] | " +
        "Datum/Generator/Parameters/Group[not(@Exposed='false') and Datum[not(@Exposed='false')]]";        

    /**
     * This is the complement of the exposed query, path by path. Data and Parameters entries are
     * exposed unless Exposed='false'. Constants entries are hidden unless Exposed='true'. A Group
     * is exposed only if it also holds at least one exposed Datum. For example, a Constants Group
     * with no Exposed attribute whose Datum children lack Exposed is hidden.
     */
    private static final String XPATH_HIDDEN_PROPERTIES =
    //data
        "Datum[@Exposed='false'] | " +
        "Group[@Exposed='false' or not(Datum[not(@Exposed='false')])] | " +
    //controllers
        "Controllers/Controller/Parameters/Datum[@Exposed='false'] | " +
        "Controllers/Controller/Parameters/Group[@Exposed='false' or not(Datum[not(@Exposed='false')])] | " + 
        "Controllers/Controller/Constants/Datum[not(@Exposed='true')] | " +        
        "Controllers/Controller/Constants/Group[ not((@Exposed='true' and Datum[not(@Exposed='false')]) or (not(@Exposed) and Datum[@Exposed='true']))] | " +
    //external call
        "External/Parameters/Datum[@Exposed='false'] | " +
        "External/Parameters/Group[@Exposed='false' or not(Datum[not(@Exposed='false')])] | " +
        "External/Constants/Datum[not(@Exposed='true')] | " +
        "External/Constants/Group[ not((@Exposed='true' and Datum[not(@Exposed='false')]) or (not(@Exposed) and Datum[@Exposed='true']))] | "  +
        //generator
        "Datum/Generator/Parameters/Datum[@Exposed='false'] | " +
        "Datum/Generator/Parameters/Group[@Exposed='false' or not(Datum[not(@Exposed='false')])]";

    /**
     * This is the union of the same places with no Exposed filter. getProperties, hasProperties
     * and calculatePageAttributes use it.
     */
    private static final String XPATH_ALL_PROPERTIES =      
        //data
        "Datum | " +
        "Group | " +
    //controllers
        "Controllers/Controller/Parameters/Datum | " +
        "Controllers/Controller/Parameters/Group | " + 
        "Controllers/Controller/Constants/Datum | " +        
        "Controllers/Controller/Constants/Group | " +
    //external call
        "External/Parameters/Datum | " +
        "External/Parameters/Group | " +
        "External/Constants/Datum | " +
        "External/Constants/Group | "  +
        //generator
        "Datum/Generator/Parameters/Datum | " +
        "Datum/Generator/Parameters/Group";        

    
    /**
     * Group 1 captures everything between "<Data" and ">", so the original attributes can be put
     * back after the schema attributes.
     */
    private static final String ROOT_NODE = "<Data([^>]*)>";
    
    public static final String ROOT_NODE_NAME = "Data";
    
    /**
     * $1 re-inserts the captured attributes. For example, <Data a="1"> becomes <Data xmlns:xsi=...
     * xsi:noNamespaceSchemaLocation=... a="1">, and <Data/> keeps its closing slash as " />".
     */
    private static final String VALIDATING_ROOT_NODE = 
                                    "<Data " +
                                        "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                                        "xsi:noNamespaceSchemaLocation=\"http://www.melvaza.com/livesite/xsd/component.data.xsd\" $1>";

    /**
     * Transient: it is not serialized; readObject gives a deserialized instance a new empty hash.
     */
    protected transient ParameterHash mParameters = new ParameterHash();

    
    protected HttpServletRequest mRequest;
    
    /**
     * Default constructor
     * Creates an empty data document
     */
    public ComponentData()
        {
        // The root is an empty Data element with no Controllers or External, and initialize is not
        // called.
        super(DocumentHelper.createElement(ROOT_NODE_NAME));
        mParameters = new ParameterHash();
        }

    /**
     * Constructs a new ComponentData from the provided string XML
     * @param xml
     */
    public ComponentData(final String xml)
        {
        super(xml);
        if (mLogger.isDebugEnabled())
            {
            mLogger.debug("instance from element " + xml);
            }
        initialize();
        }

    /**
     * Copy constructor
     * 
     * @param that copy from
     */
    public ComponentData(ComponentData that)
        {
        super(that);
        // Both objects hold the same ParameterHash, so a put through either one is seen by the
        // other.
        this.mParameters = that.mParameters;
        }

    /**
     * Creates the ComponentData object from an XML element
     * @param xml
     */
    public ComponentData(final Element xml)
        {
        super(xml);
        if (mLogger.isDebugEnabled())
            {
            mLogger.debug("instance from element " + xml);
            }
        initialize();
        }

    /** Initialize the object */
    private void initialize()
        {
        // initialize Controllers
        parseControllers(mComponentXml.element("Controllers"));

        // initialize Cached Parameters
        mParameters = new ParameterHash();

        // populate parameters hashtable
        Element external = mComponentXml.element("External");
        // Only an External element creates the ExternalCall, parses the rules and seeds the
        // parameters. Without one, the parameters stay empty.
        if (null != external)
            {
            mExternalCall = new ExternalCall();
            mExternalCall.parse(external);
            parseRules(mComponentXml);
            // update cached parameters from ExternalCall vars
            mParameters.putAll(getInitialParameters());
            // Constants are added after the initial parameters, so a constant replaces an initial
            // value with the same key.
            mParameters.putAll(getConstants());
            }
        }

	/**
	 * Get the initial parameters.
	 *
	 * @return Hashtable Returns the initial parameters.
	 */
	@Override
	public Hashtable getInitialParameters()
		{
		// Read from the current XML on every call, so edits to the element are reflected.
		return getInitialParameters(mComponentXml);
		}



	/**
	 * Get the constants.
	 *
	 * @return Hashtable Returns the constants.
	 */
	@Override
	public Hashtable getConstants()
		{
		return getConstants(mComponentXml);
		}

    /**
     * Set the cookies used by the Controllers
     * @param cookies
     */
    public void setCookies(final CookieHash cookies)
        {
        this.mCookies = cookies;
        }


    /**
     * Sets the parameters for this ComponentData object
     * @param params
     */
    public void setParameters(final ParameterHash params)     
        {
        // if it is an external,
        // we need to add the main ext params
        this.mParameters = params;
        // The caller's hash is kept by reference, and defaults and constants are written into it.
        if (null != this.mExternalCall)
            {    
            // On a submitted form the defaults are skipped so they do not overwrite submitted
            // values. Constants are added either way and replace any submitted value with the same
            // key.
            if (!params.isSubmitForm())
                {
                // get defaults
                this.mParameters.putAll(getInitialParameters());
                }

            // get constants
            this.mParameters.putAll(getConstants());
            }
        }

    /**
     * Getter for the parameters for the content
     * @return parameters
     */
    public ParameterHash getParameters()
        {
        return this.mParameters;
        }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
        {
        in.defaultReadObject();
        mParameters = new ParameterHash();
        }

    
    /**
     * Retrieves the RuntimeController registered under the specified key.
     * @param actionName the key of the controller to get.
     * @return the RuntimeController with the specified <code>actionName</code>,
     *         or <em>null</em> if there is none.
     */
    @Override
    public RuntimeController getRuntimeController(final String actionName)
        {
        // Null when no controllers were parsed or none is registered under actionName.
        RuntimeController registered = null;
        if (null != mControllers)
            {
            registered = mControllers.get(actionName);
            }
        return registered;
        }

    
    /**
     * Returns a list of all properties marked as exposed.
     * 
     */
    @Override
    public List<BaseProperty> getExposedProperties()
        {
        return this.getProperties(XPATH_EXPOSED_PROPERTIES);
        }
    
    
    /** 
     * Returns a list of all hidden properties.
     */
    @Override
    public List<BaseProperty> getHiddenProperties()
        {
        return this.getProperties(XPATH_HIDDEN_PROPERTIES);
        }

    /** 
     * Returns a list of all properties.
     * 
     */
    @Override
    public List<BaseProperty> getProperties()
        {
        return this.getProperties(XPATH_ALL_PROPERTIES);
        }
    
    /**
     * Whether this object has properties
     */
    @Override
    public boolean hasProperties()
        {
        // Runs the full all-properties query and builds the list on every call.
        return (this.getProperties().size() > 0);
        }
    
    /**
     * Validates the XML against the component data schema
     * @param xml the XML to validate
     * @return the results of validation
     */
    public static ValidationHandler validate(final String xml)
        {
        // Only the first Data tag is rewritten, so the schema location is attached to the root and
        // not to a nested Data element.
        return DOMWrapper.validate(xml.replaceFirst(ROOT_NODE,VALIDATING_ROOT_NODE));
        }
    
    /**
     * Cleanup
     */
    @Override
    protected void finalize() throws Throwable
        {
        // The hash may be shared, so only this reference is dropped; super.finalize always runs.
        try
            {
            this.mParameters = null;
            }
        finally
            {
            super.finalize();
            }
        }

    /**
     * Override {@link Object}.toString
     */
    @Override
    public String toString()
        {
        StringBuffer buff = new StringBuffer();
        buff.append(this.getClass().getName()).append("\n");
        
        // Parameters are listed only for external components; others use the parent's text.
        if (null != mExternalCall)
            {
            buff.append("ExternalCall:\n  ").append(mExternalCall.toString()).append("\n");
            buff.append("Parameters:\n");
            Enumeration e = mParameters.keys();
            while (e.hasMoreElements())
                {
                String key = (String)e.nextElement();
                buff.append("[").append(key).append("]=[").append(mParameters.get(key)).append("]\n");
                }
            }
        else
            {
            buff.append(super.toString());
            }
        return buff.toString();
        }

    /**
     * Getter for the HTTP request
     * @return the HTTP request
     */
    public HttpServletRequest getRequest()
        {
        return mRequest;
        }

    /**
     * Setter for the HTTP request
     * @param request HTTP request to set
     */
    public void setRequest(final HttpServletRequest request)
        {
        this.mRequest = request;
        }

    /**
     * @return Returns the isExternal.
     */
    public boolean getIsExternal()
        {
        // True exactly when an External element was parsed by initialize, or mExternalCall was
        // otherwise set.
        return null != this.mExternalCall;
        }

    /**
     * Each property adds its contribution to the same attributes object, in the order the
     * all-properties query returns them.
     */
    public void calculatePageAttributes(final PageAttributes attributes)
        {
        Iterator it = this.getProperties().iterator();
        while (it.hasNext()) // for all properties
            {
            BaseProperty prop = (BaseProperty)it.next();
            prop.calculatePageAttributes(attributes);
            }
        }

    /**
     * Suffix used for cloned group
     */
    @Override
    public String getCloneGroupSuffix()
    {
        return CLONE_GROUP_SUFFIX;
    }
    
    /**
     * Suffix used for cloned group
     */
    public static final String CLONE_GROUP_SUFFIX = "_D"; 
    
    

    /** {@inheritDoc} */
    @Override
    public Element toElement()
        {
        // Returns a copy, so callers can edit the result without changing this data.
        return mComponentXml.createCopy();
        }

    /** {@inheritDoc} */
    @Override
    public Element toElement(String elementName)
        {
        // Always throws; the Data element cannot be emitted under another name.
        throw new UnsupportedOperationException(
            "Renaming element is not supported in component data");
        }
    }
// EOF
