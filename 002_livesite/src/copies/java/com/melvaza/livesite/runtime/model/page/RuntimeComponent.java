package com.melvaza.livesite.runtime.model.page;

import com.melvaza.livesite.common.util.EventTimer;
import com.melvaza.livesite.common.util.Hashtable;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.external.ExternalAjaxOutputGenerator;
import com.melvaza.livesite.external.ExternalCall;
import com.melvaza.livesite.model.property.DCRProperty;
import com.melvaza.livesite.model.rule.Segment;
import com.melvaza.livesite.p13n.model.UserProfile;
import com.melvaza.livesite.runtime.RequestContext;
import com.melvaza.livesite.runtime.cache.ComponentKey;
import com.melvaza.livesite.runtime.cache.Key;
import com.melvaza.livesite.runtime.cache.LivesiteKey;
import com.melvaza.livesite.runtime.impl.BaseRequestContext;
import com.melvaza.livesite.runtime.model.component.Component;
import com.melvaza.livesite.runtime.model.component.ComponentTransformData;
import com.melvaza.livesite.system.Constants;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Holds the component metadata created from the published
 * page in the runtime store.
 */
public class RuntimeComponent extends Component implements Serializable
{
  /****************************************************************************/
  /* Declares                                                                 */
  /****************************************************************************/

  protected         transient  Log         mLogger = LogFactory.getLog(getClass());

  public static final String PARAM_SELECT_AJAX = "selectXpath";
  
  /****************************************************************************/
  /* Serializable                                                             */
  /****************************************************************************/

  static final long serialVersionUID = 1L;

  /****************************************************************************/
  /* Members                                                                  */
  /****************************************************************************/
  private long                     mCacheTime = 0;
  protected         Map            mProperties = new HashMap();
  protected         String         mSelectedSkin = "";
  protected         Element        mXml = null;
  protected         String         mBaseComponentPath = StringUtils.EMPTY;
  protected         String         mBaseComponentVersion = StringUtils.EMPTY;
  protected         String         mChecksum = StringUtils.EMPTY;
  
  /****************************************************************************/
  /* Creation                                                                 */
  /****************************************************************************/

  /**
   * Create a new component instance from the xml document provided. 
   * @param root - xml document containing properties
   * @param adminMode - whether the property documents are flagged for admin preview
   */
  public RuntimeComponent(final Element root, final boolean adminMode) {
    // parse must run first, because it fills mProperties, which the admin loop below walks.
    parse(root);
    mXml = root;
    
    if (adminMode) {
      // flag each property doc root to this is admin preview
      Iterator<Document> iter = mProperties.values().iterator();
      while (iter.hasNext()) {
        Document cp = iter.next();
        // Marks every property document root with the Admin attribute, so later processing of the
        // model can tell it is an admin preview.
        cp.getRootElement().addAttribute("Admin", Constants.TRUE);
      }
    }
  }

  /****************************************************************************/
  /* Get                                                                      */
  /****************************************************************************/
  
  /**
   * @return long
   */
  public long getCacheTime()
  {
    return mCacheTime;
  }
  
  /**
   * @return component definition file name
   */
  public String getBaseComponentPath()
  {
    return mBaseComponentPath;
  }
  
  /**
   * @return component definition version
   */
  public String getBaseComponentVersion()
  {
    return mBaseComponentVersion;
  }
  
  public String getSelectedSkin()
  {
    return mSelectedSkin;
  }

  public Element getComponentXml() {
    return mXml;
  }
  
  /****************************************************************************/
  /* Methods                                                                  */
  /****************************************************************************/

