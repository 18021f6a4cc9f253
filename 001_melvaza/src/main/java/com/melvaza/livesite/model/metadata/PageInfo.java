package com.melvaza.livesite.model.metadata;

import com.melvaza.livesite.util.VPathHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Metadata for one page: its components, templates, end user forms and module. Pages sort by
 * vpath, ignoring case.
 */
public class PageInfo implements Comparable, Serializable
{
	// The page name.
	protected String mName;
	// The page vpath.
	protected String mVPath;
	// The page components.
	protected List mComponents = new ArrayList();
	// The page's templates (templated content items not in a component).
	protected List mTemplates = new ArrayList();
	// The page module.
	protected PageModuleInfo mModule;
	// The page end user forms
	protected List mEndUserForms = new ArrayList();
	// The page's parent site
	protected SiteInfo mSite = null;
	
	static final long serialVersionUID = 7593570960610566637L;
	
	/**
	 * Get the page name.
	 * 
	 * @return The name.
	 */
	public String getName()
	{
		return mName;
	}

	/**
	 * Set the page name.
	 * 
	 * @param pageName
	 *            The name.
	 */
	protected void setName(String pageName)
	{
		mName = pageName;
	}

	/**
	 * Get the page vpath.
	 * 
	 * @return The vpath.
	 */
	public String getVPath()
	{
		return mVPath;
	}

	/**
	 * Set the page vpath.
	 * 
	 * @param pageVPath
	 *            The vpath.
	 */
	protected void setVPath(String pageVPath)
	{
		mVPath = pageVPath;
	}

	/**
	 * Get the list of page components.
	 * 
	 * @return The list of components.
	 */
	public List getComponents()
	{
		// Returns the held list itself, so changes by the caller change this page.
		return mComponents;
	}

	/**
	 * Set the list of page components.
	 * 
	 * @param components
	 *            The list of components.
	 */
	protected void setComponents(List components)
	{
		mComponents = components;
	}

	/**
	 * Get the list of page templates.
	 * 
	 * @return The list of templates.
	 */
	public List getTemplates()
	{
		return mTemplates;
	}

	/**
	 * Set the list of page templates.
	 * 
	 * @param templates
	 *            The list of templates.
	 */
	protected void setTemplates(List templates)
	{
		mTemplates = templates;
	}

	/**
	 * Get the page module.
	 * 
	 * @return The module.
	 */
	public PageModuleInfo getModule()
	{
		return mModule;
	}

	/**
	 * Set the page module.
	 * 
	 * @param module
	 *            The module.
	 */
	public void setModule(PageModuleInfo module)
	{
		mModule = module;
	}

	/**
	 * Get the page end user forms
	 * 
	 * @return The page end user forms.
	 */
	public List getEndUserForms()
	{
		return mEndUserForms;
	}

	/**
	 * Set the page end user forms
	 * 
	 * @param endUserForms The page end user forms.
	 */
	protected void setEndUserForms(List endUserForms)
	{
		mEndUserForms = endUserForms;
	}

    /**
     * Get the page parent site.
     * 
     * @return The site.
     */
    public SiteInfo getSite()
    {
        return mSite;
    }
    
    /**
     * Set the page parent site.
     * 
     * @param site The site.
     */
    protected void setSite(SiteInfo site)
    {
        mSite = site;
    }
	
	/**
	 * Compare this page info with another.
	 * 
	 * @param o
	 *            The other page info.
	 * 
	 * @return -1, 0 or 1 depending on whether this page is less than, equal to
	 *         or greater than the other.
	 */
	public int compareTo(Object o)
	{
		// A null or a non-PageInfo argument always makes this page sort first (-1).
		if ((o == null) || !(o instanceof PageInfo))
			return -1;
		PageInfo other = (PageInfo) o;
		// Both vpaths must be non-null, or the comparator throws. Case is ignored, so "/Site/a"
		// and "/site/A" compare as 0.
		return String.CASE_INSENSITIVE_ORDER.compare(getVPath(), other
				.getVPath());
	}

	/**
	 * If the page needs to be updated based on the criteria that that the base module has changed. 
	 * 
	 * @return True if the page needs to be updated.
	 */
	public boolean isNeedingModuleUpdate()
	{
		
		// A missing module gives false, as getModuleForUpdate also accepts a
		// missing module.
		if (mModule != null && mModule.isNeedingUpdate()) return true;
		else return false;
	}	
	
