package com.melvaza.livesite.common.pojo;

import com.melvaza.livesite.common.util.ClassUtils;
import com.melvaza.livesite.common.xml.XmlEmittable;
import com.melvaza.livesite.common.xml.XmlParseable;
import com.melvaza.livesite.external.ParameterHash;
import com.melvaza.livesite.model.property.PropertyFactory;
import com.melvaza.livesite.runtime.RequestContext;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * <p>PojoMethodCall class.</p>
 */
public class PojoMethodCall implements Serializable, XmlEmittable,
		XmlParseable {

	private static final long serialVersionUID = 1L;
	public static final String ELEMENT = "External";

	protected final Log mLogger = LogFactory.getLog(getClass());

	public static final String APPLICATION = "application";
	public static final String SESSION = "session";
	public static final String LOCAL = "local";

	public static final String OBJECT = "Object";
	public static final String METHOD = "Method";
	public static final String SCOPE = "Scope";

	protected String mObject;
	protected String mMethod;
	protected String mScope;
	protected Map mParams = new Hashtable();

	protected Hashtable mConstants = null;
	protected Hashtable mInitialParams = null;

	public static final String PARAM = "Param";
	public static final String PARAM_NAME = "Name";

	public static final String OBJECT_STORE = PojoMethodCall.class.getName()
			+ ".objectStore";

	public static final String ELEMENT_RESULT = "Result";
	public static final String ELEMENT_ERRORS = "Errors";

	public static final String XPATH_ELEMENT_ERRORS = "/Data/Result/Errors";

	public static final Class[] DEFAULT_PARAMETER_TYPES = new Class[] { RequestContext.class };
	public static final Class DEFAULT_RETURN_TYPE = Document.class;

	/**
	 * <p>Constructor for PojoMethodCall.</p>
	 */
	public PojoMethodCall() {
	}

	/**
	 * <p>Constructor for PojoMethodCall.</p>
	 *
	 * @param o a {@link java.lang.String} object.
	 * @param m a {@link java.lang.String} object.
	 * @param s a {@link java.lang.String} object.
	 */
	public PojoMethodCall(String o, String m, String s) {
		if (null != o && o.length() > 0) {
			mObject = o;
		}
		if (null != m && m.length() > 0) {
			mMethod = m;
		}

		mScope = s;
	}

	/**
	 * <p>Getter for the field <code>method</code>.</p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	public String getMethod() {
		return mMethod;
	}

	/**
	 * <p>Getter for the field <code>object</code>.</p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	public String getObject() {
		return mObject;
	}

	/**
	 * <p>Getter for the field <code>scope</code>.</p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	public String getScope() {
		return mScope;
	}

	/**
	 * <p>Setter for the field <code>method</code>.</p>
	 *
	 * @param method a {@link java.lang.String} object.
	 */
	public void setMethod(String method) {
		mMethod = method;
	}

	/**
	 * <p>Setter for the field <code>object</code>.</p>
	 *
	 * @param object a {@link java.lang.String} object.
	 */
	public void setObject(String object) {
		mObject = object;
	}

	/**
	 * <p>Setter for the field <code>scope</code>.</p>
	 *
	 * @param scope a {@link java.lang.String} object.
	 */
	public void setScope(String scope) {
		mScope = scope;
	}

	/**
	 * <p>Getter for the field <code>params</code>.</p>
	 *
	 * @return a {@link java.util.Map} object.
	 */
	public Map getParams() {
		return mParams;
	}

	/**
	 * <p>Setter for the field <code>params</code>.</p>
	 *
	 * @param params a {@link java.util.Map} object.
	 */
	public void setParams(Map params) {
		mParams = params;
	}

	/**
	 * <p>toElement.</p>
	 *
	 * @return a {@link org.dom4j.Element} object.
	 */
	public Element toElement() {
		return toElement(ELEMENT);
	}

	/**
	 * <p>toElement.</p>
	 *
	 * @param elementName a {@link java.lang.String} object.
	 * @return a {@link org.dom4j.Element} object.
	 */
	public Element toElement(String elementName) {
		Element external = paramsToElement(elementName);
		external.addAttribute(OBJECT, mObject);
		external.addAttribute(METHOD, mMethod);
		if (!StringUtils.isEmpty(mScope))
			external.addAttribute(SCOPE, mScope);
		return external;
	}

	/**
	 * <p>paramsToElement.</p>
	 *
	 * @param elementName a {@link java.lang.String} object.
	 * @return a {@link org.dom4j.Element} object.
	 */
	protected Element paramsToElement(String elementName) {
		Element paramsParent = DocumentHelper.createElement(elementName);
		Iterator it = mParams.keySet().iterator();
		while (it.hasNext()) {
			String name = (String) it.next();
			String value = (String) mParams.get(name);
			Element param = paramsParent.addElement(PARAM);
			param.addAttribute(PARAM_NAME, name);
			param.addText(value);
		}
		return paramsParent;
	}

	/** {@inheritDoc} */
	public void parse(Element root) {
		// basic parsing that would be the same for all subclasses
		mObject = root.attributeValue(OBJECT);
		mMethod = root.attributeValue(METHOD);
		mScope = root.attributeValue(SCOPE);

		parseParams(root);
	}

	/**
	 * <p>parseParams.</p>
	 *
	 * @param root a {@link org.dom4j.Element} object.
	 */
	protected void parseParams(Element root) {
		// list of params
		List params = root.selectNodes(PARAM);
		Iterator it = params.iterator();
		while (it.hasNext()) {

			Element param = (Element) it.next();
			String name = param.attributeValue(PARAM_NAME);
			if (null == name) {
				throw new RuntimeException(
						"Param element is missing a required Name attribute: "
								+ root.asXML());
			}
			String value = param.getText();
			mParams.put(name, value);
		}
	}

	/**
	 * <p>parseDatums.</p>
	 *
	 * @param root a {@link org.dom4j.Element} object.
	 */
	protected void parseDatums(Element root) {
		mInitialParams = PropertyFactory.processDatums(root
				.selectNodes("Parameters/Datum | Parameters/Group/Datum"));
		mConstants = PropertyFactory.processDatums(root
				.selectNodes("Constants/Datum | Constants/Group/Datum"));
	}

	/**
	 * <p>Getter for the field <code>returnType</code>.</p>
	 *
	 * @return a {@link java.lang.Class} object.
	 */
	public Class getReturnType() {
		return DEFAULT_RETURN_TYPE;
	}

	/**
	 * <p>getParameterTypes.</p>
	 *
	 * @return an array of {@link java.lang.Class} objects.
	 */
	public Class[] getParameterTypes() {
		return DEFAULT_PARAMETER_TYPES;
	}

	/**
	 * <p>getSignature.</p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	public String getSignature() {
		StringBuffer buff = new StringBuffer().append("public ")
				.append(getReturnType().getName()).append(" ")
				.append(StringUtils.defaultString(mMethod, "null")).append("(");

		Class[] types = getParameterTypes();
		for (int i = 0; i < types.length; i++) {
			buff.append(types[i].getName());
			if (i < types.length - 1) {
				buff.append(",");
			}
		}

		return buff.append(")").toString();
	}

	/**
	 * Executes the method on the provided object using introspection with the
	 * parameters provided.
	 * 
	 * @param object
	 *            Instance of the object to execute method on
	 * @param args
	 *            arguments to be passed to the method
	 * @return a {@link java.lang.Object} object.
	 */
	protected Object executeMethod(Object object, Object[] args) {
		Object ret = null;
		Method method = null;

		try {
			method = ClassUtils.getMethod(object, mMethod,
					getParameterTypes(), getReturnType());
		} catch (RuntimeException e) {
			throw new RuntimeException("No such method: " + getSignature()
					+ " found on object of type: "
					+ object.getClass().getName(), e.getCause());
		}

		if (mLogger.isDebugEnabled()) {
			mLogger.debug("execute: " + toString());
		}

		ret = ClassUtils.executeMethod(object, method, args);

		return ret;
	}

	/** {@inheritDoc} */
	public String toString() {
		return new ToStringBuilder(this).append("object",
				StringUtils.defaultString(mObject)).append("method",
						getSignature()).append("scope",
								StringUtils.defaultString(mScope)).append(
										"parameters", mParams).toString();
	}

	/**
	 * <p>execute.</p>
	 *
	 * @param context a {@link com.melvaza.livesite.runtime.RequestContext} object.
	 * @param args an array of {@link java.lang.Object} objects.
	 * @return a {@link java.lang.Object} object.
	 */
	public Object execute(RequestContext context, Object[] args) {
		Object ret = null;
		try {
			Object executionObject = null;
			// obtain the object to invoke the method against
			if (SESSION.equals(mScope)) {
				if (mLogger.isDebugEnabled()) {
					mLogger.debug("execute[session]: " + toString());
				}
				executionObject = getSessionScopedObject(context);

			}
			else if (APPLICATION.equals(mScope)) {
				if (mLogger.isDebugEnabled()) {
					mLogger.debug("execute[application]: " + toString());
				}
				executionObject = getApplicationScopedObject(context);
			}
			// assume local scope if no scope type specified; a new object is
			// created each time
			else {
				if (mLogger.isDebugEnabled()) {
					mLogger.debug("execute[local]: " + toString());
				}
				executionObject = getLocallyScopedObject();
			}

			ret = executeMethod(executionObject, args);
		} catch (Exception e) {
			throw new RuntimeException("Execution exception in " + toString(),
					e);
		}
		return ret;
	}

	/**
	 * Method to return local scoped object
	 * 
	 * @return Object
	 */
	protected Object getLocallyScopedObject() {
		return ClassUtils.newInstance(mObject);
	}

	/**
	 * Method to obtain store/object instance at session scope
	 * 
	 * @param context
	 *            RequestContext
	 * @return Object
	 */
	protected Object getSessionScopedObject(RequestContext context) {
		Map objectStore;
		// obtain the container to store the object instance
		HttpSession session = context.getRequest().getSession();
		synchronized (session) {
			objectStore = (Map) session.getAttribute(OBJECT_STORE);
			if (null == objectStore) {
				objectStore = new ConcurrentHashMap();
				session.setAttribute(OBJECT_STORE, objectStore);
			}
		}
		// the object instance, instantiated if it doesn't exist yet
		return objectStore.computeIfAbsent(mObject, name -> ClassUtils.newInstance((String) name));
	}

	/**
	 * Method used to obtain object instance at application scope
	 * 
	 * @param context
	 *            RequestContext
	 * @return Object instance
	 */
	protected Object getApplicationScopedObject(RequestContext context) {
		Map objectStore;
		// obtain the container to store the object instance
		ServletContext servletContext = context.getRequest().getSession()
				.getServletContext();
		synchronized (servletContext) {
			objectStore = (Map) servletContext.getAttribute(OBJECT_STORE);

			if (null == objectStore) {
				objectStore = new ConcurrentHashMap();
				servletContext.setAttribute(OBJECT_STORE, objectStore);
			}
		}
		// the object instance, instantiated if it doesn't exist yet
		return objectStore.computeIfAbsent(mObject, name -> ClassUtils.newInstance((String) name));
	}

	/** {@inheritDoc} */
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mMethod == null) ? 0 : mMethod.hashCode());
		result = prime * result + ((mObject == null) ? 0 : mObject.hashCode());
		result = prime * result + ((mParams == null) ? 0 : mParams.hashCode());
		result = prime * result + ((mScope == null) ? 0 : mScope.hashCode());
		return result;
	}

	/** {@inheritDoc} */
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PojoMethodCall other = (PojoMethodCall) obj;
		return new EqualsBuilder().append(mMethod, other.mMethod).append(
				mObject, other.mObject).append(mParams, other.mParams).append(
				mScope, other.mScope).isEquals();
	}

	public Hashtable getConstants() {
		return mConstants;
	}

	public Hashtable getInitialParams() {
		return mInitialParams;
	}

	public ParameterHash createOverrideParameters(Hashtable initials,
			Hashtable originals, Hashtable constants) {
		ParameterHash override = new ParameterHash();

		if (null != initials)
			override.putAll(initials);
		if (null != mInitialParams)
			override.putAll(mInitialParams);
		if (null != originals)
			override.putAll(originals);
		if (null != constants)
			override.putAll(constants);
		if (null != mConstants)
			override.putAll(mConstants);

		return override;
	}
}