  /**
   * Get the cache key for this component at runtime.
   * @param context - RequestContext
   * @return Key
   */
  public Key getCacheKey(RequestContext context)
  {
    // Only the first segment of the sorted segment set goes into the key. A profile with no
    // segments falls back to the default segment name.
    UserProfile up = context.getSession().getUserProfile();
    
    String segName = null;
    if (up.getSegments().size() > 0) {
      segName= ((Segment)up.getSegments().first()).getName();
    } else {
      mLogger.warn("user segment is empty defaulting");
      segName = Segment.DEFAULT.getName();
    }
    
    //first check to see if we find using new method
    if (StringUtils.isEmpty(mChecksum)) {
      //default back to old style cache key and use old checksum method
      mLogger.warn("Old style component detected, using component cache for each instance (not efficient)");
      // With no checksum, the key includes the page key and the component id. The same component
      // on different pages is then cached separately.
      return new LivesiteKey(((BaseRequestContext)context).getPage().getKey(), mID, segName, context.getLocale().toString(), mSelectedSkin, getChecksum30(context.getParameters()));
    }
    // When registered parameters produce a checksum, it is appended with "_" to the component
    // checksum. For example, "abc" and "12" give "abc_12". A null result leaves the component
    // checksum alone.
    String parameterChecksum = getChecksumForRegisteredParameters(context.getParameters());
    if (parameterChecksum != null) {
      return new ComponentKey(mBaseComponentPath, mBaseComponentVersion, mSelectedSkin, mChecksum + "_" + parameterChecksum, context.getLocale().toString(), segName, context.getSite().getId());
    } else {
      return new ComponentKey(mBaseComponentPath, mBaseComponentVersion, mSelectedSkin, mChecksum, context.getLocale().toString(), segName, context.getSite().getId());
    }
    
  }
  
  /**
   * Build the component model using the data from the current parameters.
   * @param context
   * @param m
   * @return ComponentTransformData holding the model
   */
  public ComponentTransformData buildComponentTransformData(BaseRequestContext context, Map<String, Object> m)
  {
    // transform component
    EventTimer events = null;
    
    // events is only created when info logging is on. Every later use of events must stay inside
    // the same check, because otherwise it is null.
    if (mLogger.isInfoEnabled())
    {
      events = new EventTimer("transform:" + mID);
    }

    // BEGIN: Copy Properties
    // Clone the component properties from the cache object
    // so we don't modify the original but instead modify a copy within this instance
    Document cp = (Document)mProperties.get("0");
    Document componentDom = Dom4jUtils.newDocument();
    // Property "0" is the base document that parse stored. Copying its root means per-request
    // changes never alter the document held by this component.
    componentDom.setRootElement(cp.getRootElement().createCopy());
 
    // BEGIN: Process content optimization
    context.getOptimostContext().getRecipe(mID).selectOptimizedItems(componentDom.getRootElement());
    
    ComponentTransformData xformData = new ComponentTransformData();
    
    // Store component dom in new component rendering data
    context.getThisComponentRenderingData().setModel(componentDom);
    // The same document instance is given to the rendering data and to xformData, so later merges
    // show up in both.
    xformData.setModel(componentDom);
    
    // add external data
    if (mLogger.isInfoEnabled())
    {
      events.set("Component.executeExternal");
    }
   
    Document externalDom = executeExternal(context, m);
    
    if (mLogger.isInfoEnabled())
    {
      events.set("Check for errors");
    }

    // check for error
    if ( null != externalDom.selectSingleNode("/Data/Result/Errors"))
    {    
      xformData.setIsError(true);
      mLogger.error("---ERROR DETECTED IN EXTERNAL CALL: START: external DOM---\n"
        + externalDom.asXML()
        + "\n---END: external DOM---\n");
    }
    
    // Get the data container
    Element data4j = (Element)componentDom.selectSingleNode("/Properties/Data");

    // add external xml to DOM

    // context component has null data element so append it
    if (null == data4j)
    {
      componentDom.add(externalDom.getRootElement());
    }
    else
    {
      if (mLogger.isInfoEnabled())
      {
        events.set("Add result document to model");
      }

      // DATA ELEMENT EXISTS so you must merge external data document into it

      // remove previously added External elements since they should have been
      // merged
      // over the initial settings
      List<Element> externals = data4j.elements("External");
      Iterator<Element> i = externals.iterator();
      while (i.hasNext())
      {
        // Drops the External configuration elements copied in by parse, so they do not sit beside
        // the external call's results.
        data4j.remove(i.next());
      }

      // get source elements and copy or append to result document
      Iterator it = externalDom.getRootElement().elementIterator();
      while (it.hasNext())
      {
        Element e = (Element)it.next();
        // A dom4j node can have only one parent, so each child is detached from externalDom before
        // being added. Without this, the add would throw IllegalAddException.
        data4j.add((Node)e.detach());
      }
    }

    if (mLogger.isInfoEnabled())
    {
      events.set("Inserted external DOM into component DOM");
    }
    
    if (mLogger.isInfoEnabled())
    {
      events.set("Populate DCR properties");
    }

    // Runs after the external data has been merged, so DCR lookup sees the complete model.
    DCRProperty.fetchDCRXML(context, componentDom);
    
    if (mLogger.isInfoEnabled())
    {
      events.reset();
      mLogger.info(events);
    }
    return xformData;
  }
  
