/*
 * Models a page template: a set of PageComponent copies plus a color code, an edit-visibility
 * setting, a privacy flag, internal properties and a layout config. The Page constructor copies
 * each component of a page, records the source component's id as the template component id, and
 * drops duplicates as judged by PageComponent.equals. Component ids can then be switched between
 * fresh random ids and those recorded template ids, and each switch updates the container
 * properties too. getComponents returns a sorted copy whose order depends on the layout config.
 * The XML form covers only id, description, version, visibility, name and vPath, and equality
 * rests on the vPath.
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
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Encapsulates a page template. This includes a list of
 * {@link PageComponent} objects.
 */
public class PageTemplate extends BaseObject implements Serializable, XmlEmittable, XmlParseable
{
    private static final long serialVersionUID = 1L;

    public static final String ELEMENT = "PageTemplate";

    public static final String VISIBILITY_VISIBLE = "visible";
    public static final String VISIBILITY_COLOR_CODED = "color-coded";
    public static final String VISIBILITY_HIDDEN = "hidden";
    /**
     * Upper bound for setColorCode, which keeps the remainder of the given value modulo this
     * count.
     */
    protected static final int TOTAL_COLOR_CODES = 16;

    protected PageLayoutConfigInfo mPageLayoutConfigInfo;

    private long mColorCode = 0;
    /**
     * Starts as visible; the setter turns any value other than color-coded or hidden back into
     * visible.
     */
    private String mPageEditVisibility = VISIBILITY_VISIBLE;

    protected List<PageComponent> mComponents;
    protected boolean mIsPrivate;

    protected InternalProperties mInternalProperties;

    public PageTemplate()
    {
        super();
        mComponents = new ArrayList<PageComponent>();
        mIsPrivate = false;
        // A new template starts with id "1" until setId or parse replaces it.
        mID = "1";
        
        mInternalProperties = new InternalProperties();
        mPageLayoutConfigInfo = new PageLayoutConfigInfo();
    }

    /**
     * Builds a template from a page. mColorCode keeps its default of 0 and mPageEditVisibility
     * stays visible, because the page supplies neither.
     */
    public PageTemplate(Page p)
    {
        super(p);
        
        mComponents = new ArrayList<PageComponent>();
        mID = "1";

        Iterator<PageComponent> it = p.getComponents().iterator();

        while (it.hasNext())
        {
            PageComponent c = it.next();
            // Each template component is a new PageComponent built from the page's component, not
            // the page's own object.
            PageComponent newComponent = new PageComponent(c);

            // remember the id of the page component this template component was copied from
            newComponent.setTemplateComponentID(c.getId());
            newComponent.setName(newComponent.getDisplayName());
            
            // The duplicate test uses PageComponent.equals, so a component equal to one already
            // copied is dropped.
            if (!mComponents.contains(newComponent))
            {
                mComponents.add(newComponent);
            }
        }
        
        mIsPrivate = p.getIsPrivate();
        mInternalProperties = new InternalProperties();
                
        // A new PageLayoutConfigInfo is built from the page's layout config, so this template
        // holds its own config object.
        mPageLayoutConfigInfo = new PageLayoutConfigInfo(p.getProperties().getPageLayoutConfigInfo());

        setVersion(p.getVersion());
    }

    /**
     * Assign new random ids for the components on a page.
     */
    public void assignNewUniqueIDs()
    {
        Iterator<PageComponent> it = mComponents.iterator();

        while (it.hasNext())
        {
            PageComponent component = it.next();
            // Every component gets a fresh id from UniqueIDGenerator. The id recorded by
            // setTemplateComponentID is left alone, so assignTemplateComponentIDs can restore it
            // later.
            String componentID = UniqueIDGenerator.newStringID10();
            component.setId(componentID);

            // Container properties may be absent. When they are present they receive the same id,
            // so the component and its container stay matched.
            if (component.getContainerProperties() != null)
            {
                component.getContainerProperties().setID(componentID);
            }
        }
    }

    /**
     * Reassign the ids of the components to be the id of the template component.
     */
    public void assignTemplateComponentIDs()
    {
        Iterator<PageComponent> it = mComponents.iterator();

        while (it.hasNext())
        {
            PageComponent component = it.next();
            // For components copied by the Page constructor, this is the id of the source page
            // component.
            String componentID = component.getTemplateComponentID();
            component.setId(componentID);

            if (component.getContainerProperties() != null)
            {
                component.getContainerProperties().setID(componentID);
            }
        }
    }

    /**
     * Clear the changed flag of all components.
     */
    public void clearChanged()
    {
        Iterator<PageComponent> it = mComponents.iterator();

        while (it.hasNext())
        {
            PageComponent component = it.next();
            component.clearChanged();
        }
    }

    /**
     * @return Get the display name to show to the user.
     */
    public String getDisplayName()
    {
        return mName;
    }

    /**
     * @return Get the Page section of the VPath
     */
    public String getDisplayPath()
    {
        // Returns only the page segment of the vPath, as VPathHelper extracts it.
        return VPathHelper.getInstance().getPageName(mVPath);
    }

    public long getColorCode()
    {
        return mColorCode;
    }

    public void setColorCode(long colorCode)
    {
        // The remainder keeps the values in range, so 35 becomes 3 and 16 becomes 0. Java's
        // remainder keeps the sign, so -3 stays -3.
        this.mColorCode = colorCode % TOTAL_COLOR_CODES;
    }

    public String getPageEditVisibility()
    {
        return mPageEditVisibility;
    }

