package com.melvaza.livesite.model.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Metadata for one site: its pages keyed in mPages and the base items they refer to.
 * isNeedingUpdate combines the broken flag with checks on every page.
 */
public class SiteInfo implements Serializable{
	protected String mName = "";
	/**
	 * Values must be PageInfo; the loops below cast them.
	 */
	protected Map mPages = new HashMap();
	protected String mVPath = null;
	protected Map mBaseComponents = new HashMap();
	protected Map mBaseModules = new HashMap();
	protected Map mBaseEUForms = new HashMap();
	protected Map mBaseTemplates = new HashMap(); 
	protected boolean mIsTemplateBranch = false;
	/**
	 * When true, isNeedingUpdate is true without looking at any pages.
	 */
	protected boolean mBrokeForUpdate = false;
	
	static final long serialVersionUID = 5986438951376848068L;
	
	
	/**
	 * Determines if this site broke metadata.
	 * 
	 * @return True if the site broke metadata.
	 */
	public boolean isBrokeForUpdate()
    {
        return mBrokeForUpdate;
    }
    
    /**
     * Set if this site broke metadata.
     * 
     * @param brokeForUpdate
     */
    protected void setBrokeForUpdate(boolean brokeForUpdate)
    {
        mBrokeForUpdate = brokeForUpdate;
    }

    /**
     * Get the site name.
     * 
     * @return The site name.
     */
	public String getName()
	{
		return mName;
	}
	
	/**
	 * Set the site name.
	 * 
	 * @param name The site name.
	 */
	protected void setName(String name)
	{
		mName = name;
	}
	
	/**
	 * Get the site vpath.
	 * 
	 * @return The site vpath.
	 */
	public String getVPath() 
	{
		return mVPath;
	}
	
	/**
	 * Set the site vpath.
	 * 
	 * @param path The site vpath.
	 */
	protected void setVPath(String path)
	{
		mVPath = path;
	}
	
	/**
	 * Get the list of base component definition objects.
	 * The keys are the resolved vpaths.
	 * 
	 * @return The map of base components.
	 */
	public Map getBaseComponents()
	{
		return mBaseComponents;
	}
	
	/**
	 * Set the list of base component definition objects.
	 * The keys are the resolved vpaths.
	 * 
	 * @param baseComponents The map of base components.
	 */
	protected void setBaseComponents(Map baseComponents)
	{
		mBaseComponents = baseComponents;
	}
	
	/**
     * Get the map of base modules.
     * 
     * @return A map of base modules.
     */
	public Map getBaseModules() {
		return mBaseModules;
	}
	
    /**
     * Set the map of base modules.
     * 
     * @param baseModules A map of base modules.
     */
	protected void setBaseModules(Map baseModules) {
		mBaseModules = baseModules;
	}
	
	/**
     * Get the map of base end user forms
     * 
     * @return A map of base end user forms
     */
	public Map getBaseEUForms()
	{
		return mBaseEUForms;
	}
	
    /**
     * Set the map of base end user forms
     * 
     * @param baseEUForms A map of base end user forms
     */
	protected void setBaseEUForms(Map baseEUForms)
	{
		mBaseEUForms = baseEUForms;
	}
	
    /**
     * Get the map of pages.
     * 
     * @return A map of pages.
     */
	public Map getPages() {
		return mPages;
	}
	
    /**
     * Set the map of pages.
     * 
     * @param pages A map of pages.
     */
	protected void setPages(Map pages) {
		mPages = pages;
	}
	
	/**
	 * Get the map of base templates definition objects. Map keys are the 
	 * resolved parent vpaths and the base templates names.
	 * 
	 * @return The map of base templates.
	 */
	public Map getBaseTemplates()
	{
		return mBaseTemplates;
	}
	
	/**
	 * Set the map of base templates definition objects. Map keys are the 
	 * resolved parent vpaths and the base templates names.
	 * 
	 * @param baseTemplates The map of base templates.
	 */
	protected void setBaseTemplates(Map baseTemplates)
	{
		mBaseTemplates = baseTemplates;
	}
	
	/**
	 * Determine if this site's metadata is for a template branch (content vs approval).
	 * 
	 * @return True if the site metadata is for a template branch.
	 */
	public boolean isTemplateBranch()
    {
        return mIsTemplateBranch;
    }

