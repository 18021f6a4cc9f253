package com.melvaza.livesite.runtime.model.component;

import com.melvaza.livesite.common.security.Checksum;
import com.melvaza.livesite.common.util.EventTimer;
import com.melvaza.livesite.common.util.Hashtable;
import com.melvaza.livesite.common.xml.XmlEmittable;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.external.BasePropertyContext;
import com.melvaza.livesite.external.CookieHash;
import com.melvaza.livesite.external.ExternalAjaxOutputGenerator;
import com.melvaza.livesite.external.ExternalCall;
import com.melvaza.livesite.external.ExternalGeneratorCall;
import com.melvaza.livesite.external.ExternalPropertyPrefixCall;
import com.melvaza.livesite.external.ParameterHash;
import com.melvaza.livesite.external.PropertyContext;
import com.melvaza.livesite.file.FileDal;
import com.melvaza.livesite.model.EndUserSite;
import com.melvaza.livesite.model.property.PropertyFactory;
import com.melvaza.livesite.model.property.RuleProperty;
import com.melvaza.livesite.runtime.ApplicationType;
import com.melvaza.livesite.runtime.RequestContext;
import com.melvaza.livesite.runtime.controller.RuntimeController;
import com.melvaza.livesite.runtime.impl.BaseRequestContext;
import com.melvaza.livesite.system.Constants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Subclasses supply the no-argument getInitialParameters and getConstants. The checksum methods
 * call getInitialParameters directly whenever mExternalCall is set.
 */
public abstract class Component implements Serializable, XmlEmittable
{
  
  private static final long serialVersionUID = 1L;
  
  public static final String ELEMENT_SEGMENTS = "Segments";
  public static final String ELEMENT_SEGMENT = "Segment";
  public static final String ATTR_CHECKSUM = "Checksum";
  public static final String ATTR_ID = "ComponentID";
  public static final String ELEMENT = "Component";
  public static final String SELECT_PARAMETER_DATUM = "Parameters/Datum | Parameters/Group/Datum";
  public static final String SELECT_RULEDATUM = "Datum[@Type='Rule']";
  public static final String SELECT_OPTIONS = "Option[@Selected='true']";
  public static final String ELEMENT_DATUMPARAMETER = "DatumParameter";
  public static final String ATTRIBUTE_SOURCEID = "SourceID";
  
  // data
  protected String mID = "0";
  protected String mName = "";
  protected String mDisplayName = "";

  // members
  protected ExternalCall mExternalCall = null;
  protected ExternalAjaxOutputGenerator mAjaxOutputGenerator = null;
  protected List<RuleProperty> mRulesToExecute = new LinkedList<RuleProperty>();

  protected Map<String, RuntimeController> mControllers; // RuntimeController

  /**
   * Transient and not restored on deserialization, so a deserialized instance holds null here
   * until it is reassigned.
   */
  protected transient CookieHash mCookies = new CookieHash();

  // logging
  protected final Log mLogger = LogFactory.getLog(this.getClass());
  
  protected Component()
  {
  }

  /**
   * Shares references rather than copying them: both instances use the same rule list, controller
   * map and cookie hash. mID, mName and mDisplayName keep their defaults.
   */
  protected Component(Component that)
  {
    mExternalCall = that.mExternalCall;
    mAjaxOutputGenerator = that.mAjaxOutputGenerator;
    mCookies = that.mCookies;
    mControllers = that.mControllers;
    mRulesToExecute = that.mRulesToExecute;
  }

  public abstract Hashtable getInitialParameters();

  /**
   * Returns null when data has no External child; data itself must not be null.
   */
  public Hashtable getInitialParameters(Element data)
  {
    Element extn = data.element("External");
    return extn == null ? null : PropertyFactory.processDatums(extn
        .selectNodes(SELECT_PARAMETER_DATUM));
  }

  /**
   * Expects a root element with a Data child, and passes null on to the overload above when that
   * child is missing.
   */
  public Hashtable getInitialParameters(Document properties)
  {
    Element data = properties.getRootElement().element("Data");
    return getInitialParameters(data);
  }

  public String getMethod()
  {
    return null == mExternalCall ? null : mExternalCall.getMethod();
  }

  public String getObject()
  {
    return null == mExternalCall ? null : mExternalCall.getObject();
  }

  public String getScope()
  {
    return null == mExternalCall ? null : mExternalCall.getScope();
  }

  public ExternalAjaxOutputGenerator getAjaxOutputGenerator()
  {
    return mAjaxOutputGenerator;
  }