    public void setPageEditVisibility(String pageEditVisibility)
    {
        if (VISIBILITY_COLOR_CODED.equals(pageEditVisibility) || VISIBILITY_HIDDEN.equals(pageEditVisibility))            
        {
            this.mPageEditVisibility = pageEditVisibility;
        }
        else
        {
            this.mPageEditVisibility = VISIBILITY_VISIBLE;
        }
    }

    public boolean getIsPrivate()
    {
        return mIsPrivate;
    }

    public void setIsPrivate(boolean isPrivate)
    {
        mIsPrivate = isPrivate;
    }

    /**
     * @return A PageLayoutConfigInfo object.
     */
    public PageLayoutConfigInfo getPageLayoutConfigInfo()
    {
        return this.mPageLayoutConfigInfo;
    }

    /**
     * @param pageLayoutConfigInfo a PageLayoutConfigInfo object.
     */
    public void setPageLayoutConfigInfo(PageLayoutConfigInfo pageLayoutConfigInfo)
    {
        this.mPageLayoutConfigInfo = pageLayoutConfigInfo;
    }

    public List<PageComponent> getComponents()
    {
        // The sort works on a copy, so the stored order never changes and callers who edit the
        // returned list do not touch mComponents.
        List<PageComponent> components = new ArrayList<PageComponent>(mComponents);
        // Fixed-layout pages are ordered by fixed layout index, and all others by z-index.
        Collections.sort(components, 
                         mPageLayoutConfigInfo.isFixedLayoutId() ? PageComponent.FIXED_LAYOUT_INDEX_ORDER : PageComponent.Z_INDEX_ORDER);
        return components;
    }

    /**
     * @return Always returns an empty BeanList
     */
    public BeanList getContainers()
    {
        BeanList bean = new BeanList();
        return bean;
    }

    public void addComponent(PageComponent component)
    {
        // Adding a component equal to one already held, by PageComponent.equals, does nothing.
        if (!mComponents.contains(component))
        {
            mComponents.add(component);
        }
    }

    public Map<String, PageComponent> getComponentMap()
    {
        Map<String, PageComponent> m = new HashMap<String, PageComponent>();

        Iterator<PageComponent> i = mComponents.iterator();
        while (i.hasNext())
        {
            PageComponent c = i.next();
            // The map is keyed by template component id, not by the current id. If two components
            // share a template id, the one later in the list replaces the earlier one.
            m.put(c.getTemplateComponentID(), c);
        }

        return m;
    }

    public InternalProperties getInternalProperties()
    {
        return mInternalProperties;
    }

    public void setInternalProperties(InternalProperties props)
    {
        mInternalProperties = props;
    }

    @Override
    public String toString()
    {
        StringBuffer buff = new StringBuffer();
        buff.append(super.toString());
        buff.append("mColorCode = [").append(mColorCode).append("]\n");

        buff.append("mVersion = [").append(mVersion).append("]\n");
        buff.append("mInternalProperties = [").append(mInternalProperties).append("]\n");

        buff.append("mContainers\n");

        Iterator<PageComponent> i = mComponents.iterator();
        while (i.hasNext())
        {
            buff.append(i.next().toString());
        }

        return buff.toString();
    }

    /**
     * @see com.melvaza.livesite.common.xml.XmlEmittable#toElement()
     * @return an instance of Element
     */
    @Override
    public Element toElement()
    {
        return toElement(ELEMENT);
    }

    public Element toElement(String elementName)
    {
        Element pageTemplate = DocumentHelper.createElement(elementName);

        // Components, color code, privacy flag, internal properties and layout config are not
        // written, so parse cannot restore them.
        pageTemplate.addAttribute("ID", getId());
        pageTemplate.addElement("Description").addText(getDescription());
        pageTemplate.addAttribute("Version", Long.toString(getVersion()));
        
        pageTemplate.addAttribute("PageEditVisibility", getPageEditVisibility());

        pageTemplate.addElement("Name").addText(getName());
        pageTemplate.addElement("VPath").addCDATA(getVPath());

        return pageTemplate;
    }

    /**
     * @see com.melvaza.livesite.common.xml.XmlParseable#parse(org.dom4j.Element)
     */
    @Override
    public void parse(Element pageTemplate)
    {
        // Missing attributes fall back to defaults: ID becomes "0", and Version becomes 0. A
        // Version that is not numeric makes Long.parseLong throw NumberFormatException.
        setId(pageTemplate.attributeValue("ID", "0"));
        // The fallback "1" matches neither color-coded nor hidden, so a missing attribute yields
        // visible.
        setPageEditVisibility(pageTemplate.attributeValue("PageEditVisibility", "1"));
        setVersion(Long.parseLong(pageTemplate.attributeValue("Version", "0")));

        // Description is optional and is left unchanged when the element is absent.
        Element description = pageTemplate.element("Description");
        if (null != description)
        {
            setDescription(description.getText());
        }

        // Name and VPath are required. element() returns null for a missing child, and getText
        // would then throw NullPointerException.
        setName(pageTemplate.element("Name").getText());
        setVPath(pageTemplate.element("VPath").getText());
    }

    /**
     * Equality rests on the vPath alone; null or an object of another type is never equal. hashCode
     * uses the same field so the two stay consistent.
     */
    @Override
    public boolean equals(Object obj)
    {
        // assumes that vpaths are unique
        if (!(obj instanceof PageTemplate))
        {
            return false;
        }
        // StringUtils.equals treats two null vPaths as equal, so two templates that both lack a
        // vPath compare equal.
        return StringUtils.equals(mVPath, ((PageTemplate) obj).mVPath);
    }

    @Override
    public int hashCode()
    {
        // assumes that vpaths are unique
        return mVPath.hashCode();
    }
}
