package com.melvaza.livesite.common.pojo;

import com.melvaza.livesite.common.util.ClassUtils;
import com.melvaza.livesite.common.xml.XmlEmittable;
import com.melvaza.livesite.common.xml.XmlParseable;
import com.melvaza.livesite.external.ParameterHash;
import com.melvaza.livesite.model.property.BaseProperty;
import com.melvaza.livesite.model.property.PropertyFactory;
import com.melvaza.livesite.runtime.RequestContext;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class PojoMethodCall implements Serializable, XmlEmittable, XmlParseable
{

   private static final long serialVersionUID = 1l;

   public static final String ELEMENT = "External";

   /**
    * This is transient because Log is not serializable; readObject sets it again after
    * deserialization.
    */
   protected transient Log mLogger = LogFactory.getLog(getClass());

   public static final String APPLICATION = "application";

   public static final String SESSION = "session";

   public static final String LOCAL = "local";

   public static final String OBJECT = "Object";

   public static final String METHOD = "Method";

   public static final String SCOPE = "Scope";

   public static final String ELEMENT_PARAMETERS = "Parameters";

   protected String mObject;

   protected String mMethod;

   protected String mScope;

   /**
    * Hashtable rejects null keys and values. paramsToElement casts each value to String, so other
    * value types fail there.
    */
   protected Map mParams = new Hashtable();

   protected Hashtable mConstants = null;

   protected Map<String, BaseProperty> mConstantProperties = null;

   protected Hashtable mInitialParams = null;

   protected Map<String, BaseProperty> mInitialParamProperties = null;

   public static final String PARAM = "Param";

   public static final String PARAM_NAME = "Name";

   /**
    * Prefixed with the class name so the attribute does not clash with others in the session or
    * servlet context.
    */
   public static final String OBJECT_STORE = PojoMethodCall.class.getName() + ".objectStore";

   public static final String ELEMENT_RESULT = "Result";

   public static final String ELEMENT_ERRORS = "Errors";

   public static final String XPATH_ELEMENT_ERRORS = "/Data/Result/Errors";

   public static final Class[] DEFAULT_PARAMETER_TYPES = { RequestContext.class };

   public static final Class DEFAULT_RETURN_TYPE = Document.class;

   public PojoMethodCall()
   {
      super();
   }

   /**
    * @param object  - fully qualified class name
    * @param method - method name
    * @param scope - one of APPLICATION, SESSION, LOCAL
    */
   public PojoMethodCall(String object, String method, String scope)
   {
      super();

      // A null or empty object or method leaves the field null. Scope is kept as given, and any
      // value other than session or application runs as local.
      if (null != object && object.length() > 0)
      {
         mObject = object;
      }
      if (null != method && method.length() > 0)
      {
         mMethod = method;
      }
      mScope = scope;
   }

   /**
    * Constructor used to pass initial parameter Datum
    *
    * @param object   - fully qualified class name
    * @param method   - method name
    * @param scope    - one of APPLICATION, SESSION, LOCAL
    * @param datumParams - LiveSite.model.property.BaseProperty sub-classes
    */
   public PojoMethodCall(String object, String method, String scope, List<BaseProperty> datumParams)
   {
      super();

      if (null != object && object.length() > 0)
      {
         mObject = object;
      }
      if (null != method && method.length() > 0)
      {
         mMethod = method;
      }
      mScope = scope;

      if (null != datumParams)
      {
         // Keyed by getID(), so a later datum with the same ID replaces an earlier one in this
         // map.
         mInitialParamProperties = new HashMap<String, BaseProperty>();
         Element pojoElem = toElement();
         Element paramsElem = pojoElem.addElement(PojoMethodCall.ELEMENT_PARAMETERS);

         for (BaseProperty prop : datumParams)
         {
            paramsElem.add(prop.getElement());
            mInitialParamProperties.put(prop.getID(), prop);
         }

         // extract Datum as parameters now
         parseDatums(pojoElem);
      }
   }

   public String getMethod()
   {
      return mMethod;
   }

   public String getObject()
   {
      return mObject;
   }

   public String getScope()
   {
      return mScope;
   }

   /**
    * Setter for property mMethod.
    * @param method New value of property mMethod.
    */
   public void setMethod(String method)
   {
      mMethod = method;
   }

   /**
    * Setter for property mObject.
    * @param object New value of property mObject.
    */
   public void setObject(String object)
   {
      mObject = object;
   }

   /**
    * Setter for property mScope.
    * @param scope New value of property mScope.
    */
   public void setScope(String scope)
   {
      mScope = scope;
   }

   /**
    * Getter for property parameters.
    * @return Value of property parameters.
    */
   public Map getParams()
   {
      return mParams;
   }

   /**
    * Setter for property parameters.
    * @param params New value of property mParams.
    */
   public void setParams(Map params)
   {
      mParams = params;
   }

   /**
    * @see XmlEmittable#toElement()
    */
   public Element toElement()
   {
      return toElement(ELEMENT);
   }

   /**
    * @see XmlEmittable#toElement(String)
    */
   public Element toElement(String elementName)
   {
      Element external = paramsToElement(elementName);
      external.addAttribute(OBJECT, mObject);
      external.addAttribute(METHOD, mMethod);
      // Scope is written only when non-empty, so parse reads it back as null, which execute treats
      // as local.
      if (!StringUtils.isEmpty(mScope))
      {
         external.addAttribute(SCOPE, mScope);
      }
      return external;
   }

   /**
    * @param elementName the name of the parent element to use for this object
    * @return The parent element with nested parameters
    */
   protected Element paramsToElement(String elementName)
   {
      Element paramsParent = DocumentHelper.createElement(elementName);

      // Hashtable iteration order is unspecified, so Param elements are not emitted in a stable
      // order.
      for (Iterator it = mParams.keySet().iterator(); it.hasNext();)
      {
         String name = (String) it.next();
         String value = (String) mParams.get(name);

         Element param = paramsParent.addElement(PARAM);
         param.addAttribute(PARAM_NAME, name);
         param.addText(value);
      }

      // If there are initial parameters using Datum format, bring their 
      // original BaseProperty elements forward in the XML
      if (null != mInitialParamProperties)
      {
         // Datum elements go under their own Parameters child, apart from the flat Param elements
         // above.
         Element datumParams = paramsParent.addElement(ELEMENT_PARAMETERS);
         Iterator<String> it = mInitialParamProperties.keySet().iterator();
         while (it.hasNext())
         {
            String propId = it.next();
            BaseProperty prop = mInitialParamProperties.get(propId);
            datumParams.add(prop.getElement());
         }
      }

      return paramsParent;
   }

   /**
    * @see XmlParseable#parse(org.dom4j.Element)
    */
   public void parse(Element root)
   {
      // Missing attributes come back as null. Only Param elements are read here; Datum parameters
      // and constants are left as they were.
      mObject = root.attributeValue(OBJECT);

      mMethod = root.attributeValue(METHOD);

      mScope = root.attributeValue(SCOPE);

      parseParams(root);
   }

   /**
    * Pulls straightforward name / value pairs into a Map for later use
    * @param root the External element which contains the parameter Param elements
    */
   protected void parseParams(Element root)
   {
      List params = root.selectNodes(PARAM);

      // Params are added to the existing map without clearing it, so parsing twice merges the two
      // sets, and a repeated name keeps the last value.
      for (Iterator it = params.iterator(); it.hasNext();)
      {
         Element param = (Element) it.next();
         String name = param.attributeValue(PARAM_NAME);
         if (null == name)
         {
            throw new RuntimeException("Param element is missing a required " + PARAM_NAME + " attribute: " + root.asXML());
         }
         String value = param.getText();

         mParams.put(name, value);
      }
   }

   /**
    * Peels out any model.property.BaseProperty subclasses and
    * converts them into objects into a Hashtable for later use.
    *
    * @param root the External node which may contain Parameters and/or
    * Constants which contain Datum elements
    */
   protected void parseDatums(Element root)
   {
      // Processing Parameters and Constants Datum
      mInitialParams = PropertyFactory.processDatums(root.selectNodes("Parameters/Datum | Parameters/Group/Datum"));
      // Datum elements count only directly under Parameters or Constants, or one Group level
      // below, and deeper nesting is ignored. Both fields are replaced, not merged.
      mConstants = PropertyFactory.processDatums(root.selectNodes("Constants/Datum | Constants/Group/Datum"));
   }

   /**
    * @return the static DEFAULT_RETURN_TYPE which is org.dom4j.Document
    */
   public Class getReturnType()
   {
      return DEFAULT_RETURN_TYPE;
   }

   public Class[] getParameterTypes()
   {
      return DEFAULT_PARAMETER_TYPES;
   }

   /** 
    * @return The method signature in string format.
    */
   public String getSignature()
   {
      // With mMethod "render" this gives "public org.dom4j.Document
      // render(com.melvaza.livesite.runtime.RequestContext)". A null method prints as "null".
      StringBuffer buff = new StringBuffer().append("public ").append(getReturnType().getName()).append(" ").append(StringUtils.defaultString(mMethod, "null")).append("(");
      Class[] types = getParameterTypes();
      for (int i = 0; i < types.length; i++)
      {
         buff.append(types[i].getName());
         if (i < types.length - 1) buff.append(",");
      }
      return buff.append(")").toString();
   }

   /**
    * Executes the bound method on the passed-in object with the given params.
    *
    * @param object to execute the Method named mMethod on
    * @param args to pass to the method
    * @return the return value from the Method
    */
   protected Object executeMethod(Object object, Object[] args)
   {
      Object ret = null;

      Method method = null;
      try
      {
         // The lookup uses getParameterTypes() and getReturnType(), so a subclass that overrides
         // them changes which method is bound.
         method = ClassUtils.getMethod(object, mMethod, getParameterTypes(), getReturnType());
      }
      catch (RuntimeException e)
      {
         // Only the lookup failure's cause is chained; the caught exception itself is not.
         throw new RuntimeException("No such method: " + getSignature() + " found on object of type: " + object.getClass().getName() , e.getCause());
      }

      if (mLogger.isDebugEnabled())
      {
         mLogger.debug("execute: " + toString());
      }
      ret = ClassUtils.executeMethod(object, method, args);

      return ret;
   }

   /**
    * @return a string representation of this object
    */
   public String toString()
   {
      return new ToStringBuilder(this)
      .append("object", StringUtils.defaultString(mObject))
      .append("method", getSignature())
      .append("scope", StringUtils.defaultString(mScope))
      .append("parameters", mParams)
      .toString();
   }

   /**
    * Executes a method
    *
    * @param context LiveSite RequestContext object
    * @param args payload
    * @return the result of the call
    */
   public Object execute(RequestContext context, Object[] args)
   {
      Object ret = null;
      try
      {
         Object executionObject = null;
         // Scope is compared exactly and case-sensitively. Null or any other value falls through
         // to local, which builds a new instance on every call.
         if (SESSION.equals(mScope))
         {
            if (mLogger.isDebugEnabled())
            {
               mLogger.debug("execute[session]: " + toString());
            }
            executionObject = getSessionScopedObject(context);
         }
         else if (APPLICATION.equals(mScope))
         {
            if (mLogger.isDebugEnabled())
            {
               mLogger.debug("execute[application]: " + toString());
            }
            executionObject = getApplicationScopedObject(context);
         }
         else
         {
            if (mLogger.isDebugEnabled())
            {
               mLogger.debug("execute[local]: " + toString());
            }
            executionObject = getLocallyScopedObject();
         }

         ret = executeMethod(executionObject, args);
      }
      catch (Exception e)
      {
         // Every exception, including the RuntimeExceptions raised during lookup, is wrapped again
         // with this call's toString, parameters included, in the message.
         throw new RuntimeException("Execution exception in " + toString(), e);
      }
      return ret;
   }

   /**
    * @return a new, un-cached object
    */
   protected Object getLocallyScopedObject()
   {
      return ClassUtils.newInstance(mObject);
   }

   /**
    * @param context LiveSite RequestContext object
    * @return the session cached object
    */
   protected Object getSessionScopedObject(RequestContext context)
   {
      // getSession() creates a session when none exists.
      HttpSession session = context.getRequest().getSession();
      Map objectStore = null;
      // The lock covers only finding or creating the store, so all requests of one session share a
      // single map.
      synchronized (session)
      {
         objectStore = (Map) session.getAttribute(OBJECT_STORE);
         if (null == objectStore)
         {
            objectStore = new ConcurrentHashMap();
            session.setAttribute(OBJECT_STORE, objectStore);
         }
      }

      // The store is keyed by class name alone, so every call naming the same class shares one
      // instance per session, whatever its method. ConcurrentHashMap rejects null keys, so a null
      // mObject throws here.
      return objectStore.computeIfAbsent(mObject, name -> ClassUtils.newInstance((String) name));
   }

   /**
    * @param context LiveSite RequestContext object
    * @return the application cached object
    */
   protected Object getApplicationScopedObject(RequestContext context)
   {
      // Application scope also goes through getSession(), so it too creates a session when none
      // exists.
      ServletContext servletContext = context.getRequest().getSession().getServletContext();
      Map objectStore = null;
      synchronized (servletContext)
      {
         objectStore = (Map) servletContext.getAttribute(OBJECT_STORE);
         if (null == objectStore)
         {
            objectStore = new ConcurrentHashMap();
            servletContext.setAttribute(OBJECT_STORE, objectStore);
         }
      }

      // There is one instance per class name for the whole servlet context, shared across sessions
      // and threads.
      return objectStore.computeIfAbsent(mObject, name -> ClassUtils.newInstance((String) name));
   }

   /**
    * Uses the same four fields as equals; constants and initial parameters are ignored by both.
    */
   public int hashCode()
   {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((mMethod == null) ? 0 : mMethod.hashCode());
      result = prime * result + ((mObject == null) ? 0 : mObject.hashCode());
      result = prime * result + ((mParams == null) ? 0 : mParams.hashCode());
      result = prime * result + ((mScope == null) ? 0 : mScope.hashCode());
      return result;
   }

   public boolean equals(Object obj)
   {
      if (this == obj) return true;
      if (obj == null) return false;
      // This requires an exact class match, so a subclass instance never equals a base-class
      // instance.
      if (getClass() != obj.getClass()) return false;
      PojoMethodCall other = (PojoMethodCall) obj;
      return new EqualsBuilder().append(mMethod, other.mMethod)
                                .append(mObject, other.mObject)
                                .append(mParams, other.mParams)
                                .append(mScope, other.mScope)
                                .isEquals();
   }

   /**
    * @return mConstants defined
    */
   public Hashtable getConstants()
   {
      return mConstants;
   }

   public Hashtable getInitialParams()
   {
      return mInitialParams;
   }

   /**
    * Creates a merged view of parameters overriding in top to bottom order
    * @param initials added to an existing model
    * @param originals native to an existing model
    * @param constants for the caller to add
    * @return a merged view with mConstants taking precedence, then <code>constants</code>, then <code>originals</code>, then initialParams, and finally <code>initials</code>
    */
   public ParameterHash createOverrideParameters(Hashtable initials, Hashtable originals, Hashtable constants)
   {
      // Each putAll overwrites earlier keys, so later sources win. For example, if key a is 1 in
      // initials and 2 in originals and the other maps lack it, the result holds 2.
      ParameterHash override = new ParameterHash();
      if (null != initials)
      {
         override.putAll(initials);
      }
      if (null != mInitialParams)
      {
         override.putAll(mInitialParams);
      }
      if (null != originals)
      {
         override.putAll(originals);
      }
      if (null != constants)
      {
         // override with new constants
         override.putAll(constants);
      }
      if (null != mConstants)
      {
         // override with explicit pojo constants
         override.putAll(mConstants);
      }
      return override;
   }

   /**
    * Handle re-initialization of Log member during deserialization.
    * 
    * @param in the InputStream to deserialize
    */
   private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
   {
      // Default fields must be read first; the logger is transient and would otherwise stay null.
      in.defaultReadObject();
      mLogger = LogFactory.getLog(getClass());
   }

}
