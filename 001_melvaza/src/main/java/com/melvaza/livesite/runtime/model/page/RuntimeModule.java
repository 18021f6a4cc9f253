package com.melvaza.livesite.runtime.model.page;

import com.melvaza.livesite.common.xml.XmlEmittable;
import com.melvaza.livesite.common.xml.XmlParseable;

import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class RuntimeModule implements Serializable, XmlParseable, XmlEmittable {
	
	private static final long serialVersionUID = -5221129324823153273L;
	protected transient Log logger = LogFactory.getLog(getClass());
	
	public static final String ELEMENT = "Module";
	
	protected static final String ATTR_INIT_COMP = "InitComponentId";
	protected static final String ELEMENT_MODULE_ROOT_PATH = "RootPath";
	protected static final String ATTR_ROOT_PATH_PREPENDED = "IsPrependedToFiles";
	
	/**
	 * Defaults for a new instance. parse overwrites rootPath with null when RootPath is missing.
	 */
	protected String rootPath = "";
	
	protected String initComponentId;
	
	protected Boolean isRootPathPrepended = Boolean.FALSE;

	public RuntimeModule() {
		
	}
	
	/**
	 * Every copied value is a String or Boolean, so the copy shares no mutable state with the
	 * source.
	 */
	public RuntimeModule(RuntimeModule runtimeModule){
		this.setInitComponentId(runtimeModule.getInitComponentId());
		this.setRootPath(runtimeModule.getRootPath());
		this.setIsRootPathPrepended(runtimeModule.getIsRootPathPrepended());
	}

	/**
	 * Get Module RootPath
	 */
	public String getRootPath() {
		return this.rootPath;
	}

	/**
	 * Set Module RootPath
	 * 
	 * @param pRootPath
	 */
	public void setRootPath(String pRootPath) {
		this.rootPath = pRootPath;
	}

	/**
	 * Get Module Id
	 */
	public String getInitComponentId() {
		return this.initComponentId;
	}

	/**
	 * Set Module Id
	 * 
	 * @param pInitComponentId
	 */
	public void setInitComponentId(String pInitComponentId) {
		this.initComponentId = pInitComponentId;
	}

	public Boolean getIsRootPathPrepended() {
		return this.isRootPathPrepended;
	}

	public void setIsRootPathPrepended(Boolean pIsRootPathPrepended) {
		this.isRootPathPrepended = pIsRootPathPrepended;
	}

	/**
	 * Parse a single Module element and update the current instance's members
	 */
	public void parse(Element root) {
		if(root != null) {

			// Set the init component id
			setInitComponentId(root.attributeValue(ATTR_INIT_COMP));

			// Set the rootpath
			setRootPath(root.elementText(ELEMENT_MODULE_ROOT_PATH));

			// Set the prepend flag
			if (root.element(ELEMENT_MODULE_ROOT_PATH) != null) {
			setIsRootPathPrepended(Boolean.parseBoolean(root
					.element(ELEMENT_MODULE_ROOT_PATH).attributeValue(
							ATTR_ROOT_PATH_PREPENDED,
							String.valueOf(isRootPathPrepended))));
			}
		}
	}
	
	/**
	 * Parse a single Module element and return a new RuntimeModule object
	 */
	public static RuntimeModule parseAll(Element root) {
		// Reads just one Module element; a null root gives null.
		RuntimeModule mod = null;
		if(root != null) {
			mod = new RuntimeModule();
			mod.parse(root);
		}
		return mod;
	}

	/**
	 * Convert to an XML DOM Element
	 */
	public Element toElement() {
		/* <Module InitComponentId="twm425j2-3423-d422-23ne-6t936543udj3">
		 *    <RootPath IsPrependedToFiles="true">root-path</RootPath>
		 * </Module> 
		 */
		Element module = DocumentHelper.createElement(RuntimeModule.ELEMENT);
		
		// Add the init component id
		module.addAttribute(ATTR_INIT_COMP, initComponentId);
		// Written as CDATA so characters such as < or & in the path are kept as they are.
		module
			.addElement(ELEMENT_MODULE_ROOT_PATH)
			.addCDATA(rootPath);
		
		// Add the prepend flag as an attribute
		module
			.element(ELEMENT_MODULE_ROOT_PATH)
			.addAttribute(ATTR_ROOT_PATH_PREPENDED, String.valueOf(isRootPathPrepended));
		return module;
	}

	/**
	 * The requested name is ignored; the root is always Module.
	 */
	public Element toElement(String elementName) { 
		if (logger == null) logger = LogFactory.getLog(getClass());
		logger.warn("Renaming the root element, " + ELEMENT +" is not supported.");
		return toElement();
	}
}