    /**
     * Set if this site's metadata is for a template branch (content vs approval).
     * 
     * @param isTemplateBranch
     */
    protected void setTemplateBranch(boolean isTemplateBranch)
    {
        mIsTemplateBranch = isTemplateBranch;
    }

    /**
     * Get all pages, including pages that needs to be updated.
     * 
     * @return A list of pages.
     */
	public List getAllPages()
	{
		// Sorted by PageInfo.compareTo, which compares vpaths and ignores case.
		List pages = new ArrayList(mPages.values());		
		Collections.sort(pages);
		return pages;
	}
	
	/**
     * Get pages that need component update.
     * 
     * @return A list of pages.
     */
	public List getPagesForComponentUpdate()
	{
		List pages = new ArrayList();
		for (Iterator itr = mPages.values().iterator(); itr.hasNext();) 
		{
			PageInfo page = (PageInfo) itr.next();
			if (page.isNeedingComponentUpdate()) pages.add(page);
		}
		Collections.sort(pages);
		return pages;
	}
	
	/**
	 * Get pages that need templates update.
	 * 
	 * @return A list of pages.
	 */
	public List getPagesForTemplateUpdate()
	{
		List pages = new ArrayList();
		for (Iterator itr = mPages.values().iterator(); itr.hasNext();) 
		{
			PageInfo page = (PageInfo) itr.next();
			if (page.isNeedingTemplateUpdate()) pages.add(page);
		}
		Collections.sort(pages);
		return pages;
	}
	
	/**
	 * Get base components that need to be updated.
	 * 
	 * @return A list of base components.
	 */
	public List getBaseComponentsForUpdate()
	{
		List baseComponents = new ArrayList();
		for (Iterator itr = mBaseComponents.values().iterator(); itr.hasNext();) 
		{
			BaseComponentInfo baseComponent = (BaseComponentInfo) itr.next();
			// A value held under more than one key is added once. The contains check scans the
			// list, so cost grows with the square of the count.
			if (!baseComponents.contains(baseComponent) && baseComponent.isNeedingUpdate()) 
				baseComponents.add(baseComponent);
		}
		Collections.sort(baseComponents);
		return baseComponents;
	}

	/**
	 * Get base templates that need to be updated.
	 * 
	 * @return A list of base templates.
	 */
	public List getBaseTemplatesForUpdate()
	{
		List baseTemplates = new ArrayList();
		for (Iterator itr = mBaseTemplates.values().iterator(); itr.hasNext();) 
		{
			BaseTemplateInfo baseTemplate = (BaseTemplateInfo) itr.next();
			// Same rule as base components: each value is added once, then the list is sorted.
			if (!baseTemplates.contains(baseTemplate) && baseTemplate.isNeedingUpdate()) 
				baseTemplates.add(baseTemplate);
		}
		Collections.sort(baseTemplates);
		return baseTemplates;
	}

	/**
     * Determine if the site needs component updates.
     * 
     * @return True if the site needs component updates.
     */
 	public boolean isNeedingComponentUpdate() 
	{
		// A site with no pages gives false.
		for (Iterator itr = mPages.values().iterator(); itr.hasNext();) {
			PageInfo pageInfo = (PageInfo) itr.next();
			if (pageInfo.isNeedingComponentUpdate()) {
				return true;
			}
		}
		return false;
	}
 	
 	/**
     * Determine if the site needs templates updates.
     * 
     * @return True if the site needs template updates.
     */
 	public boolean isNeedingTemplateUpdate() 
	{
		for (Iterator itr = mPages.values().iterator(); itr.hasNext();) {
			PageInfo pageInfo = (PageInfo) itr.next();
			if (pageInfo.isNeedingTemplateUpdate()) {
				return true;
			}
		}
		return false;
	}

 	/**
     * Determine if the site needs updates.
     * 
     * @return True if the site needs updates.
     */
	public boolean isNeedingUpdate()
	{
		// The broken flag skips the page scans. Module and end user form updates do not count in
		// this check.
		return isBrokeForUpdate() ||
				isNeedingComponentUpdate() ||
				isNeedingTemplateUpdate();  
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		return new ToStringBuilder(this)
			.append("mBaseComponents", mBaseComponents)
			.append("mBaseModules", mBaseModules)
			.append("mBrokeForUpdate", mBrokeForUpdate)
			.append("mIsTemplateBranch", mIsTemplateBranch)
			.append("mName", mName)
			.append("mPages", mPages)
			.append("mVPath", mVPath)
			.toString();
	}	
}
