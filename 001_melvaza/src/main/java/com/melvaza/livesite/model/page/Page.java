package com.melvaza.livesite.model.page;

import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.business.BusinessErrors;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.common.util.UniqueIDGenerator;
import com.melvaza.livesite.common.xml.StylesheetWrapper;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.external.ParameterHash;
import com.melvaza.livesite.layout.GridLayoutRendererIfc;
import com.melvaza.livesite.layout.impl.FixedLayout;
import com.melvaza.livesite.layout.impl.TabledLayout;
import com.melvaza.livesite.model.BaseObject;
import com.melvaza.livesite.model.DependentURI;
import com.melvaza.livesite.model.EndUserSite;
import com.melvaza.livesite.model.InternalProperties;
import com.melvaza.livesite.model.Resource;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.model.fixedlayout.FixedLayoutCanvas;
import com.melvaza.livesite.model.fixedlayout.FixedLayoutCanvasInfo;
import com.melvaza.livesite.model.rendering.Layout;
import com.melvaza.livesite.model.rendering.PageLayoutConfigInfo;
import com.melvaza.livesite.model.util.ReIdHelper;
import com.melvaza.livesite.system.Constants;
import com.melvaza.livesite.util.VPathHelper;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.tree.DefaultElement;

/**
 * A page made of components keyed by id, attached templates, end-user forms keyed by init
 * component id, a module and variants. A component with page ID "0" belongs to the page; any other
 * page ID must name a template in mPageTemplates, as checked by isStateLegal.
 */
public class Page extends BaseObject implements Serializable, DependantURIHolderIfc
{

	/**
	 * @see java.io.Serializable
	 */
	static final long serialVersionUID = -8823451072546670344L;

	public static final String ELEMENT = "Page";

	public static final String FORMS_ELEMENT = "Forms";
	//local properties
	protected Map<String, PageComponent> mComponentIDMapping = new LinkedHashMap();
	/**
	 * A HashMap, so variant order in getPageVariants and in the saved XML is not fixed.
	 */
	protected Map<String, PageVariant> pageVariantMap = new HashMap<String, PageVariant>();
	private PageProperties mPageProperties = null;
	private boolean mIsPrivate = false;
	private int mVersion;
	
	//runtime parameters of the page
	private ParameterHash mParams = null;

	//template stuff 
	protected Map<String, PageTemplate> mPageTemplates = new LinkedHashMap<String, PageTemplate>();

	private String mChecksum;
	protected InternalProperties mInternalProperties = new InternalProperties();

	//any action(s) associated with this page
	protected String mAction = new String();
	
        private PageModule mModule;

	/**
	 * Keyed by each form's init component id, which is also the key of its component.
	 * purgePageTemplate relies on that to drop forms by component id.
	 */
	protected Map<String, PageEUForm> mEUFormIDMapping = new LinkedHashMap();

	/**
	 * Constructor. Default constructor
	 */
	public Page()
	{
	}

	/**
	 * Constructor
	 *
	 * @param page page object
	 */
	public Page(Page page)
	{
		// Properties, internal properties and params are shared with the source page, not copied.
		// Components are copied, and putPageComponent re-parents each copy to this page.
		// Templates, forms, variants and the module are not carried over, so copied components
		// become page-owned.
		super(page);

		mIsPrivate = page.mIsPrivate;
		mPageProperties = page.mPageProperties;
		mInternalProperties = page.mInternalProperties;
		mParams = page.mParams;
		Iterator<PageComponent> it = page.getComponents().iterator();
		while (it.hasNext())
		{
			PageComponent component = it.next();
			PageComponent copy = new PageComponent(component);
			copy.setPageID("0");
			copy.setTemplateComponentID("0");
			putPageComponent(copy);
		}
	}

	/**
	 * Constructor
	 *
	 * @param name        name
	 * @param isPrivate   isPrivate
	 * @param pageDisplay pageDisplay
	 */
	public Page(String name, boolean isPrivate, PageProperties pageDisplay)
	{
		super(name);
		mIsPrivate = isPrivate;
		mPageProperties = pageDisplay;
	}

	/**
	 * Constructor
	 *
	 * @param pc           component
	 * @param parentFolder path of the parent folder
	 */
	public Page(PageComponent pc, String parentFolder)
	{
		this.setId("0");
		this.setName(pc.getName());
		this.setSiteVPath(parentFolder);
		this.setVPath(pc.getVPath());

		PageProperties pp = new PageProperties();
		pp.setBackgroundColor("#eeeeee");
		pp.setTitle(pc.getName());
		this.mPageProperties = pp;
		this.putPageComponent(pc);
		
		// The page layout comes from the component's selected stylesheet skin.
		Stylesheet stylesheet = pc.getSelectedStylesheet();
                mPageProperties.setPageLayoutConfigInfo(
                        new PageLayoutConfigInfo(
			stylesheet.getSkinPageType(),
			stylesheet.getSkinRequiredPageLayout()));
	}

	/**
	 * Constructor
	 * This constructor creates a blank page out of a template 
	 *
	 * @param pt template
	 */
	public Page(PageTemplate pt)
	{
		PageProperties pp = new PageProperties();
		pp.setBackgroundColor("#eeeeee");
		pp.setTitle(pt.getDisplayName());
		// Properties are set first because putPageTemplate reads mPageProperties.
		this.setProperties(pp);
		this.setName(pt.getName());

		//we require that pages belonging to a template have a reference to that template

		this.putPageTemplate(pt);

	}

	/**
	 * Template status is derived from the vPath, not stored.
	 */
	public boolean getIsTemplate()
	{
		return VPathHelper.getInstance().isTemplate(mVPath);
	}

	public boolean getIsLegacyTemplate()
	{
		return VPathHelper.getInstance().isLegacyTemplate(mVPath);
	}

	/**
	 * @return mIsPrivate whether the page is a private page or not
	 */
	public boolean getIsPrivate()
	{
		return mIsPrivate;
	}

	/**
	 * @param isPrivate
	 */
	public void setIsPrivate(boolean isPrivate)
	{
		mIsPrivate = isPrivate;
	}

	/**
	 * @return pageVersion
	 */
	public int getPageVersion()
	{
		return mVersion;
	}

	/**
	 * @param version
	 */
	public void setPageVersion(int version)
	{
		mVersion = version;
	}

	/**
	 * @return mPageProperties
	 */
	public PageProperties getProperties()
	{
		return mPageProperties;
	}

	/**
	 * set page properties
	 *
	 * @param pp PageProperties
	 */
	public void setProperties(PageProperties pp)
	{
		mPageProperties = pp;
	}

	/**
	 * set params
	 *
	 * @param params ParameterHash
	 */
	public void setParameters(ParameterHash params)
	{
		mParams = params;
	}

	/**
	 * @return params
	 */
	public ParameterHash getParameters()
	{
		return mParams;
	}

	/**
	 * @return checksum
	 */
	public String getChecksum()
	{
		return mChecksum;
	}

	/**
	 * set check sum
	 *
	 * @param checksum String
	 */
	public void setChecksum(String checksum)
	{
		mChecksum = checksum;
	}
        