  /**
   * Transform the component using the data from the current parameters.
   * @param context
   * @param m
   * @return ComponentTransformData holding the HTML or XML as defined in the component
   */
  public ComponentTransformData transform(BaseRequestContext context, Map<String, Object> m)
  {   
    // A new stylesheet factory is built on every call.
    return transform(context, m, new RuntimeStylesheetFactory());
  }

  /**
   * Transform the component using the data from the current parameters.
   * @param context
   * @param m
   * @param stylesheetFactory
   * @return ComponentTransformData holding the transformed output
   */
  public ComponentTransformData transform(BaseRequestContext context, Map<String, Object> m, RuntimeStylesheetFactory stylesheetFactory)
  {   
    
    // transform component
    EventTimer events = null;
    
    if (mLogger.isInfoEnabled())
    {
      events = new EventTimer("transform:" + mID);
    }
    
    // Any Exception from building, stylesheet lookup or transformation is turned into error data
    // instead of being thrown.
    try
    {
      // create new document
      if (mLogger.isInfoEnabled())
      {
        events.set("Create new document");
      }
      
      ComponentTransformData xformData = buildComponentTransformData (context, m);
      if (mLogger.isInfoEnabled())
      {
        events.set("Fetch stylesheet");
      }
      RuntimeStylesheet stylesheet = stylesheetFactory.getRuntimeStylesheet(context, this);

      if (mLogger.isInfoEnabled())
      {
        events.set("Transform component using: " + stylesheet.getRenderingEngine());
      }
      
      // BEGIN: Transform
      StringBuilder buf = new StringBuilder();
      // The output is wrapped in markers keyed by the component id. For example, id "c1" gives
      // "$PRE_COMPONENT[c1]...$POST_COMPONENT[c1]".
      buf.append("$PRE_COMPONENT[" + mID + ']');
      
      buf.append(stylesheet.transform(xformData.getModel(), context));
      
      buf.append("$POST_COMPONENT[" + mID + ']');
      String html = buf.toString();
      // END: Transform
      
      // BEGIN: Replace form
      if (mLogger.isInfoEnabled())
      {
        events.set("Replace form element");
      }

      // Form replacement runs on the wrapped output, so the markers stay in place.
      xformData.setData(context.replaceForm(html));

      if (mLogger.isInfoEnabled())
      {
        events.reset();
        mLogger.info(events);
      }
      
      return xformData;
    }
    catch (Exception e)
    {
      String stacktrace = ExceptionUtils.getFullStackTrace(e);
      // at runtime only log the trace; otherwise embed it in the output
      if (context.getMode().equals(RequestContext.ContextMode.RUNTIME)) {
        mLogger.error("Component Failed to render\n" + stacktrace);
        ComponentTransformData errorData = new ComponentTransformData("<xmp id='exceptionStackTrace' style='display:none;'>There was an error - check the logs for details</xmp>");
        errorData.setIsError(true);
        errorData.setStackTrace("There was an error - check the logs for details");
        return errorData;
      } else {
        ComponentTransformData errorData = new ComponentTransformData("<xmp id='exceptionStackTrace' style='display:none;'>" + stacktrace + "</xmp>");
        errorData.setIsError(true);
        errorData.setStackTrace(stacktrace);
        Document cp = (Document)mProperties.get("0");
        // This is the stored base document itself, not a per-request copy.
        errorData.setModel(cp);
        return (errorData);
      }
    }
  }
  
