/*
 * Holds a reusable page design: components, end-user forms keyed by the component each form starts
 * from, layout settings, colour code, edit visibility and privacy. It is built by copying a Page;
 * each copied component keeps its source ID in its template-component field. One of
 * assignNewUniqueIDs or assignTemplateComponentIDs is then called to settle the final component
 * IDs. Either method also re-keys the matching forms and fills blank redirect and error targets.
 * Only the ID, description, version, edit visibility, name and VPath are written to and read from
 * XML.
 */
package com.melvaza.livesite.model.page;

import com.melvaza.livesite.common.util.UniqueIDGenerator;
import com.melvaza.livesite.common.web.BeanList;
import com.melvaza.livesite.common.xml.XmlEmittable;
import com.melvaza.livesite.common.xml.XmlParseable;
import com.melvaza.livesite.model.BaseObject;
import com.melvaza.livesite.model.InternalProperties;
import com.melvaza.livesite.model.rendering.PageLayoutConfigInfo;
import com.melvaza.livesite.util.VPathHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * A page used as a template when creating subsequent pages.
 */
public class PageTemplate extends BaseObject implements Serializable, XmlEmittable, XmlParseable
{
	private static final long serialVersionUID = 1L;
	// XML root element
	public static final String ELEMENT = "PageTemplate";
	// page edit visibility values
	public static final String VISIBILITY_VISIBLE = "visible";
	public static final String VISIBILITY_COLOR_CODED = "color-coded";
	public static final String VISIBILITY_HIDDEN = "hidden";
	// total number of available color codes
	protected static final int TOTAL_COLOR_CODES = 16;
	/**
	 * Chooses the sort order used by getComponents; both constructors set it, so it is non-null
	 * unless replaced through setPageLayoutConfigInfo.
	 */
	protected PageLayoutConfigInfo mPageLayoutConfigInfo;
	// color code of this page
	private long mColorCode = 0;
	// page edit visibility
	private String mPageEditVisibility = VISIBILITY_VISIBLE;
	// components contained by this page
	protected List<PageComponent> mComponents = new ArrayList<PageComponent>();
	/**
	 * Keyed by each form's init component ID; the LinkedHashMap keeps insertion order for
	 * toString, and setRedirectErrorPageForForm re-keys entries when component IDs change.
	 */
	protected Map<String, PageEUForm> mEUFormIDMapping = new LinkedHashMap<String, PageEUForm>();
	// private?
	protected boolean mIsPrivate = false;
	// LiveSite (engine) specific data
	protected InternalProperties mInternalProperties;


	/**
	 * A fresh template gets the fixed ID "1" and empty internal and layout properties.
	 */
	public PageTemplate()
	{
		mID = "1";
		mInternalProperties = new InternalProperties();
		mPageLayoutConfigInfo = new PageLayoutConfigInfo();
	}


	// hydrating from a Page
	public PageTemplate(Page page)
	{
		super(page);

		// The template ID is "1" whatever ID the page had.
		mID = "1";

		// copy each component from the page
		Iterator it = page.getComponents().iterator();
		while (it.hasNext())
		{
			PageComponent c = (PageComponent) it.next();
			PageComponent newComponent = new PageComponent(c);
			newComponent.setTemplateComponentID(c.getId());// temporarily store IDs into this
			// field, assignNewUniqueIDs or
			// assignTemplateComponentIDs is
			// called later.
			newComponent.setName(newComponent.getDisplayName());// Hydrate name with display
			// name
			if (!mComponents.contains(newComponent))
			{
				// Duplicates, as judged by PageComponent.equals, are dropped, so the template can
				// hold fewer components than the page.
				mComponents.add(newComponent);
			}
		}
		Iterator it1 = page.getEUForms().iterator();
		while (it1.hasNext())
		{
			PageEUForm euForm = (PageEUForm) it1.next();
			// Two forms with the same init component ID leave only the later one in the map.
			mEUFormIDMapping.put(euForm.getInitComponentId(), euForm);

		}
		mIsPrivate = page.getIsPrivate();

		// copy LiveSite specific data
		mInternalProperties = new InternalProperties();
		// Built from the page's layout info; it later decides whether getComponents sorts by fixed
		// layout index or by z-index.
		mPageLayoutConfigInfo = new PageLayoutConfigInfo(page.getProperties().getPageLayoutConfigInfo());
		setVersion(page.getVersion());		// Hydrate page template version with page version
	}// PageTemplate(Page)


