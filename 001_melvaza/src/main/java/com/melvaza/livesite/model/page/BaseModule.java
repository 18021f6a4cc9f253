package com.melvaza.livesite.model.page;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;

/**
 * A class that describes the item in LiveSite that holds the component model to save 
 * the model for this overall module and all properties that can be exposed to the end 
 * user at configuration time as well as all States of the module and which XSL to use 
 * to render it in the layout.
 * 
 */
public class BaseModule extends PageModule
    {
    
    /** 6467381848735197705L */
    private static final long serialVersionUID = 6467381848735197705L;
    
    /** the logger for this class */
    protected transient Log logger = LogFactory.getLog(this.getClass());
    
    private String moduleName;
    
    /** A component within the module configuration */
    private BaseComponent baseComponent;
    
    /**
     * Default constructor. 
     */
    public BaseModule()
        {
        }

    /**
     * Constructor by a ModuleConfig object.
     * 
     * @param moduleConfig
     */
    public BaseModule(ModuleConfig moduleConfig, String moduleNameStr,
            String moduleVPathStr, String moduleDependenciesDirectoryVPathStr, Stylesheet stylesheet)

        {
        // States, the dependencies directory and the root-path flag go to PageModule; the config's
        // component data goes to the component below.
        super(moduleConfig.getModuleStates(),moduleVPathStr,
                        moduleDependenciesDirectoryVPathStr,
                        moduleConfig.getIsRootPathPrepended());
        
        // For example, "News" becomes "News Component", and that name is also given to the base
        // component.
        this.moduleName = moduleNameStr + " Component";
        
        // The component shares the module's vPath and takes its data straight from the config,
        // with the given stylesheet as default and selected skin.
        this.baseComponent = new BaseComponent(this.moduleName, moduleVPathStr,
                moduleConfig.getComponentData(), stylesheet);
        }


    
    /** {@inheritDoc} */
    @Override
    public void parse(final Element root)
        {
        // The parent parses first; the child Component element is then parsed into a new
        // BaseComponent, replacing any earlier one.
        super.parse(root);
        
        baseComponent = new BaseComponent();
        
        baseComponent.parse(root.element("Component"));
        }
    
    /** {@inheritDoc} */
    @Override
    public Element toElement()
        {
        // The component's element is appended as the last child of the module element.
        Element module = super.toElement();
        
        // add the base component
        module.add(baseComponent.toElement());
        
        return module;
        }
    
    /** {@inheritDoc} */
    @Override
    public Element toElement(String elementName)
        {
        // The requested name is ignored and a warning is logged.
        if (logger == null) logger = LogFactory.getLog(getClass());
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
     * @param baseComponent
     */
    public void setBaseComponent(final BaseComponent baseComponent)
        {
        this.baseComponent = baseComponent;
        }
    

    /**
     * Only the ModuleConfig constructor sets this. A module made by the default constructor, and
     * then parse, returns null.
     */
    public String getModuleName()
        {
        return moduleName;
        }
    }

// End of File