        public PageModule getModule() {
            return mModule;
        }

        public void setModule(PageModule pageModule) {
            mModule = pageModule;
        }

	/**
	 * check if component has attributes
	 *
	 * @param id ID
	 * @return true if contain component ID
	 */
	public boolean containsComponentID(String id)
	{
		return (mComponentIDMapping.containsKey(id));
	}

	/**
	 * @param id component ID
	 * @return component
	 */
	public PageComponent getComponent(String id)
	{
		// For an unknown id, an error is logged and null is returned; no exception is thrown here.
		if (!mComponentIDMapping.containsKey(id))
			mLogger.error("Component id [" + id + "] does not exist " + this.mVPath);
		return mComponentIDMapping.get(id);
	}

	/**
	 * @return a collection of components
	 */
	public Collection<PageComponent> getComponents()
	{
		// This is a live view of the map. Putting or deleting components while iterating it can
		// throw ConcurrentModificationException, which is why breakTemplateLinkage and reId
		// iterate over copies.
		return mComponentIDMapping.values();
	}

	/**
	 * @return Optimized Page Components
	 */
	public List<PageComponent> getOptimizedComponents()
	{
		PageComponent pageComponent;
		List<PageComponent> optimizableComponents = new ArrayList<PageComponent>();
		for (final Iterator it = getComponents().iterator(); it.hasNext();)
		{
			pageComponent = (PageComponent) it.next();
			if (pageComponent.isOptimized())
			{
				optimizableComponents.add(pageComponent);
			}
		}
		//sort the page components
		Collections.sort(optimizableComponents, PageComponent.Z_INDEX_ORDER);
		return optimizableComponents;
	}

	/**
	 * @param areaId of the fixed layout area
	 * @return components in the specified area
	 */
	public Collection<PageComponent> getComponentsInFixedArea(String areaId)
	{
		// This check runs only with assertions enabled; otherwise the method runs on any page.
		assert hasFixedLayout() : "Only used on pages with a fixed layout";

		List<PageComponent> components = new ArrayList<PageComponent>();

		// The result is in FIXED_LAYOUT_INDEX_ORDER. Components whose area id differs from areaId,
		// including null, are left out.
		for (final Iterator it = getSortedComponents(PageComponent.FIXED_LAYOUT_INDEX_ORDER).iterator();
			 it.hasNext();)
		{
			PageComponent component = (PageComponent) it.next();
			if (areaId.equals(component.getContainerProperties().getFixedLayoutAreaId()))
			{
				components.add(component);
			}
		}

		return components;
	}

	/**
	 * @param comparator the sort order
	 * @return the components in the specified order
	 */
	public List<PageComponent> getSortedComponents(Comparator comparator)
	{
		// Sorting a copy leaves the map's insertion order untouched.
		List<PageComponent> components = new ArrayList<PageComponent>(mComponentIDMapping.values());
		Collections.sort(components, comparator);
		return components;
	}

	/**
	 * get the page EU forms all Page EUForms
	 *
	 * @return a collection of page EUForm objects associated with this page
	 */
	public Collection<PageEUForm> getEUForms()
	{
		return mEUFormIDMapping.values();
	}

	/**
	 * get the page EU forms for a specified Id
	 *
	 * @return EUForms
	 */
	public PageEUForm getEUForm(String id)
	{
		return mEUFormIDMapping.get(id);
	}
	
	 public PageVariant getPageVariant(String id) {
        if (!pageVariantMap.containsKey(id))
            mLogger.warn("Page Variant id [" + id + "] does not exist on page" + this.mVPath);
        return pageVariantMap.get(id);
    }
   
    public Collection<PageVariant> getPageVariants() {
        return pageVariantMap.values();
    }
    
    /**
     *
     * @param pageVariants Set of PageVariant objects
     */
    public void setPageVariants(Collection<PageVariant> pageVariants) {
        pageVariantMap.clear();
        for (PageVariant pageVariant : pageVariants) {
            // Variants are keyed by id, so a later variant with the same id replaces an earlier
            // one.
            putPagVariant(pageVariant);
        }
    }
    /**
     *
     * @param variant PageVariant object
     */
    public void putPagVariant(PageVariant variant) {
        pageVariantMap.put(variant.getId(), variant);
    }

    public PageVariant deletePageVariant(String id) {
        // Components drop the variant first. The removed variant is returned, or null if the id
        // was unknown.
        removeVariantFromComponents(id);
        return pageVariantMap.remove(id);
    }

    /**
     *
     * @param variantId ID of the variant to be removed.
     */
    protected void removeVariantFromComponents(final String variantId) {
        for (PageComponent component : getComponents()) {
            component.removeVariant(variantId);
        }
    }

	/**
	 * Delete a component from the page's contents
	 *
	 * @param id of component
	 */
	public void deleteComponent(String id)
	{
		mComponentIDMapping.remove(id);
	}

	/**
	 * Delete the page's module if it has one
	 *
	 */
	public void deleteModule()
	{
		// A module must be set. Only its init component is removed from the component map.
		mComponentIDMapping.remove(mModule.getInitComponentId());
                mModule = null;
	}

	/**
	 * Delete an end user form from the page
	 *
	 */
	public void deleteEUForm(String id)
	{
		mEUFormIDMapping.remove(id);
	}

	public PageComponent duplicateComponent(String compID, String prefix, String activeAreaId)
	{
		// The copy gets a fresh id and a prefixed display name. On a fixed layout it moves to
		// activeAreaId when one is given and is appended at the end: its index is the area's
		// current count, taken before the copy is added. So an area with 3 components gives index
		// 3. On other layouts it is offset 10 right and 10 down and marked changed, so it does not
		// sit exactly over the original.
		PageComponent pc = new PageComponent(getComponent(compID));
		pc.setId(UniqueIDGenerator.newStringID10());
		pc.setDisplayName(prefix + pc.getDisplayName());
		ContainerProperties cp = pc.getContainerProperties();
		if (hasFixedLayout())
		{
			if (activeAreaId != null && !"".equals(activeAreaId))
			{
				cp.setFixedLayoutAreaId(activeAreaId);
			}
			Collection<PageComponent> components = getComponentsInFixedArea(cp.getFixedLayoutAreaId());
			cp.setFixedLayoutAreaIndex(components.size());
			assert contiguousComponentIndices(cp.getFixedLayoutAreaId()) : "Component indices must be contiguous";
		}
		else
		{
			cp.setLeft(cp.getLeft() + 10);
			cp.setLeftChanged(true);
			cp.setTop(cp.getTop() + 10);
			cp.setTopChanged(true);
		}
		putPageComponent(pc);
		return pc;
	}