  public abstract Hashtable getConstants();

  public Hashtable getConstants(Element data)
  {
    Element extn = data.element("External");
    return extn == null ? null : PropertyFactory.processDatums(extn
        .selectNodes("Constants/Datum | Constants/Group/Datum"));
  }

  public Hashtable getConstants(Document properties)
  {
    Element data = properties.getRootElement().element("Data");
    return getConstants(data);
  }

  /**
   * Returns null both when no controllers were parsed and when actionName is unknown.
   */
  public RuntimeController getRuntimeController(String actionName)
  {
    if (null != mControllers)
    {
      return mControllers.get(actionName);
    }

    return null;
  }

  /**
   * Free up system resources, then calls super.
   */
  @Override
  protected void finalize() throws Throwable
  {
    try
    {
      mCookies.clear();
      mExternalCall = null;
    }
    finally
    {
      super.finalize();
    }
  }

  /**
   * Emits parameters to element
   * 
   * @param componentHash the hashtable of Strings or List of Strings
   * @param target the target Element to emit to
   */
  protected void emitParameters(ParameterHash componentHash, Element target)
  {
    Element base = target.addElement("External").addElement("Parameters");
    emitParameterHash(base, componentHash);
  }

  /**
   * Keys are emitted in sorted order so that the output does not depend on hash order. Every value
   * is typed "String" through toString(), and a null value yields an empty Datum.
   */
  @SuppressWarnings("unchecked")
  protected void emitParameterHash(Element base, ParameterHash componentHash)
  {
    String name;
    Object value;
    Enumeration<?> enu = componentHash.sortedKeys();
    while (enu.hasMoreElements())
    {
      name = (String) enu.nextElement();
      value = componentHash.get(name);

      Element datum = base.addElement("Datum");
      datum.addAttribute("Type", "String");
      datum.addAttribute("Name", name);
      if (null != value)
      {
        datum.addCDATA(value.toString());
      }
    }
  }

  protected Document getBaseExternalDocument(RequestContext context)
  {
    Document docBase = Dom4jUtils.newDocument();
    Element base = docBase.addElement("Data").addElement("External");
    emitParameterHash(base.addElement("Parameters"), context.getParameters());

    return docBase;
  }

  /**
   * build override parameters from base parameters and component information.
   * and overwrite the parameters in the request context.
   * 
   * @param context
   *          the base request context for this resource request.
   * @return the parameter instance contained in request context at the time of
   *         call. To be used in the finally phase of execute to revert it.
   */
  public ParameterHash buildParametersFromModel(BaseRequestContext context)
  {
    // The original hash is returned so the caller can restore it. Without an external call, the
    // context parameters are left as they are.
    ParameterHash originalHash = context.getParameters();
    if (null != mExternalCall)
    {
      ParameterHash componentHash = mExternalCall.createOverrideParameters(
          getInitialParameters(context.getThisComponentRenderingData()
              .getModel()),
          originalHash, getConstants(context.getThisComponentRenderingData()
              .getModel()));

      context.replaceParameters(componentHash);
    }

    return originalHash;
  }

