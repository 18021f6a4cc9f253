package com.melvaza.livesite.model.page;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * @see com.melvaza.livesite.model.page.PageEUForm
 */
public class BaseEUForm extends PageEUForm
    {

    /** 6467381848735197705L */
    private static final long serialVersionUID = 6467381848735197705L;
    
    /** the logger for this class */
    protected transient Log logger = LogFactory.getLog(this.getClass());

    /** A component within the module configuration */
    private BaseComponent baseComponent;

    /** The name of the form */
    private String formName;
    
    /**
     * Default constructor. 
     */
    public BaseEUForm()
        {
        }
    
    /** {@inheritDoc} */
    @Override
    public void parse(final Element root)
        {
        // The parent reads the form's own fields first. A fresh BaseComponent is then parsed from
        // the child Component element, replacing any earlier one.
        super.parse(root);
        
        baseComponent = new BaseComponent();
        baseComponent.parse(root.element("Component"));
        }
    
    /** {@inheritDoc} */
    @Override
    public Element toElement()
        {
        // The form element is added as a child of a new form-container, with the component as its
        // sibling there. The form-container is returned, the same shape as a stored form that parse
        // reads back.
        Element endUserForm = super.toElement();
        Element formContainer = DocumentHelper.createElement("form-container");

        formContainer.add(endUserForm);

        // Add the base component
        formContainer.add(baseComponent.toElement());
        
        return formContainer;
        }
    
    /** {@inheritDoc} */
    @Override
    public Element toElement(String elementName)
        {
        // The requested name is ignored. The same element as toElement() is returned, with a
        // warning logged.
        logger.warn("Renaming the root element is not supported.");
        return toElement();
        }
    
    /**
     * Getter for the base component
     * @return {@link BaseComponent}
     */
    public BaseComponent getBaseComponent()
        {
        return baseComponent;
        }
    
    /**
     * Setter for the base component
     * @param baseComponent {@link BaseComponent} to set
     */
    public void setBaseComponent(final BaseComponent baseComponent)
        {
        this.baseComponent = baseComponent;
        }
    
    /**
     * Getter for the form name
     * @return the form name
     */
    @Override
    public String getFormName()
        {
        return super.getFormName();
        }
    }

// End of File