  /**
   * Create an XML element of this component
   * @return Element
   */
  public Element toElement()
  {
    // Only cacheTime and SelectedSkin are written. No other component state is included.
    Element component = DocumentHelper.createElement("Component");
    component.addElement("cacheTime").addText(Long.toString(mCacheTime));
    component.addElement("SelectedSkin").addText(mSelectedSkin);
    return component;
  }

  /**
   * Parent requested root element name but no support for that
   * @param elementName
   * @return Element
   */
  public Element toElement(String elementName)
  {
    mLogger.warn("Renaming the root element is not supported.");
    return toElement();
  }
    
  /**
   * Set the properties for this component using an xml document.
   * @param root
   */
  public void parse(Element root)
  {
    // Requires ContainerProperties/CacheTime, Segments/Segment/Properties, Segments/Segment/Data,
    // BaseComponent and SelectedSkin. Any missing one causes a NullPointerException, and a
    // non-numeric CacheTime throws NumberFormatException. Only the first Segment is read.
    mID = root.attributeValue("ID");
    mChecksum = root.attributeValue("Checksum", StringUtils.EMPTY);
    // Only checked when assertions are enabled, so a missing ID normally goes through as null.
    assert((null != mID));
    mName = root.elementText("Name");
    mDisplayName = root.elementText("DisplayName");
    // get first cache time tag
    Element cacheTime = root.element("ContainerProperties").element("CacheTime");
    mCacheTime = Long.parseLong(cacheTime.getText());

    // BEGIN: Add initial properties
    Document cp = Dom4jUtils.newDocument();
    // Copied so the property document shares no nodes with root, which is also kept as mXml.
    cp.setRootElement(root.element("Segments").element("Segment").element("Properties").createCopy());
    Element properties = cp.getRootElement();

    Element segments = root.element("Segments");

    // insert data populated by item template into properties
    Element data = segments.element("Segment").element("Data").createCopy();
    // Placing Data under Properties gives the model its /Properties/Data shape, which
    // buildComponentTransformData looks up.
    properties.add(data);

    // add properties to map under base key ("0")
    mProperties.put("0", cp);
    
    // When the Checksum attribute is absent, the checksum is computed from the whole Segments
    // element.
    if (StringUtils.isEmpty(mChecksum)) {
      //older content didn't always have the checksum, calculate it here
      mChecksum = Component.calculatePropertiesChecksum(segments);
    }
    
    // Receives null when Data has no Controllers element.
    parseControllers(data.element("Controllers"));
    parseRules(data);
    // BEGIN: Process Ajax Output

    Element externalAjaxOutput = data.element("AjaxOutput");
    // The Ajax output generator and external call are only assigned when their elements exist.
    // Otherwise the fields keep whatever value they already had.
    if (null != externalAjaxOutput)
    {
      mAjaxOutputGenerator = new ExternalAjaxOutputGenerator();
      mAjaxOutputGenerator.parse(externalAjaxOutput);
    }

    // BEGIN: Process ExternalApp
    Element external = data.element("External");

    if (null != external)
    {
      mExternalCall = new ExternalCall();
      mExternalCall.parse(external);
    }
    
    // need path and version to find original
    Element baseComponent = root.element("BaseComponent");
    mBaseComponentPath = baseComponent.getText();
    // Null when the BaseComponent element has no Version attribute.
    mBaseComponentVersion = baseComponent.attributeValue("Version");
     
    mSelectedSkin = root.element("SelectedSkin").getText();  
   
  }
  
  /**
   * Create a map containing name/value pairs of initial parameters
   * @return Hashtable
   */
  public Hashtable getInitialParameters()
  {
    // Initial parameters and constants are read from the base property document "0".
    Document properties = (Document)mProperties.get("0");
    return getInitialParameters(properties);
  }
  
  public Hashtable getConstants()
  {
    Document properties = (Document)mProperties.get("0");
    return getConstants(properties);
  }
  
  /****************************************************************************/
  /* Serialization                                                            */
  /****************************************************************************/

  private void writeObject(ObjectOutputStream out) throws IOException
  {
    out.defaultWriteObject();
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    in.defaultReadObject();
    // mLogger is transient, so it is null after deserialization until it is recreated here.
    mLogger = LogFactory.getLog(getClass());
  }
}