	/**
	 * Gives each component a freshly generated ID and keeps any attached form pointing at it;
	 * pageName is used to fill blank redirect and error targets.
	 */
	public void assignNewUniqueIDs(String pageName)
	{
		Iterator it = mComponents.iterator();
		while (it.hasNext())
		{
			PageComponent component = (PageComponent) it.next();
			String componentID = UniqueIDGenerator.newStringID10();
			// The form lookup uses the component's current ID, so it must run before setId
			// replaces it.
			if (mEUFormIDMapping.get(component.getId()) != null)
			{
				setRedirectErrorPageForForm(component, componentID, pageName);
			}
			component.setId(componentID);
			if (component.getContainerProperties() != null)
			{
				// Container properties carry their own ID copy, which is kept equal to the
				// component ID.
				component.getContainerProperties().setID(componentID);
			}
		}
	}


	/**
	 * Restores each component's ID from its template-component field, set in the Page constructor;
	 * forms are re-keyed the same way as in assignNewUniqueIDs.
	 */
	public void assignTemplateComponentIDs(String pageName)
	{
		Iterator it = mComponents.iterator();
		while (it.hasNext())
		{
			PageComponent component = (PageComponent) it.next();
			String componentID = component.getTemplateComponentID();
			if (mEUFormIDMapping.get(component.getId()) != null)
			{
				setRedirectErrorPageForForm(component, componentID, pageName);
			}
			component.setId(componentID);
			if (component.getContainerProperties() != null)
			{
				component.getContainerProperties().setID(componentID);
			}
		}
	}


	/**
	 * Moves the component's form from its old ID key to componentID and updates the form's init ID
	 * to match. Only for components that have a RedirectPage property, it fills an empty
	 * RedirectPage or ErrorPage value with a link to pageName.
	 */
	private void setRedirectErrorPageForForm(PageComponent component, String componentID, String pageName)
	{

		PageEUForm pageEUForm = mEUFormIDMapping.get(component.getId());
		pageEUForm.setInitComponentId(componentID);
		mEUFormIDMapping.remove(component.getId());
		mEUFormIDMapping.put(componentID, pageEUForm);

		// For pageName "home" this gives "$PAGE_LINK[home]".
		String pageLink = "$PAGE_LINK[" + pageName + "]";
		String redirectPage = "RedirectPage";
		String errorPage = "ErrorPage";

		if (component.getData().getProperty(redirectPage) != null)
		{
			// Non-empty values are left alone; only null or empty ones get the page link.
			if (StringUtils.isEmpty(component.getData().getProperty(redirectPage).getValue()))
			{
				component.getData().getProperty(redirectPage).setValue(pageLink);
			}
			if (StringUtils.isEmpty(component.getData().getProperty(errorPage).getValue()))
			{
				component.getData().getProperty(errorPage).setValue(pageLink);
			}
		}
	}


	/**
	 * Marks the form target properties of every form-bearing component as changed. RedirectPage
	 * and ErrorPage are marked when RedirectPage exists; otherwise ExternalURL is marked.
	 */
	public void persistChangedForFormDatum()
	{
		Iterator it = mComponents.iterator();
		while (it.hasNext())
		{
			PageComponent component = (PageComponent) it.next();
			if (mEUFormIDMapping.get(component.getId()) != null)
			{
				if (component.getData().getProperty("RedirectPage") != null)
				{
					component.getData().getProperty("RedirectPage").setChanged("true");
					component.getData().getProperty("ErrorPage").setChanged("true");
				}
				else
				{
					component.getData().getProperty("ExternalURL").setChanged("true");
				}
			}
		}
	}