	/**
	 * Add a component to the contents of the page
	 *
	 * @param component PageComponent object
	 * @see com.melvaza.livesite.model.page.PageComponent
	 */
	public void putPageComponent(PageComponent component)
	{
		// A template component's page ID must already be a key in mPageTemplates; putPageTemplate
		// adds the template before its components. Any other component has its page ID forced to
		// "0". A component whose id is already present replaces the old entry.
		component.setPage(this);

		if (component.isTemplateComponent())
		{
			//add the components to the page template if we know where they are from

			PageTemplate pageTemplate = mPageTemplates.get(component.getPageID());

			pageTemplate.addComponent(component);
		}
		else
		{
			//just in case something strange happens where we were sent an invalid template ID

			component.setPageID("0");
		}

		mComponentIDMapping.put(component.getId(), component);

	}

	/**
	 * Add EUForm component
	 *
	 * @param form forms
	 * @see com.melvaza.livesite.model.page.PageEUForm
	 */
	public void putPageEUForm(PageEUForm form)
	{

		// Components must be put before their forms, as in parse. Otherwise getComponent logs an
		// error and the form is kept only on the page, not on its template.
		String formId = form.getInitComponentId();
		PageComponent formComponent = getComponent(formId);

		if (formComponent != null && formComponent.isTemplateComponent())
		{
			//add the forms to the page template if we know where they are from

			PageTemplate pageTemplate = mPageTemplates.get(formComponent.getPageID());

			pageTemplate.addEUForm(form);
		}

		mEUFormIDMapping.put(form.getInitComponentId(), form);
	}

	/**
	 * Update Component ID
	 *
	 * @param oldID oldID
	 * @param newID newID
	 */
	public void updateComponentID(String oldID, String newID)
	{

		// oldID must be present. Putting the component back moves it to the end of the iteration
		// order.
		PageComponent pc = mComponentIDMapping.remove(oldID);
		pc.setId(newID);
		mComponentIDMapping.put(newID, pc);
	}

	/**
	 * Remove the components and forms belonging to the template from the page
	 * Only called to remove the template once all nested templates have already
	 * been purged
	 *
	 * @param relativeVPath
	 */
	public void purgePageTemplate(String relativeVPath)
	{
		// Only the first template with this vPath is purged. Components are taken from the
		// template's own list and removed only if their page ID still names this template. Forms
		// keyed by those components and the template's own forms are removed too.
		for (final Iterator it = mPageTemplates.values().iterator(); it.hasNext();)
		{
			PageTemplate pt = (PageTemplate) it.next();
			if (pt.getVPath().equals(relativeVPath))
			{

				String id = pt.getId();
				PageComponent component;
				PageEUForm eUForm;
				//remove the components belonging
				for (final Iterator iter = pt.getComponents().iterator(); iter.hasNext();)
				{
					component = (PageComponent) iter.next();
					if (component.getPageID().equals(id))
					{
						deleteComponent(component.getId());
						if (mEUFormIDMapping.get(component.getId()) != null)
							mEUFormIDMapping.remove(component.getId());
					}
				}

				//remove the volatile EUForms
				for (final Iterator iterator = pt.getEndUserForms().values().iterator(); iterator.hasNext();)
				{
					eUForm = (PageEUForm) iterator.next();
					deleteEUForm(eUForm.getInitComponentId());
				}

				//remove the template from the collection
				mPageTemplates.remove(pt.getId());
				// Returning right after the map change means the iterator is never advanced after
				// mPageTemplates was modified.
				return;
			}
		}
	}

	/**
	 * Remove a template from the page
	 *
	 * @param id template id
	 */
	public void removePageTemplate(String id)
	{
		mPageTemplates.remove(id);
	}

	/**
	 * Add a template to be managed by the page
	 *
	 * @param template The incoming template
	 */
	public void addPageTemplate(PageTemplate template)
	{
		mPageTemplates.put(template.getId(), template);
	}

	/**
	 * Retrieve a PageTemplate from the page
	 *
	 * @param id
	 * @return
	 */
	public PageTemplate getPageTemplate(String id)
	{
		return mPageTemplates.get(id);
	}

	/**
	 * Return the Page Template for a given vPath
	 *
	 * @param vPath
	 * @return template
	 */
	public PageTemplate getPageTemplateFromVpath(String vPath)
	{
		for (final Iterator it = mPageTemplates.values().iterator(); it.hasNext();)
		{
			PageTemplate template = (PageTemplate) it.next();
			if (vPath.equals(template.getVPath()))
			{
				return template;
			}
		}
		return null;
	}

	public PageTemplate getPageTemplateById(String id)
	{
		for (final Iterator it = mPageTemplates.values().iterator(); it.hasNext();)
		{
			PageTemplate template = (PageTemplate) it.next();
			if (id.equals(template.getId()))
			{
				return template;
			}
		}
		return null;
	}

	/**
	 * Retrieve the page templates of the page
	 *
	 * @return List
	 */
	public List<PageTemplate> getPageTemplates()
	{
		return new ArrayList<PageTemplate>(mPageTemplates.values());
	}

	public void putPageTemplate(PageTemplate pageTemplate)
	{

		// These checks run only with assertions enabled. The page and the template must both use a
		// fixed layout or both not, and they must share the same canvas path.
		assert mPageProperties.getPageLayoutConfigInfo().isFixedLayoutId()
			== pageTemplate.getPageLayoutConfigInfo().isFixedLayoutId() :
				"Can only add fixed-layout templates to fixed-layout pages.";
		assert StringUtils.equals(
			mPageProperties.getPageLayoutConfigInfo().getFixedLayoutCanvasPath(),
			pageTemplate.getPageLayoutConfigInfo().getFixedLayoutCanvasPath()) :
				"Page and Template fixed-layout paths must match.";
	
		
		
		//set the color code so we can differentiate the components visually
		pageTemplate.setColorCode(getNextColorCode());

		//if there is a duplicate template, change it's id 

		while (mPageTemplates.containsKey(pageTemplate.getId()))
		{
			// A colliding id is replaced with a new generated id until it is unique, so adding the
			// same template twice gives two separate entries.
			pageTemplate.setId(UniqueIDGenerator.newStringID36());
		}

		//add the new template to our list

		mPageTemplates.put(pageTemplate.getId(), pageTemplate);

		//insert page template
		List<PageComponent> templateComponents = pageTemplate.getComponents();
		// Holds the current component count per fixed-layout area, so template components are
		// appended after the page's own components. For example, if area "a" holds 2 components
		// and the template has two in "a" at 0 and 1, they become 2 and 3. Areas not yet used on
		// the page start at 0.
		Map<String, Integer> areaSizes = new HashMap<String, Integer>();

		if (hasFixedLayout())
		{
			// Template components are sorted by their own fixed-layout order first, so they keep
			// their relative order when renumbered.
			Collections.sort(templateComponents, PageComponent.FIXED_LAYOUT_INDEX_ORDER);
			for (final Iterator it = getNonEmptyFixedLayoutAreaIds().iterator(); it.hasNext();)
			{
				String areaId = (String) it.next();
				Collection<PageComponent> areaComponents = getComponentsInFixedArea(areaId);
				areaSizes.put(areaId, new Integer(areaComponents.size()));
			}
		}

		Iterator it = templateComponents.iterator();
		while (it.hasNext())
		{
			PageComponent component = (PageComponent) it.next();
			// The page ID is set before putPageComponent, so the template is looked up under its
			// final id, which may have been regenerated above.
			component.setPageID(pageTemplate.getId());
			if (hasFixedLayout())
			{
				Integer size = areaSizes.get(
					component.getContainerProperties().getFixedLayoutAreaId());
				if (size == null)
				{
					size = 0;
				}
				component.getContainerProperties().setFixedLayoutAreaIndex(size.intValue());
				areaSizes.put(component.getContainerProperties().getFixedLayoutAreaId(), size.intValue() + 1);
			}
			putPageComponent(component);
		}

		//insert page EUForms
		PageEUForm eUForm;
		for (final Iterator it2 = pageTemplate.getEndUserForms().values().iterator(); it2.hasNext();)
		{
			eUForm = (PageEUForm) it2.next();
			putPageEUForm(eUForm);
		}

		//if it is a private page template then set the page to private
		if (pageTemplate.getIsPrivate())
		{
			// A private template makes the page private; adding templates never makes a page
			// public again.
			setIsPrivate(true);
		}

		assert (!hasFixedLayout() || contiguousComponentIndices()) :
			"Fixed-layout pages must have the component indices in the correct order.";
	}