	/**
	 * Determine if the page needs to be updated.
	 * 
	 * @return True if the page needs to be updated.
	 */
	public boolean isNeedingComponentUpdate()
	{
		// Stops at the first component that needs an update. An empty list gives false. Every
		// element must be a PageComponentInfo.
		Iterator itr = mComponents.iterator();
		while (itr.hasNext())
		{
			PageComponentInfo pageComponent = (PageComponentInfo) itr.next();
			if (pageComponent.isNeedingUpdate())
				return true;
		}
		return false;
	}

	/**
	 * Determine if the page has components that need to be prerendered.
	 * 
	 * @return True if the page has components that need to be prerendered.
	 */
	public boolean isNeedingComponentPrerender()
	{
		Iterator itr = mComponents.iterator();
		while (itr.hasNext())
		{
			PageComponentInfo pageComponent = (PageComponentInfo) itr.next();
			// Either a full or a summary prerender is enough for the page to count.
			if (pageComponent.isNeedingPrerender() ||
				pageComponent.isNeedingSummaryPrerender())
				return true;
		}
		return false;
	}

	/**
	 * Get page components that need to be updated.
	 * 
	 * @return A list of page components.
	 */
	public List getComponentsForUpdate()
	{
		List components = new ArrayList();
		Iterator itr = mComponents.iterator();
		while (itr.hasNext())
		{
			PageComponentInfo pageComponent = (PageComponentInfo) itr.next();
			if (pageComponent.isNeedingUpdate())
				components.add(pageComponent);
		}
		// The result is a new list, sorted by the components' own ordering. mComponents is left
		// unchanged.
		Collections.sort(components);
		return components;
	}

	/**
	 * Get page components that need to be prerendered.
	 * 
	 * @return A list of page components.
	 */
	public List getComponentsForPrerender()
	{
		List components = new ArrayList();
		Iterator itr = mComponents.iterator();
		while (itr.hasNext())
		{
			PageComponentInfo pageComponent = (PageComponentInfo) itr.next();
			if (pageComponent.isNeedingPrerender() ||
				pageComponent.isNeedingSummaryPrerender())
				components.add(pageComponent);
		}
		Collections.sort(components);
		return components;
	}

	/**
	 * If the page has a module that needs to be updated.
	 * 
	 * @return the module, if the page has a module that needs to be updated.
	 */
	public PageModuleInfo getModuleForUpdate()
	{
		// Null both when there is no module and when the module is current, so callers test the
		// result for null.
		if (mModule != null && mModule.isNeedingUpdate()) 
			return mModule;
		else
			return null;
	}

	/**
	 * Get page end user forms that need to be updated.
	 * 
	 * @return A list of page end user forms.
	 */
	public List getEUFormsForUpdate()
	{
		List euForms = new ArrayList();
		Iterator itr = mEndUserForms.iterator();
		while (itr.hasNext())
		{
			PageEUFormInfo pageEUForm = (PageEUFormInfo) itr.next();
			if (pageEUForm.isNeedingUpdate())
				euForms.add(pageEUForm);
		}
		// Same pattern as for components: a new sorted list, and the source list is not changed.
		Collections.sort(euForms);
		return euForms;
	}

	/**
	 * Determine if the page has templates that needs to be updated.
	 * 
	 * @return True if the page has templates that needs to be updated.
	 */
	public boolean isNeedingTemplateUpdate()
	{
		Iterator itr = mTemplates.iterator();
		while (itr.hasNext())
		{
			PageTemplateInfo pageTemplate = (PageTemplateInfo) itr.next();
			if (pageTemplate.isNeedingUpdate())
				return true;
		}
		return false;
	}

	/**
	 * Get page templates that need to be updated.
	 * 
	 * @return A list of page templates.
	 */
	public List getTemplatesForUpdate()
	{
		List templates = new ArrayList();
		Iterator itr = mTemplates.iterator();
		while (itr.hasNext())
		{
			PageTemplateInfo pageTemplate = (PageTemplateInfo) itr.next();
			if (pageTemplate.isNeedingUpdate())
				templates.add(pageTemplate);
		}
		Collections.sort(templates);
		return templates;
	}

	/**
	 * Get the page name for display. The first two levels path may be omitted
	 * (eg. /Site/Channels/) if it doesn't improve readability (conditions
	 * depend on UI).
	 * 
	 * @return A page name.
	 */
	public String getDisplayPath()
	{
		// Only the vpath is passed to the helper. The page name and site do not affect the result.
		return VPathHelper.getInstance().getPageName(mVPath);
	}

	
	
}