  /***
   * Executes the rules and the external of this component. If a map is
   * provided, it receives the error and the external call data.
   * 
   * @param context current request context
   * @param m A map that will get the values of local variables to reference
   *          from an external. can be null
   * @return the external document
   */
  public Document executeExternal(BaseRequestContext context,
      Map<String, Object> m)
  {
    // events exists only when info logging is enabled; every later use is guarded by the same
    // check.
    EventTimer events = null;
    if (mLogger.isInfoEnabled())
    {
      events = new EventTimer("executeExternal:" + context.getComponentId());
      events.set("Initialize execution parameters");
    }

    Document docBase = null;

    ParameterHash originalHash = buildParametersFromModel(context);

    // if this is a 2.X legacy external - throw an error
    if (null != mExternalCall && mExternalCall.isExecutable()
        && mExternalCall.isLegacy())
    {
      context.replaceParameters(originalHash);
      throw new RuntimeException(
          "External is missing a required 'Scope' attribute.  If this is a legacy 2.x external, it is no longer supported.");
    }

    if (mLogger.isInfoEnabled())
    {
      events.set("Build base external document");
    }

    // This is built after buildParametersFromModel, so the document carries the override
    // parameters, not the original request ones.
    docBase = getBaseExternalDocument(context);

    if (mLogger.isInfoEnabled())
    {
      events.set("Set up parameters");
    }

    // execute rules and external
    try
    {

      // Rules run before the external call, and both append under the same Data root.
      if (mRulesToExecute.size() > 0)
      {
        if (mLogger.isInfoEnabled())
        {
          events.set("Execute rules");
        }

        executeRules(context, docBase);
      }

      if (null != mExternalCall)
      {
        if (mLogger.isInfoEnabled())
        {
          events.set("Execute prefix and external methods");
        }

        if (mExternalCall.isExecutable())
        {
          Document resultDocument = mExternalCall.execute(context);
          if (resultDocument != null)
          {
            // detach moves the result root out of its own document so that it can be added here.
            docBase.getRootElement().add(
                resultDocument.getRootElement().detach());
          }
          else if (mLogger.isDebugEnabled())
          {
            mLogger
                .debug("executeExternal: no result document returned from external call: "
                    + mExternalCall.toString());
          }
        }
        else if (mLogger.isDebugEnabled())
        {
          mLogger
              .debug("executeExternal: External is not executable, skipping: "
                  + mExternalCall.toString());
        }
      }

    }
    catch (Exception e)
    {
      // in engine catches this, logs it and sets pageinfo to error is there
      // is no general pageinfo
      docBase.getRootElement().addElement("exception").addText(e.toString());

      // copy data to reference map
      if (m != null)
      {
        // The caught exception reaches the map before it is wrapped and rethrown.
        m.put("error", e);
      }

      // reference and re-throw
      throw new RuntimeException("Failed to execute rules and externals", e);
    }
    finally
    {
      if (mLogger.isInfoEnabled())
      {
        events.set("Cleanup");
      }

      // update the global variables map
      if (m != null)
      {
        // This snapshot is taken before the parameters are reverted, so it reports the override
        // values as sorted key/value pairs.
        Map<String, Object> externalData = new HashMap<String, Object>();
        List<Object> paramList = new ArrayList<Object>();

        externalData.put("object", getObject());
        externalData.put("method", getMethod());
        externalData.put("scope", getScope());

        Hashtable params = context.getParameters();
        @SuppressWarnings("unchecked")
        Enumeration<String> e = params.sortedKeys();

        // copy it so changes after this don't get reported
        while (e.hasMoreElements())
        {
          String key = e.nextElement();
          Object[] pair = { key, params.get(key) };
          paramList.add(pair);
        }
        externalData.put("parameters", paramList);
        m.put("external", externalData);
      }

      // revert request context back to the parameters used at the beginning
      // of this rule execution and external call.
      context.replaceParameters(originalHash);
    }

    if (mLogger.isInfoEnabled())
    {
      events.reset();
      mLogger.info(events);
    }

    return docBase;
  }

  /**
   * Execute the rules for this component. Unless the site is a java site or
   * the bypass system property is set, the rules are added as they are and
   * left to the client to execute; otherwise they are executed here.
   * 
   * @param context
   * @param docBase
   */
  private void executeRules(BaseRequestContext context, Document docBase)
  {
    // Each rule gets its own RulesEngine element under the root.
    for (RuleProperty ruleProperty : mRulesToExecute)
    {
      Element rulesEngineBase = docBase.getRootElement().addElement(
          "RulesEngine");

      // Rules run in process only for java sites, or when the system property
      // Melvaza.Livesite.Runtime.ByPassVPP is "true". Otherwise a clone is attached, because a
      // dom4j element can belong to only one parent.
      if (false == context.getSite().getApplicationType().equals(
          ApplicationType.java)
          && (false == Boolean.getBoolean("Melvaza.Livesite.Runtime.ByPassVPP")))
      {
        // we don't execute this rule as we don't know if it can be
        // executed where we are, but we add it as is and let the client
        // execute it when rendering.
        rulesEngineBase.add((Element) ruleProperty.getElement().clone());
      }
      else
      {
        context.executeRules(rulesEngineBase, ruleProperty);
      }
    }
  }