	public void putTemplateComponents(String templateVPath, List<PageComponent> components)
	{
		// A template with this vPath must already be on the page. Each component is added to the
		// template and tagged with its id before putPageComponent.
		PageTemplate pageTemplate = getPageTemplateFromVpath(templateVPath);
		//insert page template
		Iterator<PageComponent> it = components.iterator();
		while (it.hasNext())
		{
			PageComponent component = it.next();
			pageTemplate.addComponent(component);
			component.setPageID(pageTemplate.getId());

			//Shift components on fixed layout pages which are
			//below the incoming template component.
			if (this.hasFixedLayout())
			{
				String areaId = component.getContainerProperties().getFixedLayoutAreaId();
				Collection<PageComponent> existingComponents = getComponentsInFixedArea(areaId);

				int incomingTemplateComponentIndex = component.getContainerProperties().getFixedLayoutAreaIndex();
				// An index at or past the end of the area is clamped to the end. Otherwise,
				// existing components at or after that index move down by one. For example, with 3
				// components and an incoming index of 1, the existing indices 1 and 2 become 2 and
				// 3 and the incoming component keeps 1. An incoming index of 7 becomes 3.
				if (incomingTemplateComponentIndex >= existingComponents.size())
				{
					component.getContainerProperties().setFixedLayoutAreaIndex(existingComponents.size());
				}
				else
				{
					for (final Iterator it2 = existingComponents.iterator(); it2.hasNext();)
					{
						PageComponent existingComponent = (PageComponent) it2.next();
						int existingComponentIndex = existingComponent.getContainerProperties().
							getFixedLayoutAreaIndex();
						if (existingComponentIndex >= incomingTemplateComponentIndex)
						{
							existingComponent.getContainerProperties().setFixedLayoutAreaIndex(
								existingComponentIndex + 1);
						}
					}
				}
			}

			putPageComponent(component);
		}
	}

	/**
	 * The component indices may be out of order or not packed from zero on legacy fixed-layout pages.
	 * Calculate the correct order and index for the components which exist on this page.
	 */
	public void correctFixedLayoutIndices()
	{
		if (hasFixedLayout())
		{
			Set areaIds = getNonEmptyFixedLayoutAreaIds();
			for (final Iterator iterator = areaIds.iterator(); iterator.hasNext();)
			{
				String areaId = (String) iterator.next();
				// Only areas that fail the contiguity check are repacked. Components are sorted by
				// their stored index and renumbered from zero, so indices 2, 5, 9 become 0, 1, 2.
				// Collections.sort is stable, so tied indices keep their list order.
				if (!contiguousComponentIndices(areaId))
				{
					List<PageComponent> components = new ArrayList<PageComponent>(getComponentsInFixedArea(areaId));
					Comparator c = new Comparator()
					{
						public int compare(Object o1, Object o2)
						{
							PageComponent pc1 = (PageComponent) o1;
							PageComponent pc2 = (PageComponent) o2;

							int pcIdx1 = pc1.getContainerProperties().getFixedLayoutAreaIndex();
							int pcIdx2 = pc2.getContainerProperties().getFixedLayoutAreaIndex();

							if (pcIdx1 < pcIdx2)
							{
								return -1;
							}
							else if (pcIdx1 > pcIdx2)
							{
								return 1;
							}
							else
							{
								return 0;
							}
						}
					};
					Collections.sort(components, c);
					for (int i = 0; i < components.size(); i++)
					{
						components.get(i).getContainerProperties().setFixedLayoutAreaIndex(i);
					}
				}
			}
		}
	}

	/**
	 * True if we are dealing with a template component
	 *
	 * @param componentID Id of the component
	 * @return Boolean
	 */
	public boolean isTemplateComponent(String componentID)
	{
		return this.getComponent(componentID).isTemplateComponent();
	}

	/**
	 * Method getNextColorCode
	 *
	 * @return
	 */
	public long getNextColorCode()
	{
		Set<String> colorSet = new HashSet<String>(16);
		PageTemplate t;
		long nextColor = -1;
		for (final Iterator it = mPageTemplates.values().iterator(); it.hasNext();)
		{
			t = (PageTemplate) it.next();
			colorSet.add(Long.toString(t.getColorCode()));
		}

		// Colour codes 0 to 15 are tried in order and the lowest unused one wins. For example,
		// templates holding 0, 1 and 3 give 2. If all 16 are taken, the template count is used
		// instead.
		for (long i = 0; i < 16; i++)
		{
			if (!colorSet.contains(Long.toString(i)))
			{
				nextColor = i;
				break;
			}
		}
		if (nextColor < 0)
		{
			nextColor = mPageTemplates.size();
		}
		return nextColor;
	}

	public void breakTemplateLinkage(String templateVpath)
	{
		PageComponent component;
		PageTemplate pt;
		String id;
		
		// Both loops run over copies, so the page's maps can change inside them. Matching
		// components stay on the page but become page-owned, with page ID "0" and template
		// component ID "0". Only the first template with this vPath is removed.
		for (final Iterator it = new ArrayList<PageTemplate>(mPageTemplates.values()).iterator(); it.hasNext();)
		{
			pt = (PageTemplate) it.next();
			id = pt.getId();
			if (pt.getVPath().equals(templateVpath)) //remove all traces of the template
			{
				for (final Iterator iter = new ArrayList<PageComponent>(this.getComponents()).iterator(); iter.hasNext();)
				{
					component = (PageComponent) iter.next();
					if (component.getPageID().equals(id))
					{
						component.setPageID("0");
						component.setTemplateComponentID("0");
					}
				}
				mPageTemplates.remove(id);
				return;
			}

		}
	}
	
