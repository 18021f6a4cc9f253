/*
 * Models one end-user form read from and written back to dom4j XML. parse fills an instance from a
 * form-definition element: the init component id attribute, the ruleset child kept as the form
 * definition, and scope, version and name taken from the base-form and ruleset children. parseAll
 * runs parse over every form-definition child and keys the results by init component id. toElement
 * writes only the id and the ruleset back out, so scope, version and name do not survive a round
 * trip.
 */
package com.melvaza.livesite.runtime.model.page;

import com.melvaza.livesite.common.xml.XmlEmittable;
import com.melvaza.livesite.common.xml.XmlParseable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class RuntimeEUForm implements Serializable, XmlParseable, XmlEmittable {
	
	private static final long serialVersionUID = -5221129324823153273L;
	/**
	 * Transient, so it is null after deserialization; toElement(String) re-creates it before use.
	 */
	protected transient Log logger = LogFactory.getLog(getClass());
	
	public static final String ROOT_ELEMENT = "form-container";
	public static final String ELEMENT = "form-definition";
	
	protected static final String ATTR_INIT_COMP = "initComponentId";
	protected static final String BASE_FORM = "base-form";
    protected static final String RULESET = "ruleset";
	protected static final String SCOPE = "scope";
	protected static final String VERSION = "version";
	protected static final String FORM_NAME = "name";
	protected static final String ROOT_CONTAINER = "root-container";
	
	protected String initComponentId;	
	private Element formDefinition;
    private String formScope;
    /**
     * Stored as int but exposed as Integer: setVersion(null) throws on unboxing, and a form built
     * without parse or setVersion reports 0.
     */
    private int version;
    private String formName;
    

	public RuntimeEUForm() {

	}
	
	public RuntimeEUForm(RuntimeEUForm runtimeEUForm){
		this.initComponentId = runtimeEUForm.getInitComponentId();
		// Copies the reference, so both forms share one ruleset element, and toElement on either
		// detaches it.
		this.formDefinition = runtimeEUForm.getFormDefinition();
		this.version = runtimeEUForm.getVersion();
		this.formScope = runtimeEUForm.getFormScope();
		this.formName = runtimeEUForm.getFormName();
		
	}

	/**
	 * Constructor that takes in a new form-definition element to build the object
	 */
	public RuntimeEUForm(Element pFormXML) {
		this.formDefinition = pFormXML;
	}

	/**
	 * Get EndUser Form Id
	 */
	public String getInitComponentId() {
		return this.initComponentId;
	}

	/**
	 * Set EndUser Form Id
	 * 
	 * @param pInitComponentId
	 */
	public void setInitComponentId(String pInitComponentId) {
		this.initComponentId = pInitComponentId;
	}

	/**
	 * Get EndUser Form Definition
	 */
	public Element getFormDefinition() {
		return this.formDefinition;
	}

	/**
	 * Set EndUser Form Definition
	 * 
	 * @param pFormXML
	 */
	public void setFormDefinition(Element pFormXML) {
		this.formDefinition = pFormXML;
	}

    public String getFormScope() {
        return formScope;
    }

    public void setFormScope(String formScope) {
        this.formScope = formScope;
    }
    
    public Integer getVersion() {
        return this.version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public String getFormName() {
        return this.formName;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }
	/**
	 * Parse a single Form element and update the current instance's members
	 */
	public void parse(Element root) {
		if(root != null) {

			// Set the init component id
			setInitComponentId(root.attributeValue(ATTR_INIT_COMP));

			// Set the form definition
			final Element formXmlElement = root.element(RULESET);
			// Keeps the ruleset element itself, not a copy. parse needs both this child and a
			// base-form child, because later steps call methods on them and throw
			// NullPointerException when either is missing.
			setFormDefinition(formXmlElement);

            // Get the scope for the form
            setFormScope(root.element(BASE_FORM).attributeValue(SCOPE));
            
            
            //form version
            //Default to 1
            int ver = 1;
            // A missing or empty version attribute keeps the default 1; version="3" gives 3, and a
            // non-numeric value throws NumberFormatException.
            if( root.element(BASE_FORM).attributeValue(VERSION) != null &&
            		!"".equals(root.element(BASE_FORM).attributeValue(VERSION)) ) {
            	ver = Integer.valueOf(root.element(BASE_FORM).attributeValue(VERSION));
            }
            setVersion(ver);
            
            //form name
            setFormName(formXmlElement.element(ROOT_CONTAINER).attributeValue(FORM_NAME));
		}
	}
	
	/**
	 * Parse a form file with one or more set of forms
	 */
	public static Map<String, RuntimeEUForm> parseAll(Element root) {		
		Map<String, RuntimeEUForm> runtimeEndUserForms = new HashMap<String, RuntimeEUForm>();
		// A null root returns null, not an empty map; a root with no form-definition children
		// returns an empty map.
		if(root != null) {
			final List<Element> nodes = root
					.elements(RuntimeEUForm.ELEMENT);
				for (Element element : nodes) {
					RuntimeEUForm form = new RuntimeEUForm();
					form.parse(element);
					// Forms that share an init component id overwrite each other, so the last one
					// parsed wins; a missing id becomes the null key.
					runtimeEndUserForms.put(form.getInitComponentId(), form);
				}
				return runtimeEndUserForms;			
		}
		return null;
	}

	/**
	 * Convert to an XML DOM Element
	 */
	public Element toElement() {
		/* <form-definition initComponentId='...'>
		 *    <ruleset>...</ruleset>
		 * </form-definition> 
		 */
		Element form = DocumentHelper.createElement(RuntimeEUForm.ELEMENT);
		
		// Add the init component id
		form.addAttribute(ATTR_INIT_COMP, initComponentId);
		// dom4j refuses to add a node that still has a parent, so clearing the parent lets the
		// ruleset move under the new element; a null form definition throws here.
		formDefinition.setParent(null);
		form.add(formDefinition);
		return form;
	}
	
	@Override
	public Element toElement(String elementName) { 
		if (logger == null) {
			logger = LogFactory.getLog(getClass());
		}
		// The requested name is ignored; the element is always named form-definition.
		logger.warn("Renaming the root element, " + ELEMENT +" is not supported.");
		return toElement();
	}
}
