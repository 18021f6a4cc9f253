package com.melvaza.livesite.model.page;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;

/**
 * A module that wraps a single BaseComponent, built either from a ModuleConfig or by parsing
 * module XML.
 */
public class BaseModule extends PageModule
{
   private static final long serialVersionUID = 6467381848735197705L;

   protected transient Log logger = LogFactory.getLog( getClass() );

   private String moduleName;
   private BaseComponent baseComponent;

   /**
    * Creates an empty BaseModule, to be filled by parse.
    */
   public BaseModule()
   {
      super();
   }

   /**
    * Initializes a BaseModule.
    * 
    * @param moduleConfig                  Module configuration read from the JSON files.
    * @param moduleNameStr                 Module's name.
    * @param moduleVPathStr                Module's definition page's virtual path (without workarea).
    * @param moduleDependenciesDirectoryVPathStr    Path to the module dependencies directory.
    */
   public BaseModule(ModuleConfig moduleConfig, String moduleNameStr, String moduleVPathStr,
         String moduleDependenciesDirectoryVPathStr)
   {
      super(moduleConfig.getModuleStates(), moduleVPathStr, moduleDependenciesDirectoryVPathStr);
      // For example, a module name of "Hero" gives the name "Hero Component".
      moduleName = moduleNameStr + " Component";
      baseComponent = new BaseComponent(moduleName, moduleVPathStr, moduleConfig.getComponentData(), moduleConfig
            .getStylesheet());
   }

   public void parse(Element root)
   {
      super.parse(root);
      // Parse replaces any existing component with one read from the "Component" child. moduleName
      // is not set by parse and stays null.
      baseComponent = new BaseComponent();
      baseComponent.parse(root.element("Component"));
   }

   public Element toElement()
   {
      Element module = super.toElement();
      // The component element is nested inside the module element, which is where parse reads it
      // back.
      module.add(baseComponent.toElement());
      return module;
   }

   public Element toElement(String elementName)
   {
      // elementName is ignored, and the usual module element is returned.
      if (logger == null) logger = LogFactory.getLog( getClass() );
      logger.warn("Renaming the root element is not supported.");
      return this.toElement();
   }

   public BaseComponent getBaseComponent()
   {
      return baseComponent;
   }

   public void setBaseComponent(BaseComponent baseComponent)
   {
      this.baseComponent = baseComponent;
   }

   public String getModuleName()
   {
      return moduleName;
   }
}