    /**
     * transform page layout xml into html
     *
     * @return string representation of the html
     */
    public String transformEmbeddedLayout()
    {
        // The layout instance for the page's layout id must implement GridLayoutRendererIfc.
        GridLayoutRendererIfc layoutIfc = (GridLayoutRendererIfc) Layout.getLayout(
		mPageProperties.getPageLayoutConfigInfo().
		getLayoutId()).getLayoutInstance();
        Document pageLayoutDoc = layoutIfc.getLayout(mPageProperties.getPageLayoutConfigInfo().getEmbeddedGridLayout(),
                mPageProperties.getPageLayoutConfigInfo().getIncludeUIFramework());
        StylesheetWrapper wrapper = StylesheetWrapper.getFixedLayoutStylesheet();
        return wrapper.transformToString(pageLayoutDoc, null);
    }

    public String transformFixedLayout(FixedLayoutCanvasInfo canvasInfo, Site site)
    {
        Document pageLayoutDoc = getFixedLayoutXml(canvasInfo, site);
        	StylesheetWrapper wrapper = StylesheetWrapper.getFixedLayoutStylesheet();
        return wrapper.transformToString(pageLayoutDoc, null);
    }
    
    public String transformFreestyleLayout(Site site, boolean showGrid, long gridSize, boolean showResolutionGuideLines)
    {
        Document pageLayoutDoc = getFreestyleLayoutXml(site, showGrid, gridSize, showResolutionGuideLines);
        StylesheetWrapper wrapper = StylesheetWrapper.getFreestyleLayoutStylesheet();
        return wrapper.transformToString(pageLayoutDoc, null);
    }