  /**
   * return an MD5 checksum based on the list of parameters declared to an
   * external. It is left here for reference to older renderingchecksum name.
   * 
   * @param pm
   * @return the checksum, or an empty string if there is no external call
   */
  public String getChecksum30(ParameterHash pm)
  {
    // return checksum of zero length if no external call
    if (null == mExternalCall)
    {
      // Returns an empty string, whereas getChecksumForRegisteredParameters returns null for the
      // same case.
      return "";
    }

    StringBuffer buff = new StringBuffer();

    // Only the declared initial parameters count, and a request value overrides the declared
    // default. Values are joined with no separator, so "ab"+"c" and "a"+"bc" give the same
    // checksum.
    Hashtable deps = getInitialParameters();
    Object[] keys = deps.getSortedKeys();
    for (int cnt = 0; cnt < keys.length; cnt++)
    {
      Object value = pm.get(keys[cnt]);
      if (value == null)
      {
        value = deps.get(keys[cnt]);
      }

      if (value instanceof List)
      {
        List list = (List) value;
        for (int lCnt = 0; lCnt < list.size(); lCnt++)
        {
          buff.append(list.get(lCnt).toString());
        }
      }
      else if (value.getClass().isArray())
      {
        Object[] arr = (Object[]) value;
        for (int aCnt = 0; aCnt < arr.length; aCnt++)
        {
          buff.append(arr[aCnt].toString());
        }
      }
      else
      {
        buff.append(value.toString());
      }
    }

    return Checksum.getBase64MD5(buff.toString());
  }

  /**
   * return a SHA1 checksum based on the list of parameters declared to an
   * external.
   * 
   * @see getChecksum30 for original computation
   * 
   * @param pm
   * @return the checksum, or null if there is no external call or no
   *         parameter data
   */
  public String getChecksumForRegisteredParameters(ParameterHash pm)
  {
    // no checksum if no external call
    if (null == mExternalCall)
    {
      // Returns null here, unlike getChecksum30, which returns an empty string.
      return null;
    }

    // Same concatenation as getChecksum30, without separators. An empty buffer yields null rather
    // than the SHA1 of an empty string.
    StringBuilder buff = new StringBuilder();

    Hashtable deps = getInitialParameters();
    Object[] keys = deps.getSortedKeys();
    for (int cnt = 0; cnt < keys.length; cnt++)
    {
      Object value = pm.get(keys[cnt]);
      if (value == null)
      {
        value = deps.get(keys[cnt]);
      }

      if (value instanceof List)
      {
        List<?> list = (List) value;
        for (int lCnt = 0; lCnt < list.size(); lCnt++)
        {
          buff.append(list.get(lCnt).toString());
        }
      }
      else if (value.getClass().isArray())
      {
        Object[] arr = (Object[]) value;
        for (int aCnt = 0; aCnt < arr.length; aCnt++)
        {
          buff.append(arr[aCnt].toString());
        }
      }
      else
      {
        buff.append(value.toString());
      }
    }

    // NOTE: the SHA1 is computed against the entire buffer, not
    // just a subset.
    return buff.length() > 0 ? Checksum.getSHA1(buff.toString()) : null;
  }

  /**
   * parse all runtime controllers listed in properties file. Controllers
   * without name, object and method are ignored.
   * 
   * @param controllers
   */
  protected void parseControllers(Element controllers)
  {
    // A null element leaves mControllers untouched. Otherwise the map is replaced, so a repeat
    // call drops earlier entries; among duplicate names, the later controller wins.
    if (null != controllers)
    {
      List<Element> nodes = controllers.elements("Controller");
      RuntimeController controller;
      mControllers = new HashMap<String, RuntimeController>();
      for (Element element : nodes)
      {
        controller = new RuntimeController();
        controller.parse(element);
        if (null != controller.getName() && null != controller.getObject()
            && null != controller.getMethod())
        {
          mControllers.put(controller.getName(), controller);
        }
        else
        {
          mLogger
              .warn("Component controller does not have name, object and method, ignoring: "
                  + element.asXML());
        }
      }
    }
  }

  /**
   * Only direct Datum children of type Rule are read. Each call appends to mRulesToExecute, so
   * parsing the same data twice runs its rules twice.
   */
  protected void parseRules(Element data)
  {
    // parse out the .rule file
    List<Node> nodes = data.selectNodes(SELECT_RULEDATUM);
    for (Node ruleNode : nodes)
    {
      RuleProperty ruleProperty = new RuleProperty((Element) ruleNode);
      mRulesToExecute.add(ruleProperty);
    }
  }