	public void clearChanged()
	{
		Iterator it = mComponents.iterator();
		while (it.hasNext())
		{
			PageComponent component = (PageComponent) it.next();
			// Delegates to each component; forms and template-level fields are not touched.
			component.clearChanged();
		}
	}


	/**
	 * Returns specialized clean display name for this object
	 *
	 * @return String
	 */
	public String getDisplayName()
	{
		return mName;
	}// getDisplayName()


	/**
	 * Returns specialized clean display path for this object
	 *
	 * @return String
	 */
	public String getDisplayPath()
	{
		return VPathHelper.getInstance().getPageName(mVPath);
	}// getDisplayPath()


	// ---------------------------------------
	// Accessors
	// ---------------------------------------
	public long getColorCode()
	{
		return mColorCode;
	}// getColorCode()


	public void setColorCode(long colorCode)
	{
		// The remainder keeps values within the 16 codes: 18 becomes 2. A negative input keeps its
		// sign, so the stored value lies between -15 and 15.
		mColorCode = colorCode % TOTAL_COLOR_CODES;
	}// setColorCode(long)


	public String getPageEditVisibility()
	{
		return mPageEditVisibility;
	}// getPageEditVisibility()


	public void setPageEditVisibility(String pageEditVisibility)
	{
		// only allow valid values
		if (VISIBILITY_COLOR_CODED.equals(pageEditVisibility) || VISIBILITY_HIDDEN.equals(pageEditVisibility))
		{
			mPageEditVisibility = pageEditVisibility;
		}
		else
		{
			// Null, "visible" and any unknown string, such as the "1" default used by parse, all
			// become VISIBILITY_VISIBLE.
			mPageEditVisibility = VISIBILITY_VISIBLE;
		}
	}// setPageEditVisibility(String)


	public boolean getIsPrivate()
	{
		return mIsPrivate;
	}


	public void setIsPrivate(boolean isPrivate)
	{
		mIsPrivate = isPrivate;
	}


	public PageLayoutConfigInfo getPageLayoutConfigInfo()
	{
		return mPageLayoutConfigInfo;
	}

	public void setPageLayoutConfigInfo(PageLayoutConfigInfo pageLayoutConfigInfo)
	{
		mPageLayoutConfigInfo = pageLayoutConfigInfo;
	}

	public List<PageComponent> getComponents()
	{
		List<PageComponent> components = new ArrayList<PageComponent>(mComponents);
		// Sorts a copy, so callers can reorder or change the returned list without affecting the
		// template's own list.
		Collections.sort(components, mPageLayoutConfigInfo.isFixedLayoutId() ? PageComponent.FIXED_LAYOUT_INDEX_ORDER : PageComponent.Z_INDEX_ORDER);
		return components;
	}// getComponents()


	public BeanList getContainers()
	{
		final BeanList bean = new BeanList();
		return bean;
	}// getContainers()


	public void addComponent(PageComponent component)
	{
		if (!mComponents.contains(component))
		{
			mComponents.add(component);
		}
	}// addComponent(PageComponent)


	/**
	 * Keys are template-component IDs, not current IDs; components sharing one key leave only the
	 * last in the map.
	 */
	public Map<String, PageComponent> getComponentMap()
	{
		Map<String,PageComponent> m = new HashMap<String,PageComponent>();
		Iterator<PageComponent> i = mComponents.iterator();
		while (i.hasNext())
		{
			PageComponent c = i.next();
			m.put(c.getTemplateComponentID(), c);
		}
		return m;
	}// getComponentMap()