    private Document getFixedLayoutXml(FixedLayoutCanvasInfo canvasInfo, Site site)
    {
        try
        {
            Document doc = Dom4jUtils.newDocument();
            Element page = doc.addElement(Page.ELEMENT);
            page.addAttribute("ID", mID);

            page.addElement("Name").addText(mName);
            // UTF-8 is a charset every Java platform must support, so the catch below is not
            // expected to run.
            page.addElement("VPath").addCDATA(URLEncoder.encode(mVPath, "UTF-8"));

            // The encoded resources are set on a new PageProperties object, not on
            // mPageProperties.
            PageProperties pp = new PageProperties(mPageProperties);
            pp.setResources(Resource.getEncodedResources(site, pp));
            page.add(pp.toElement());

            FixedLayoutCanvas canvas = canvasInfo.getCanvas();
            FixedLayout fxLayout = new FixedLayout();
            Document fxDoc = fxLayout.getLayout(canvas);
            page.add(fxDoc.getRootElement());

            // The CSS link is added only when the canvas does not inline its CSS.
            if (!canvas.getInlineCss())
            {
                FixedLayout.addCssLinkUrl(fxDoc, canvasInfo.getCanvasPath());
            }

            return doc;
        }
        catch (UnsupportedEncodingException e)
        {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR,
                "Unable to encode vpath during fixed layout xml generation: " + this.mVPath,
                e);
        }
    }
    
    private Document getFreestyleLayoutXml(Site site, boolean showGrid, long gridSize, boolean showResolutionGuideLines)
    {
        Document doc = Dom4jUtils.newDocument();
        Element page = doc.addElement(Page.ELEMENT);
        page.addAttribute("ShowGrid", String.valueOf(showGrid));
        page.addAttribute("GridSize", String.valueOf(gridSize));
        page.addAttribute("ShowResolutionGuide", String.valueOf(showResolutionGuideLines));
        PageProperties pageProperties = new PageProperties(mPageProperties);
        pageProperties.setResources(Resource.getEncodedResources(site, pageProperties));
        page.add(pageProperties.toElement());
        return doc;
    }

	/**
	 * @return all the fixed-layout area ids present on the page
	 */
	public Set<String> getNonEmptyFixedLayoutAreaIds()
	{
		// Area ids are collected from every component and duplicates merge; a page with no
		// components gives an empty set.
		assert hasFixedLayout() : "Only used on pages with a fixed layout";

		Set<String> areaIds = new HashSet<String>();

		for (final Iterator it = getComponents().iterator(); it.hasNext();)
		{
			PageComponent component = (PageComponent) it.next();
			areaIds.add(component.getContainerProperties().getFixedLayoutAreaId());
		}

		return areaIds;
	}

	/**
	 * Components may be inserted into the fixed-layout container with an index which is less than zero
	 * or greater than the container length. Verifiy the component count and ensure that the components
	 * have the correct index specified.
	 *
	 * @return true if the user-specified component indices are correct.
	 */
	public boolean contiguousComponentIndices()
	{
		Set<String> areaIds = getNonEmptyFixedLayoutAreaIds();
		for (final Iterator it = areaIds.iterator(); it.hasNext();)
		{
			String areaId = (String) it.next();
			if (!contiguousComponentIndices(areaId))
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * @param areaId
	 * @return True if all components of the specified areaId are contiguous and packed from zero to n.
	 */
	public boolean contiguousComponentIndices(String areaId)
	{
		// The indices must be exactly 0..n-1, each used once. Any index outside [0, n) fails.
		// Because n components must fill n slots, a duplicate always leaves a gap. For example,
		// indices 0, 2, 2 leave slot 1 empty. An empty area passes.
		Collection<PageComponent> components = getComponentsInFixedArea(areaId);
		boolean[] found = new boolean[components.size()];
		Arrays.fill(found, false);

		for (final Iterator iterator = components.iterator(); iterator.hasNext();)
		{
			PageComponent comp = (PageComponent) iterator.next();
			long index = comp.getContainerProperties().getFixedLayoutAreaIndex();
			if ((index < 0) || (index >= found.length))
			{
				return false;
			}
			else
			{
				found[(int) index] = true;
			}
		}

		for (int i = 0; i < found.length; i++)
		{
			if (!found[i])
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * @param areaId         The fixed-layout areaId from which the component will be removed
	 * @param componentIndex of the component which is having is position updated
	 */
	public void removeComponentFromArea(String areaId, long componentIndex)
	{
		// The component at componentIndex is detached (area null, index -1) and every later one
		// moves up by one. For example, indices 0, 1, 2, 3 with 1 removed become 0, 1, 2.
		Collection<PageComponent> components = getComponentsInFixedArea(areaId);

		for (final Iterator iterator = components.iterator(); iterator.hasNext();)
		{
			PageComponent comp = (PageComponent) iterator.next();
			if (comp.getContainerProperties().getFixedLayoutAreaIndex() == componentIndex)
			{
				comp.getContainerProperties().setFixedLayoutAreaId(null);
				comp.getContainerProperties().setFixedLayoutAreaIndex(-1);
			}
			else if (comp.getContainerProperties().getFixedLayoutAreaIndex() > componentIndex)
			{
				comp.getContainerProperties().setFixedLayoutAreaIndex(
					comp.getContainerProperties().getFixedLayoutAreaIndex() - 1);
			}
		}

		assert contiguousComponentIndices(areaId) : "Component indices must be contiguous";
	}

	/**
	 * @param areaId         The fixed-layout areaId to which the component will be moved
	 * @param componentIndex of the component which is having is position updated
	 */
	public void insertComponentIntoArea(String areaId, PageComponent newComponent, int componentIndex)
	{
		// Existing components are shifted before the new one is placed, so the new component is
		// not shifted itself. For example, with 0, 1, 2 and an insert at 1, the existing 1 and 2
		// become 2 and 3 and the new component takes 1.
		Collection<PageComponent> components = getComponentsInFixedArea(areaId);

		for (final Iterator iterator = components.iterator(); iterator.hasNext();)
		{
			PageComponent comp = (PageComponent) iterator.next();
			if (comp.getContainerProperties().getFixedLayoutAreaIndex() >= componentIndex)
			{
				comp.getContainerProperties().setFixedLayoutAreaIndex(
					comp.getContainerProperties().getFixedLayoutAreaIndex() + 1);
			}
		}

		newComponent.getContainerProperties().setFixedLayoutAreaId(areaId);
		newComponent.getContainerProperties().setFixedLayoutAreaIndex(componentIndex);

		assert contiguousComponentIndices(areaId) : "Component indices must be contiguous";
	}

	/**
	 * @return True if the page has a fixed layout, false if free style layout or embedded grid layout.
	 */
	public boolean hasFixedLayout()
	{
		return getProperties().getPageLayoutConfigInfo().isFixedLayoutId();
	}

	/**
	 * @return True if the page has an embedded grid layout.
	 */
	public boolean hasEmbeddedGridLayout()
	{
		return getProperties().getPageLayoutConfigInfo().isEmbeddedGridLayout();
	}

	/**
	 * Check all the components of the page for collisions
	 *
	 * @return boolean true if the page components are in collision state
	 */
	public boolean hasCollisions()
	{
		// Fixed and embedded grid layouts never report collisions; only free layouts are checked
		// for overlap.
		if (hasFixedLayout() || hasEmbeddedGridLayout())
		{
			return false;
		}

		//construct the local ContainerProperties list

		ArrayList<ContainerProperties> l = new ArrayList<ContainerProperties>(getComponents().size());

		//populate the list with the ContainerProperties

		PageComponent component;
		for (final Iterator it = getComponents().iterator(); it.hasNext();)
		{
			component = (PageComponent) it.next();
			l.add(component.getContainerProperties());
		}

		//check the ContainerProperties for overlap and collision

		return (TabledLayout.isContainerOverlap(l));
	}

	/**
	 * Clear the nested components
	 */
	public void clear()
	{
		mComponentIDMapping.clear();
		mPageTemplates.clear();
		mEUFormIDMapping.clear();
                pageVariantMap.clear();
	}

	@Override
	public Set<DependentURI> getDependantURIs(EndUserSite site)
	{
		Set<DependentURI> dependantURIs = new HashSet<DependentURI>();

		//  if this page is a legacy template do not handle any dependencies


		if (!getIsLegacyTemplate())
		{
			dependantURIs.addAll(mPageProperties.getDependantURIs(site));

			DependantURIHolderIfc uriHolder;
			for (final Iterator it = getComponents().iterator(); it.hasNext();)
			{
				// Every component is cast to DependantURIHolderIfc.
				uriHolder = (DependantURIHolderIfc) it.next();
				dependantURIs.addAll(uriHolder.getDependantURIs(site));
			}
			//Add the dependancies for the page templates
			for (final Iterator it = getPageTemplates().iterator(); it.hasNext();)
			{
				PageTemplate pageTemplate = (PageTemplate) it.next();
				dependantURIs.add(DependentURI.createTemplateURI(pageTemplate.getVPath()));
			}
			
			if (mModule != null)
				dependantURIs.addAll(mModule.getDependantURIs(site));

                    // This set is shared by every form and every skin in the loop, so a directory
                    // is only added once, and each pass re-adds the directories already collected.
                    Set<CSVPath> xslPathSet = new HashSet<CSVPath>();
			for (final Iterator it = getEUForms().iterator(); it.hasNext();)
			{
				PageEUForm pageEUForm = (PageEUForm) it.next();
				dependantURIs.addAll(mEUFormIDMapping.get(pageEUForm.getInitComponentId()).getDependantURIs(site));
                            Iterator<Stylesheet> skins = this.getComponent(pageEUForm.getInitComponentId()).stylesheets();
                            while(skins.hasNext()){
                                String xsl = skins.next().getXSL();
                                Document xslDoc;
                                try {
                                    xslDoc = DocumentHelper.parseText(xsl);
                                    Element stylesheetEle = xslDoc.getRootElement();
                                    int size = stylesheetEle.content().size();
                                    String xslPath = "";
                                    // Only direct children of the stylesheet's root element named
                                    // xsl:include are read, and only the first attribute of each
                                    // is taken as the path. Only paths containing "iwov-resources"
                                    // are kept, cut from that marker up to the last '/', so the
                                    // file name is dropped. For example,
                                    // "/x/iwov-resources/forms/a.xsl" gives
                                    // "iwov-resources/forms".
                                    for (int i = 0; i < size; i++) {
                                        if (stylesheetEle.content().get(i) instanceof DefaultElement) {
                                            Element element = (Element) stylesheetEle.content().get(i);
                                            if(element.getQName().getQualifiedName().equalsIgnoreCase("xsl:include")){
                                                Attribute attribute = element.attributes().get(0);
                                                xslPath = attribute.getValue();
                                                int  iwResourcesIndex = xslPath.indexOf("iwov-resources");
                                                if(iwResourcesIndex != -1){
                                                    int end = xslPath.lastIndexOf('/');// Done like this to avoid extracting the filename too
                                                   xslPathSet.add(new CSVPath(xslPath.substring(iwResourcesIndex,end)));
                                                }
                                            }
                                         }
                                    }
                                    for(CSVPath filePath : xslPathSet){
                                        dependantURIs.add(DependentURI.createEUFormDependentURI(filePath.getAreaRelativePath().toString()));
                                    }
                                } catch (DocumentException e) {
                                    // A skin whose XSL does not parse is logged at debug level and
                                    // skipped; the remaining skins and forms are still processed.
                                    mLogger.debug("Error while getting the stylesheets for the form compoennt " ,e);
                                }
                            }
                        }	


			if (hasFixedLayout())
			{
				String canvasPath = getProperties().getPageLayoutConfigInfo().getFixedLayoutCanvasPath();
				// The canvas path is resolved under the fixed-layout configuration folder.
				dependantURIs.add(DependentURI.createConfigurationFileURI("iw/config/fixed-layout/" + canvasPath));
			}
			else if (hasEmbeddedGridLayout())
			{
				String cssPath =
					Layout.getLayout(mPageProperties.getPageLayoutConfigInfo().getLayoutId()).
					getGridLayoutConfiguration().getCssPath();
				dependantURIs.add(DependentURI.createConfigurationFileURI(cssPath));
                                // Add ui framework xsl
                            Layout pageLayout = Layout.getLayout(getIsTemplate() || mPageTemplates.isEmpty() ? getProperties().getPageLayoutConfigInfo().getLayoutId()
                                            : getPageTemplates().get(0).getPageLayoutConfigInfo().getLayoutId());
                            // The UI framework paths come from the page's own layout id when it is
                            // a template or has none, otherwise from the first attached template's layout.
                            Set<String> uiFramework =  pageLayout.getFrameworkPath() ;
                            for (String frameworkPath : uiFramework) {
                                 dependantURIs.add(DependentURI.createConfigurationFileURI(frameworkPath));
                            }
			}
		}
		else
		{
			mLogger.warn("skipping file deps for legacy templates");
		}
		// This also runs for legacy templates; only components that are not template components
		// add their own component URI.
		for (final Iterator iterator = getComponents().iterator(); iterator.hasNext();)
		{
			PageComponent pageComponent = (PageComponent) iterator.next();
			if (!pageComponent.isTemplateComponent())
			{
				dependantURIs.add(DependentURI.createComponentURI(pageComponent.getVPath()));
			}

		}
		// The site folder's default.pagealias is added only when CSVPath resolves it to an
		// area-relative path.
		CSVPath pageAliasFileVPath = new CSVPath(getSiteVPath() + "/" + "default.pagealias");
		if (pageAliasFileVPath.getAreaRelativePath() != null)
		{
			dependantURIs.add(DependentURI.createPageAliasDependentURI(
				pageAliasFileVPath.getAreaRelativePath().toString()));
		}
		// The data capture config is expected under templatedata/<allowed content
		// type>/datacapture.cfg.
		if (StringUtils.isNotEmpty(mPageProperties.getAllowedContentType()))
		{
			StringBuffer dataCaptureFileRelativePath = new StringBuffer();
			dataCaptureFileRelativePath.append("/").append("templatedata").append("/").append(mPageProperties.
				getAllowedContentType()).append("/").append("datacapture.cfg");
			dependantURIs.add(DependentURI.createDataCaptureFileURI(dataCaptureFileRelativePath.toString()));
		}
		return dependantURIs;
	}

	@Override
	public boolean updateReferences(EndUserSite site, Map<String, String> paths)
	{
		boolean update = false;
		DependantURIHolderIfc uriHolder;
		for (final Iterator it = getComponents().iterator(); it.hasNext();)
		{
			uriHolder = (DependantURIHolderIfc) it.next();
			// updateReferences is evaluated before !update, so every component is updated even
			// after an earlier one has returned true.
			if (uriHolder.updateReferences(site, paths) && !update)
			{
				update = true;
			}
		}
		if (mPageProperties.updateReferences(site, paths))
		{
			update = true;
		}
		return update;
	}

	public PageAttributes calculatePageAttributes()
	{
		PageAttributes attributes = new PageAttributes();
		if (mPageProperties.getPageLayoutConfigInfo().isFixedLayoutId())
		{
			attributes.setFixedLayoutCanvasPath(mPageProperties.getPageLayoutConfigInfo().getFixedLayoutCanvasPath());
		}

		for (final Iterator iterator = getComponents().iterator(); iterator.hasNext();)
		{
			PageComponent component = (PageComponent) iterator.next();
			component.calculatePageAttributes(attributes);
		}
		return attributes;
	}

	/**
	 * Releases the component, parameter and variant references of the page.
	 */
	@Override
	protected void finalize() throws Throwable
	 {
		 try 
		 {
			 // Only components and variants are cleared and the params reference is dropped;
			 // templates and forms are left as they are.
			 mComponentIDMapping.clear();
			 if(mParams!=null)
				 mParams = null;
			 pageVariantMap.clear();
            
			 
		 }
		 finally
		 {
			 super.finalize();
		 }
	 }
	public String toString(boolean deferXML)
	{
		StringBuffer buff = new StringBuffer();
		buff.append(super.toString());
		buff.append("\n").append(mPageProperties).append("\n\n");
		buff.append("\n").append(mModule).append("\n\n");
		Iterator it = mEUFormIDMapping.values().iterator();
		PageEUForm pageEUForm;
		while (it.hasNext())
		{
			pageEUForm = (PageEUForm) it.next();
			buff.append("\n").append(pageEUForm);
		}
		buff.append("\n");

		if (!deferXML)
		{
			buff.append("******************************************************************\n");
			buff.append("******************************************************************\n");
			buff.append("\n").append(StylesheetWrapper.getFreestyleLayoutStylesheet().getStylesheet()).append("\n");
			buff.append("******************************************************************\n");
			buff.append("******************************************************************\n");
			buff.append("\n").append(StylesheetWrapper.getFixedLayoutStylesheet().getStylesheet()).append("\n");
			buff.append("******************************************************************\n");
			buff.append("******************************************************************\n");
		}

		buff.append("******************************************************************\n");
		buff.append("******************************************************************\n");
		buff.append("***************************TEMPLATES*****************************\n");
		buff.append("***************************COUNT:" + mPageTemplates.size() + "*******************************\n");
		Iterator it1 = mPageTemplates.values().iterator();
		PageTemplate pt;
		while (it1.hasNext())
		{
			pt = (PageTemplate) it1.next();
			buff.append("\n").append(pt.toString()).append("\n");
		}
		buff.append("******************************************************************\n");
		buff.append("******************************************************************\n");

		return buff.toString();
	}

	/**
	 * toString
	 *
	 * @return String
	 */
	@Override
	public String toString()
	{
		return toString(true);
	}

	/**
	 * get the internal properties
	 *
	 * @return mInternalProperties
	 */
	public InternalProperties getInternalProperties()
	{
		return mInternalProperties;
	}

	/**
	 * set the internal properties
	 *
	 * @param props properties
	 */
	public void setInternalProperties(InternalProperties props)
	{
		mInternalProperties = props;
	}

	//************************************************************************
	// StorageObject
	//
	//************************************************************************

	/**
	 * toElement converts page to an XML element using DEFAULT ELEMENT as tag
	 *
	 * @return XMLElement for the page
	 * @see #ELEMENT
	 * @see #toElement(String element)
	 */
	@Override
	public Element toElement()
	{
		return toElement(ELEMENT);
	}

	/**
	 * @return page as XML element
	 * @see com.melvaza.livesite.model.StorageObject#toElement(String)
	 */
	@Override
	public Element toElement(String elementName)
	{
		Element page = DocumentHelper.createElement(elementName);
		page.addAttribute("ID", getId());
		page.addElement("Description").addText(getDescription());
		// This Version attribute is a fixed format string. The Version element below comes from
		// getVersion, not getPageVersion.
		page.addAttribute("Version", "3.1.1.0");
		page.addAttribute("Private", String.valueOf(getIsPrivate()));
		page.addAttribute("Template",
			String.valueOf(getIsTemplate()));
		page.addElement("Version").addText(String.valueOf(getVersion()));
		page.add(mInternalProperties.toElement());

		if (null != mModule)
		{
			page.add(mModule.toElement());
		}

		// Forms is written only when there are forms, but PageTemplates and Page_Variants are
		// always written, even when empty.
		if (!getEUForms().isEmpty())
		{
			Element pageEUForms = page.addElement(FORMS_ELEMENT);
			for (final Iterator e = getEUForms().iterator(); e.hasNext();)
			{
				pageEUForms.add(((PageEUForm) e.next()).toElement());
			}
		}

		// Export Page Templates
		Element pageTemplates = page.addElement("PageTemplates");

		for (final Iterator e = getPageTemplates().iterator(); e.hasNext();)
		{
			pageTemplates.add(((PageTemplate) e.next()).toElement());
		}

		// Export page properties
		page.add(mPageProperties.toElement());


                
            if(mLogger.isDebugEnabled())
       		 mLogger.debug("saving page Variants");
        Element pageVariants = page.addElement("Page_Variants");
		for (PageVariant pageVariant : getPageVariants())
	    {
	    		pageVariants.add(pageVariant.toElement());
	    }

		// Export Page Contents
		Element xmlContent = page.addElement("Page_Content");
		for (final Iterator it = getComponents().iterator(); it.hasNext();)
		{
			xmlContent.add(((PageComponent) it.next()).toElement());
		}
		return page;
	}

	/**
	 * Reads the page from its XML element
	 *
	 * @param root page element
	 */
	@Override
	public void parse(Element root)
	{
		if (mLogger.isDebugEnabled())
		{
			mLogger.debug("parse XML document loaded from page file");
		}
		// The parse order matters. Properties come first because putPageTemplate reads their
		// layout config. Templates come before components so template components find their
		// template. Components come before forms because forms are looked up by their init
		// component id.
		setId(root.attributeValue("ID", "0"));
		Element desc = root.element("Description");
		if (null != desc)
		{
			setDescription(desc.getText());
		}
		this.setProperties(new PageProperties(root.element("Page_Display_Properties")));

		// The page is private only when the attribute equals Constants.TRUE; a missing attribute
		// defaults to Constants.FALSE.
		setIsPrivate(root.attributeValue(
			"Private", Constants.FALSE).equals(Constants.TRUE));

		setInternalProperties(new InternalProperties(root.element("InternalProperties")));
        
        Element mod = root.element("Module");
        if (null != mod)
        {
            setModule(PageModule.parseAll(mod));
        }
		
		//Page Templates

		List xmlPageTemplates = root.selectNodes("PageTemplates/PageTemplate");
		PageTemplate pageTemplate;
		for (final Iterator it = xmlPageTemplates.iterator(); it.hasNext();)
		{
			pageTemplate = new PageTemplate();
			pageTemplate.parse((Element) it.next());
			// The template takes the page's layout config, so the fixed-layout assertions in
			// putPageTemplate compare equal values.
			pageTemplate.setPageLayoutConfigInfo(getProperties().getPageLayoutConfigInfo());
			putPageTemplate(pageTemplate);
		}

		//Content Items

		List xmlComponents = root.selectNodes("Page_Content/Component");

		if (mLogger.isDebugEnabled())
		{
			mLogger.debug("parse Page_Content/Component nodes");
		}

		PageComponent component;
		for (final Iterator it = xmlComponents.iterator(); it.hasNext();)
		{
			component = new PageComponent();
			component.parse((Element) it.next());
			component.setPage(this);

			if (mLogger.isDebugEnabled())
			{
				mLogger.debug("parsed PageComponent " + component);
			}

			//check if the component references page template
			//allows page corruptions to be gracefully handled

			String componentPageId = component.getPageID();
			// A component that names a template not on the page is demoted to a page component
			// rather than failing the parse.
			if (!componentPageId.equals("0") && getPageTemplate(componentPageId) == null)
			{
				component.setPageID("0");
			}
			putPageComponent(component);
		}

		//End User Forms

		List xmlEUForms = root.selectNodes("Forms/form-definition");

		PageEUForm pageEUForm;
		for (final Iterator it = xmlEUForms.iterator(); it.hasNext();)
		{
			pageEUForm = new PageEUForm();
			pageEUForm.parse((Element) it.next());
			putPageEUForm(pageEUForm);
		}

		//read all the page level variants.
        List<Node> xmlPageVariants = root.selectNodes("Page_Variants/Variant");
        
		if (mLogger.isDebugEnabled())
		{
			mLogger.debug("parse Page_Variants/Variant number of page variants found : " + xmlPageVariants.size());
		}
		
        PageVariant pageVariant;
        for (Node pageVariantElement : xmlPageVariants) {
            pageVariant = new PageVariant();
            pageVariant.parse((Element) pageVariantElement);
			if (mLogger.isDebugEnabled()) 
			{
				mLogger.debug("parsed PageVariant " + pageVariant);
			}
            putPagVariant(pageVariant);            
        }
            
		// An illegal state is only logged; the parsed data is kept.
		if (!isStateLegal())
		{
			mLogger.error("Page data corrupt: invalid xml parse");
		}
	}
       
	/**
	 * Method to detect if a page has illegal component(s)/template linkage
	 *
	 * @return Boolean
	 */
	public boolean isStateLegal()
	{
		//check for illegal template relationship
		//only the components will have assigned templates

		for (final Iterator it = getComponents().iterator(); it.hasNext();)
		{
			PageComponent component = (PageComponent) it.next();

			String componentPageId = component.getPageID();
			// Every component needs a page ID, and any page ID other than "0" must name a template
			// on this page.
			if (componentPageId == null)
			{ //all components must have a valid pageID

				return false;
			}

			if (!componentPageId.equals("0") && getPageTemplate(componentPageId) == null)
			{
				return false;
			}
		}

		if (hasFixedLayout() && !contiguousComponentIndices())
		{
			return false;
		}

		return true;
	}

	public void reId(ReIdHelper helper)
	{
		helper.applyNewId(this, UniqueIDGenerator.newStringID10());

		// Iterate over a copy of the keys because the map is re-keyed inside the loop. Each
		// component is removed and put back in the original order, so the final iteration order is
		// unchanged even though every key changes.
		for (final Iterator iterator = new ArrayList<String>(mComponentIDMapping.keySet()).iterator(); iterator.hasNext();)
		{
			String key = (String) iterator.next();

			PageComponent comp = mComponentIDMapping.remove(key);
			comp.reId(helper);
			
			mComponentIDMapping.put(comp.getId(), comp);
			
			// The module's init component id follows its component to the new id.
			if ((null != mModule) && key.equals(mModule.getInitComponentId()))
			{
				mModule.setInitComponentId(comp.getId());
			}

			if ((null != getEUForm(key)) && key.equals(getEUForm(key).getInitComponentId()))
			{
				PageEUForm form = mEUFormIDMapping.remove(key);
				form.setInitComponentId(comp.getId());
				mEUFormIDMapping.put(comp.getId(), form);
			}
		}

		assert isStateLegal() : "New IDs must leave the page in a legal state.";
	}

	/**
	 * @return String
	 */
	public String getAction()
	{
		return mAction;
	}

	/**
	 * Method setAction
	 *
	 * @param operation String
	 * @param target    String
	 */
	public void setAction(String operation, String target)
	{
		// Stored as operation#target, so ("a", "b") gives "a#b".
		mAction = new StringBuffer(operation).append("#").append(target).toString();
	}
}
