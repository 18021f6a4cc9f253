/*
 * Represents a page's module reference: a base module path and version, the root path of the
 * module's dependencies and a list of module states, on top of what RuntimeModule holds. toElement
 * writes these into a Module element, and parse reads them back after the superclass parses its
 * own part. needsUpdate compares this reference with a newer BaseModule. The dependency methods
 * report the root path as the single module URI to track.
 */
package com.melvaza.livesite.model.page;

import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.common.xml.XmlEmittable;
import com.melvaza.livesite.model.DependentURI;
import com.melvaza.livesite.model.EndUserSite;
import com.melvaza.livesite.runtime.model.page.RuntimeModule;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class PageModule extends RuntimeModule implements XmlEmittable, DependantURIHolderIfc{
    /**
     * Transient, so this field is null after Java deserialization; toElement(String) re-creates it
     * before logging.
     */
    protected transient Log logger = LogFactory.getLog(getClass());
    private static final long serialVersionUID = -1550673266598863870L;
    /** XML element name. */
    protected static final String ELEMENT_BASE_MODULE = "BaseModule";
    /** XML attribute name. */
    protected static final String ATTR_BASE_MODULE_VERSION = "Version";
    
    private String baseModuleVpath;
    private Integer version;
    private List<ModuleState> states;
    
    public PageModule(){
    	super();
    }
    
    /**
     * Starts at version 0 and stores the given module states list as is, without copying it.
     */
    public PageModule(List<ModuleState> moduleStates, String moduleVPathStr, String moduleDependenciesDirectoryVPathStr, Boolean isRootPathPrepended){
        super();
        this.setRootPath(moduleDependenciesDirectoryVPathStr);
        this.setIsRootPathPrepended(isRootPathPrepended);
        this.baseModuleVpath = moduleVPathStr;
        this.version = 0;
        this.states = moduleStates;
    }
    
    /**
     * Takes the other module's states list object itself, so edits to that list show through both
     * modules.
     */
    public PageModule(PageModule pageModule) {
        super(pageModule);
        this.setBaseModuleVpath(pageModule.getBaseModuleVpath());
        this.setVersion(pageModule.getVersion());
        this.setStates(pageModule.getStates());
    }
    
   public boolean needsUpdate(BaseModule latest){
        
        // False when latest is null; otherwise true when either the version or the base module
        // path differs from this module's.
        return ((latest != null) && ((latest.getVersion() != getVersion()) || !latest.getBaseModuleVpath().equals(getBaseModuleVpath())));
   }

    public String getBaseModuleVpath() {
        return baseModuleVpath;
    }

    public void setBaseModuleVpath(String baseModuleVpath) {
        this.baseModuleVpath = baseModuleVpath;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public List<ModuleState> getStates() {
        return states;
    }

    public void setStates(List<ModuleState> states) {
        this.states = states;
    }
    
    /**
     * Writes Module with an InitComponentId attribute, a BaseModule child holding the version as
     * an attribute and the path as CDATA, a RootPath child with an IsPrependedToFiles flag, and
     * then the states element. A null version is written as the text null.
     */
    public Element toElement(){
        Element pageModuleElement = DocumentHelper.createElement("Module");
        pageModuleElement.addAttribute("InitComponentId", this.initComponentId);
        pageModuleElement.addElement(ELEMENT_BASE_MODULE)
            .addAttribute(ATTR_BASE_MODULE_VERSION, String.valueOf(this.version))
            .addCDATA(this.baseModuleVpath);
        pageModuleElement.addElement("RootPath")
            .addCDATA(this.rootPath);
        pageModuleElement.element("RootPath")
            .addAttribute("IsPrependedToFiles" ,String.valueOf(this.isRootPathPrepended));
        pageModuleElement.add(ModuleState.toElement(this.states));
        return pageModuleElement;
    }

    /**
     * The requested name is ignored: a warning is logged and the standard Module element is
     * returned.
     */
    public Element toElement(String elementName){
        if (logger == null) logger = LogFactory.getLog(getClass());
        logger.warn("Renaming the root element, Module is not supported.");
        return toElement();
    }
    
    public void parse(Element root){
        if (root != null){
            super.parse(root);
            this.setBaseModuleVpath(root.elementText(ELEMENT_BASE_MODULE));
            // Requires a BaseModule child, and Integer.parseInt throws NumberFormatException when
            // its Version attribute is missing or not a whole number.
            this.setVersion(Integer.parseInt(root.element(ELEMENT_BASE_MODULE).attributeValue(ATTR_BASE_MODULE_VERSION)));
            this.setStates(ModuleState.parseAll(root.element("States")));
        }
    }
    
    /**
     * Returns null for a null root rather than an empty module.
     */
    public static PageModule parseAll(Element root){
        if (root != null){
        	PageModule mod = new PageModule();
            mod.parse(root);
            return mod;
        }
        return null;
    }
    
    @Override
	public Set<DependentURI> getDependantURIs(EndUserSite site) {
        HashSet<DependentURI> dependentURIs = new HashSet<DependentURI>();
        
        // The site argument is unused. The root path is reduced to its area-relative form and
        // wrapped as the only module URI in the set.
        CSVPath rootVpath = new CSVPath(this.rootPath);
        dependentURIs.add(DependentURI.createModuleURI(rootVpath.getAreaRelativePath().toString()));
        return dependentURIs;
    }

	@Override
	public boolean updateReferences(EndUserSite site, Map<String, String> paths) {
		//No updates here
		return false;
	}
}