  /**
   * Each generator's result replaces same-named siblings in its parent, but only on that parent's
   * first result. A second generator under the same parent therefore adds to the first one's
   * output. A failure is logged and that generator is skipped.
   */
  @SuppressWarnings("unchecked")
  protected void processGenerator(List<Element> nodes, EndUserSite site,
      FileDal file)
  {
    if (nodes.size() > 0)
    {
      // parents whose previous results have already been cleared
      HashMap<Element, String> alreadyCleared = new HashMap<Element, String>();

      for (Element generator : nodes)
      {
        Document doc;

        Hashtable params = PropertyFactory.processDatums(generator
            .selectNodes("Parameters/Datum | Parameters/Group/Datum"));
        if (null == params)
        {
          params = new Hashtable();
        }
        PropertyContext context = new BasePropertyContext(params, site, file,
            Locale.getDefault());

        String object = generator.attributeValue("Object");
        String method = generator.attributeValue("Method");

        ExternalGeneratorCall call = new ExternalGeneratorCall(object, method);

        // call the method and add a copy of the result to the parent
        try
        {
          doc = call.execute(context);

          String rootResultName = doc.getRootElement().getName();

          // Before adding the new elements, clear the slot
          // only once, otherwise, with multiple external generators
          // results will be cleared. Mark that it has been cleared
          // We assume that any parent can be cleared only once
          Element parent = generator.getParent();

          if (null != parent)
          {

            if (null == alreadyCleared.get(parent))
            {
              // Old results are found by the new result's root name, so earlier output under a
              // different root name stays in place.
              List<Node> nodesToRemove = parent.selectNodes(rootResultName);
              for (Node node : nodesToRemove)
              {
                node.detach();
              }
            }

            // The copy is added while the generator element stays in the parent. Without a parent,
            // the result is discarded.
            parent.add(doc.getRootElement().createCopy());
            alreadyCleared.put(parent, Constants.TRUE);
          }
        }
        catch (Exception e)
        {
          mLogger.error(e);
        }
      }
    }
  }

  /**
   * Mirrors processGenerator, but the prefix call receives only the parsed parameters, with no
   * site or file context.
   */
  @SuppressWarnings("unchecked")
  protected void processPropertyPrefix(List<Element> nodes)
  {
    if (nodes.size() > 0)
    {
      // parents whose previous results have already been cleared
      HashMap<Element, String> alreadyCleared = new HashMap<Element, String>();
      for (Element prefix : nodes)
      {
        Document doc;

        Hashtable params = PropertyFactory.processDatums(prefix
            .selectNodes("Parameters/Datum | Parameters/Group/Datum"));
        if (null == params)
        {
          params = new Hashtable();
        }
        String object = prefix.attributeValue("Object");
        String method = prefix.attributeValue("Method");

        ExternalPropertyPrefixCall call = new ExternalPropertyPrefixCall(
            object, method);
        try
        {

          // call the method and add a copy of the result to the parent
          doc = call.execute(params);

          // Before adding the new elements, clear the slot
          // only once, otherwise, with multiple external property prefixes
          // results will be cleared. Mark that it has been cleared
          // We assume that any parent can be cleared only once
          String rootResultName = doc.getRootElement().getName();
          Element parent = prefix.getParent();
          if (null != parent)
          {

            if (null == alreadyCleared.get(parent))
            {
              List<Node> nodesToRemove = parent.selectNodes(rootResultName);
              for (Node node : nodesToRemove)
              {
                node.detach();
              }
            }

            parent.add(doc.getRootElement().createCopy());
            alreadyCleared.put(parent, Constants.TRUE);
          }
        }
        catch (Exception e)
        {
          mLogger.error(e);
        }
      }
    }
  }

  public String getID()
  {
    return mID;
  }

  public String getName()
  {
    return mName;
  }

  public String getDisplayName()
  {
    return mDisplayName;
  }

  /**
   * This will calculate a checksum of the passed in segments without the
   * ComponentID attribute of the Properties element. That is to say, if
   * the ComponentID attribute contains a GUID, it would cause an ever changing
   * checksum - by avoiding that attribute, we'll always get the same checksum
   * when the properties collections of the segments are the same.
   * 
   * @param segments
   * @return the SHA1 checksum
   */
  public static String calculatePropertiesChecksum(Element segments)
  {
    // The element is cloned so that removing ComponentID does not alter the caller's segments.
    Element segmentsForChecksum = (Element) segments.clone();

    // Only direct Segment children are visited; nested Properties elsewhere keep their
    // ComponentID.
    for (Element segment : segmentsForChecksum.elements(ELEMENT_SEGMENT))
    {
      Element properties = segment.element("Properties");

      if (null != properties)
      {
        // In dom4j, a null value removes the attribute instead of setting it.
        properties.addAttribute(ATTR_ID, null);
      }
    }

    String checksum = Checksum
        .getSHA1(segmentsForChecksum.asXML());

    return checksum;
  }
}