	public void addEUForm(PageEUForm pageEUForm)
	{
		if (mEUFormIDMapping.get(pageEUForm.getInitComponentId()) == null) //Don't abandon any eu-forms for existing components
		{
			// Without this check, a later form with the same init ID would replace the existing
			// one.
			mEUFormIDMapping.put(pageEUForm.getInitComponentId(), pageEUForm);
		}
	}// addEUForm(PageEUForm)

	public Map<String, PageEUForm> getEndUserForms()
	{
		// Returns the live map, so changes by the caller alter the template's forms.
		return mEUFormIDMapping;
	}// getEndUserForms()


	public InternalProperties getInternalProperties()
	{
		return mInternalProperties;
	}// getInternalProperties()


	public void setInternalProperties(InternalProperties props)
	{
		mInternalProperties = props;
	}


	// post condition: returns a string of this object (for debugging etc.)
	public String toString()
	{
		StringBuffer buff = new StringBuffer();
		buff.append(super.toString());
		buff.append("mColorCode = [").append(mColorCode).append("]\n");
		buff.append("mVersion = [").append(mVersion).append("]\n");
		buff.append("mInternalProperties = [").append(mInternalProperties).append("]\n");
		buff.append("mContainers\n");
		Iterator i = mComponents.iterator();
		while (i.hasNext())
		{
			buff.append(((PageComponent) i.next()).toString());
		}
		// end user forms
		Iterator it = mEUFormIDMapping.values().iterator();
		while (it.hasNext())
		{
			PageEUForm pageEUForm = (PageEUForm) it.next();
			buff.append("\n").append(pageEUForm);
		}
		return buff.toString();
	}// toString()


	// ---------------------------------------
	// Required for XmlEmittalbe, XmlParseable
	// ---------------------------------------
	@Override
	public org.dom4j.Element toElement()
	{
		return toElement(PageTemplate.ELEMENT);
	}


	@Override
	public org.dom4j.Element toElement(String elementName)
	{
		// Only identity fields are emitted; components, forms, colour code and layout are not
		// written, and parse reads back the same subset.
		org.dom4j.Element pageTemplate = DocumentHelper.createElement(elementName);
		pageTemplate.addAttribute("ID", getId());
		(pageTemplate.addElement("Description")).addText(getDescription());
		pageTemplate.addAttribute("Version", Long.toString(getVersion()));
		pageTemplate.addAttribute("PageEditVisibility", getPageEditVisibility());
		(pageTemplate.addElement("Name")).addText(getName());
		(pageTemplate.addElement("VPath")).addCDATA(getVPath());
		return pageTemplate;
	}// toElement(String)


	@Override
	public void parse(org.dom4j.Element pageTemplate)
	{
		// files may not have an ID, so be graceful
		setId(pageTemplate.attributeValue("ID", "0"));
		// The "1" default is not a valid visibility, so a missing attribute ends up as
		// VISIBILITY_VISIBLE.
		setPageEditVisibility(pageTemplate.attributeValue("PageEditVisibility", "1"));
		// A non-numeric Version attribute makes Long.parseLong throw NumberFormatException.
		setVersion(Long.parseLong((pageTemplate.attributeValue("Version", "0"))));
		// files may not have a description, so be graceful
		org.dom4j.Element description = pageTemplate.element("Description");
		if (null != description)
		{
			setDescription(description.getText());
		}
		// Name and VPath have no fallback: their elements are dereferenced directly.
		setName(pageTemplate.element("Name").getText());
		setVPath(pageTemplate.element("VPath").getText());
	}// parse(Element)


	public boolean equals(Object obj)
	{
		if (!(obj instanceof PageTemplate))
		{
			return false;
		}
		// Templates are equal when their VPaths match, with two null VPaths counting as equal; IDs
		// and contents are ignored.
		return StringUtils.equals(this.mVPath, ((PageTemplate) obj).mVPath);
	}


	public int hashCode()
	{
		// Hashes the VPath alone, consistent with equals.
		return this.mVPath.hashCode();
	}


}// PageTemplate
