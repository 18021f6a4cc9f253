package com.melvaza.livesite.model.page;

import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.common.xml.XmlEmittable;
import com.melvaza.livesite.model.DependentURI;
import com.melvaza.livesite.model.EndUserSite;
import com.melvaza.livesite.runtime.model.page.RuntimeModule;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * The module part of a page: the vpath and version of the base module it came from, its root path
 * and its states. It serializes to a "Module" element.
 */
public class PageModule extends RuntimeModule implements XmlEmittable, DependantURIHolderIfc
{

   private static final long serialVersionUID = -1550673266598863870L;

   protected transient Log logger = LogFactory.getLog(getClass());
   protected static final String ELEMENT_BASE_MODULE = "BaseModule";
   protected static final String ATTR_BASE_MODULE_VERSION = "Version";
   
   private String baseModuleVpath;
   private Integer version;
   private List<ModuleState> states;

   /**
    * Initializes this object without initializing any fields.
    */
   public PageModule()
   {
      super();
   }

   public PageModule(List<ModuleState> moduleStates, String moduleVPathStr, String moduleDependenciesDirectoryVPathStr)
   {
      super();
      setRootPath(moduleDependenciesDirectoryVPathStr);
      baseModuleVpath = moduleVPathStr;
      // A module built from a configuration starts at version 0.
      version = 0;
      states = moduleStates;
   }

   /**
    * Initializes this object as a copy of the specified PageModule object.
    */
   public PageModule(PageModule pageModule)
   {
      super(pageModule);
      this.setBaseModuleVpath(pageModule.getBaseModuleVpath());
      this.setVersion(pageModule.getVersion());
      // The states list is shared with the source module, not copied.
      this.setStates(pageModule.getStates());
   }

   /**
    * Returns true if this module should be updated to the specified latest version.
    * This method will return true if <code>latest</code> is not null and is different than the <code>BaseModule</code>
    * belonging to this object.
    * 
    * <p>If the <code>latest</code> argument is inconsistent with this instance (for example, if the version is
    * the same but the vPath is different), this method will still return <code>true</code>.
    * 
    * @param latest The latest BaseModule to check against, or null.
    * @return true if latest is not null and differs from this object's BaseModule.
    */
   public boolean needsUpdate(BaseModule latest)
   {
      // Objects.equals lets null versions compare safely. For example, version 0 here against
      // version 1 in latest gives true, as does the same version with a different vpath.
      return (latest != null)
            && (!Objects.equals(latest.getVersion(), this.getVersion()) || !latest.getBaseModuleVpath().equals(getBaseModuleVpath()));
   }

   public String getBaseModuleVpath()
   {
      return baseModuleVpath;
   }

   public void setBaseModuleVpath(String baseModuleVpath)
   {
      this.baseModuleVpath = baseModuleVpath;
   }

   public Integer getVersion()
   {
      return version;
   }

   public void setVersion(Integer version)
   {
      this.version = version;
   }

   public List<ModuleState> getStates()
   {
      return states;
   }

   public void setStates(List<ModuleState> states)
   {
      this.states = states;
   }

   public Element toElement()
   {
      Element module = DocumentHelper.createElement("Module")
      .addAttribute("InitComponentId", initComponentId);
      // The version goes in the Version attribute and the vpath goes in CDATA, which is where
      // parse reads them back.
      module.addElement(ELEMENT_BASE_MODULE).addAttribute(ATTR_BASE_MODULE_VERSION, String.valueOf(version)).addCDATA(
            baseModuleVpath);
      module.addElement("RootPath").addCDATA(rootPath);
      module.add(ModuleState.toElement(states));
      return module;
   }

   public Element toElement(String elementName)
   {
      if (logger == null) logger = LogFactory.getLog(getClass());
      logger.warn("Renaming the root element, Module is not supported.");
      return toElement();
   }

   public void parse(Element root)
   {
      // A null root leaves this object unchanged.
      if (root != null)
      {
         super.parse(root);
         this.setBaseModuleVpath(root.elementText(ELEMENT_BASE_MODULE));
         // A BaseModule element with a whole-number Version attribute is required. A missing
         // element throws NullPointerException, and a non-numeric value throws
         // NumberFormatException.
         this.setVersion(Integer.parseInt(root.element(ELEMENT_BASE_MODULE).attributeValue(
            ATTR_BASE_MODULE_VERSION)));
         this.setStates(ModuleState.parseAll(root.element("States")));
      }

   }

   /**
    * Method will create a Module from an <code>org.dom4j.Element</code>
    *
    * @param root The root <code>org.dom4j.Element</code> of the module
    * @return Module The Module converted from the <code>org.dom4j.Element</code>
    */
   public static PageModule parseAll(Element root)
   {
      // Returns null for a null root, rather than an empty module.
      if (root != null)
      {
         PageModule mod = new PageModule();
         mod.parse(root);
         return mod;
      }
      return null;
   }

   /* (non-Javadoc)
    * @see com.melvaza.livesite.model.DependantURIHolderIfc#getDependantURIs(com.melvaza.livesite.model.EndUserSite)
    */
   public Set<DependentURI> getDependantURIs(EndUserSite site)
   {
      Set<DependentURI> dependentURIs = new HashSet<DependentURI>();
      // The only dependency reported is the module's root path, in area-relative form.
      CSVPath rootVpath = new CSVPath( rootPath);
      dependentURIs.add(DependentURI.createModuleURI(rootVpath.getAreaRelativePath().toString()));
      return dependentURIs;
   }

   /* (non-Javadoc)
    * @see com.melvaza.livesite.model.DependantURIHolderIfc#updateReferences(com.melvaza.livesite.model.EndUserSite, java.util.Map)
    */
   public boolean updateReferences(EndUserSite site, Map<String, String> paths)
   {
      // Always false: this module never rewrites any path references.
      return false;
   }
}
