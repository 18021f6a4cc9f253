/*
 * Holds a page's display settings inside one dom4j element rather than in Java fields: title,
 * background, centering, width, permalink flags, page type and layout, SEO fields, resources, meta
 * tags, placeholders and pre/post controllers. Every getter and setter reads or writes a named
 * child of that element, so the element itself is the state, and it is shared with whatever
 * supplied it. The no-argument constructor builds a full default tree, while the Element and copy
 * constructors and parse adopt an existing element as it is. getDependantURIs lists resource and
 * background-image paths, and updateReferences rewrites them from an old-to-new path map.
 */
package com.melvaza.livesite.model.page;

import com.melvaza.livesite.common.xml.XmlEmittable;
import com.melvaza.livesite.common.xml.XmlParseable;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.metadata.PageMetaTag;
import com.melvaza.livesite.model.DependentURI;
import com.melvaza.livesite.model.EndUserSite;
import com.melvaza.livesite.model.Resource;
import com.melvaza.livesite.model.property.Property;
import com.melvaza.livesite.model.rendering.PageLayoutConfigInfo;
import com.melvaza.livesite.runtime.controller.RuntimeController;
import com.melvaza.livesite.system.Constants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Page display properties store general information, such as background
 * color etc, and page type specific information.
 */
public class PageProperties implements Serializable, DependantURIHolderIfc, XmlEmittable, XmlParseable{
    protected final Log mLogger = LogFactory.getLog(this.getClass());
    static final long serialVersionUID = 7612455434825226220L;
    
    /**
     * The whole state of the object. Most accessors below need it to be non-null, and several need
     * particular children to exist in it.
     */
    protected Element mProperties = null;
    private static final String TITLE = "Title";
    public static final String ELEMENT = "Page_Display_Properties";
    private static final String DESCRIPTION = "Description";
    private static final String ALLOWED_CONTENT_TYPE = "AllowedContentType";
    private static final String ENABLE_CANONICAL_URL = "EnableCanonicalUrl";
    public static final String PAGE_ALIAS = "PageAlias";
    private static final String KEYWORDS = "Keywords";
    private static final String URLS = "Urls";

    private static final String BACKGROUND_COLOR = "BGColor";
    private static final String BACKGROUND = "Background";
    private static final String CENTER = "Center";
    /**
     * Page type element
     */

    public static final String PAGE_TYPE = "PageType";

    private static final String ID = "Id";
    private static final String LAYOUT = "Layout";
    private static final String EMBEDDED_LAYOUT = "EmbeddedLayout";
    private static final String INCLUDE_UI_FRAMEWORK = "IncludeUIFramework";
    private static final String FIXED_LAYOUT_CANVAS_PATH = "canvas-path";
    private static final String PAGE_WIDTH = "Width";
    private static final String PRE = "Pre";
    private static final String POST = "Post";

    /**
     * Defaults for layout page
     */

    public PageProperties(){
        // Builds every child that the unchecked accessors dereference, so setters such as setTitle
        // or setBackgroundColor work on a new instance. Title defaults to Main, and the boolean
        // flags default to Constants.FALSE.
        mProperties = DocumentHelper.createElement(ELEMENT);
        
        //The properties.
        mProperties.addElement(TITLE).addText("Main");
        mProperties.addElement(BACKGROUND_COLOR);
        mProperties.addElement(BACKGROUND);
        mProperties.addElement(CENTER).addText(Constants.FALSE);
        mProperties.addElement("InheritPagePermalink").addText(Constants.FALSE);
        mProperties.addElement("AllowPermalink").addText(Constants.FALSE);
        mProperties.addElement(PAGE_WIDTH);
        
        //The page type
        Element eType = mProperties.addElement(PAGE_TYPE);
        eType.addElement(ID).addText("-ls-pt-lo-def-");
        eType.addElement(LAYOUT).addText("-ls-pt-lo-def-");
        eType.addElement(EMBEDDED_LAYOUT);
        eType.addElement(INCLUDE_UI_FRAMEWORK);
        
        //SEO parameters.
        mProperties.addElement(DESCRIPTION);
        mProperties.addElement(ALLOWED_CONTENT_TYPE);
        mProperties.addElement(ENABLE_CANONICAL_URL);
        mProperties.addElement(PAGE_ALIAS);
        mProperties.addElement(KEYWORDS);
        mProperties.addElement(URLS);
        
        // Resources
        mProperties.addElement("Resources");
        
        // Meta tags
        mProperties.addElement("MetaTags");
        
        // Controllers
        Element eControllers = mProperties.addElement("Controllers");
        eControllers.addElement(PRE);
        eControllers.addElement(POST);
    }
    
    /**
     * Adopts the given element without copying it, so later setters change the caller's tree. If
     * that tree lacks a child that an unchecked accessor needs, that accessor throws
     * NullPointerException.
     */
    public PageProperties(Element pp)
    {
        mProperties = pp;
    }

	public PageProperties(PageProperties pp)
	{
		// Uses the same element as the source, so each object sees the other's changes.
		mProperties = pp.mProperties;
	}
	
	public Element getRootElement()
	{
		return mProperties;
	}
	
    public void setCenter(boolean center)
    {
        // Needs the Center element to exist, as the default constructor creates it.
        mProperties.element(CENTER).setText(String.valueOf(center));
    }
    
    public boolean getCenter()
    {
        // Boolean.valueOf yields true only for the text true in any letter case, so empty or other
        // text reads as false.
        return Boolean.valueOf(mProperties.element(CENTER).getText()).booleanValue();
    }
    
    /**
     * Set whether the page allows the use of permalinks.
     *
     * @param allowPermalink true to allow permalinks on page
     */
    public void setAllowPermalink(boolean allowPermalink)
    {
        // Adds the element when it is absent, so this setter also works on adopted trees that lack
        // it.
        if (mProperties.element("AllowPermalink") == null)
        {
            mProperties.addElement("AllowPermalink");
        }	
        mProperties.element("AllowPermalink").setText(String.valueOf(allowPermalink));
    }

    /**
     * Returns true if the page allows the use of permalinks.
     * 
     * @return true if permalinks are allowed explicitly on the page
     */
    public boolean getAllowPermalink()
    {
        // A missing AllowPermalink element counts as not allowed.
        boolean isAllowPermalink = false;
        Element allowPermaLink = mProperties.element("AllowPermalink");
        
        if (allowPermaLink != null)
        {
            isAllowPermalink = Boolean.valueOf(allowPermaLink.getText()).booleanValue();
        }
        
        return isAllowPermalink;
    }
    
    /**
     * Set whether the page inherits the permalink setting.
     *
     * @param inheritPagePermalink true to allow permalinks on page by default
     */
    public void setInheritPagePermalink(boolean inheritPagePermalink)
    {
        if (mProperties.element("InheritPagePermalink") == null)
        {
            mProperties.addElement("InheritPagePermalink");
        }	
        mProperties.element("InheritPagePermalink").setText(String.valueOf(inheritPagePermalink));
    }

    /**
     * Returns true if the page inherits the permalink setting.
     * 
     * @return true if permalinks are allowed by default for this page.
     */
    public boolean getInheritPagePermalink()
    {
        // A missing InheritPagePermalink element counts as not inherited.
        boolean isInheritPagePermalink = false;
        Element inheritPageLink = mProperties.element("InheritPagePermalink");
        
        if (inheritPageLink != null)
        {
            isInheritPagePermalink = Boolean.valueOf(inheritPageLink.getText()).booleanValue();
        }
        
        return isInheritPagePermalink;
    }

    public long getPageWidth()
    {
        Element widthEl = mProperties.element(PAGE_WIDTH);
        // if 'Width' is missing or empty then return 800
        if ((widthEl == null) || ("".equals(widthEl.getText())))
        {
        	return 800;
        }
        else
        {
        	// Long.valueOf throws NumberFormatException for text that is not a whole number, for
        	// example 800px; the text 1024 yields 1024.
        	return Long.valueOf(widthEl.getText()).longValue();
        }
    }
    
    public void setPageWidth(long width)
    {
        // Unlike the permalink setters, this one does not create a missing Width element.
        mProperties.element(PAGE_WIDTH).setText(String.valueOf(width));
    }    

    public void setTitle(String title)
    {
        mProperties.element(TITLE).setText(title);
    }

    public String getTitle()
    {
        // Needs the Title element to exist; an adopted tree without it makes this throw
        // NullPointerException.
        return mProperties.element(TITLE).getText();
    }

    public void setDescription(String description)
    {
        mProperties.element(DESCRIPTION).setText(description);
    }

    public String getDescription()
    {
        return mProperties.element(DESCRIPTION).getText();
    }

    
    public void setAllowedContentType(String allowedContentType)
    {
        // These SEO accessors add their element when it is missing, so even the getters change the
        // tree; a freshly added element reads back as an empty string.
        if (mProperties.element(ALLOWED_CONTENT_TYPE) == null)
        {
            mProperties.addElement(ALLOWED_CONTENT_TYPE);
        }	
        mProperties.element(ALLOWED_CONTENT_TYPE).setText(allowedContentType);
    }

    public String getAllowedContentType()
    {
        if (mProperties.element(ALLOWED_CONTENT_TYPE) == null)
        {
            mProperties.addElement(ALLOWED_CONTENT_TYPE);
        }	
        return mProperties.element(ALLOWED_CONTENT_TYPE).getText();
    }
    
    public void setEnableCanonicalUrl(String enableCanonicalUrl)
    {
        if (mProperties.element(ENABLE_CANONICAL_URL) == null)
        {
            mProperties.addElement(ENABLE_CANONICAL_URL);
        }	
        mProperties.element(ENABLE_CANONICAL_URL).setText(enableCanonicalUrl);
    }

    public String getEnableCanonicalUrl()
    {
        if (mProperties.element(ENABLE_CANONICAL_URL) == null)
        {
            mProperties.addElement(ENABLE_CANONICAL_URL);
        }	
        return mProperties.element(ENABLE_CANONICAL_URL).getText();
    }

    public void setPageAlias(String pageAlias)
    {
        if (mProperties.element(PAGE_ALIAS) == null)
        {
            mProperties.addElement(PAGE_ALIAS);
        }	
        mProperties.element(PAGE_ALIAS).setText(pageAlias);
    }

    public String getPageAlias()
    {
        if (mProperties.element(PAGE_ALIAS) == null)
        {
            mProperties.addElement(PAGE_ALIAS);
        }	
        return mProperties.element(PAGE_ALIAS).getText();
    }
    public void setKeywords(String keywords)
    {
        // Keywords, unlike the neighbouring SEO fields, is not created on demand, so the element
        // must already exist.
        mProperties.element(KEYWORDS).setText(keywords);
    }

    public String getKeywords()
    {
        return mProperties.element(KEYWORDS).getText();
    }

    public void setUrls(String urls)
    {
        if (mProperties.element(URLS) == null)
        {
            mProperties.addElement(URLS);
        }	
        mProperties.element(URLS).setText(urls);
    }

    public String getUrls()
    {
        // Unlike the other SEO getters, this leaves the tree unchanged and returns an empty string
        // when Urls is absent.
        if (mProperties.element(URLS) != null){
            return mProperties.element(URLS).getText();
        } else {
            return "";
        }
    }
    
    public void setBackgroundColor(String backgroundColor)
    {
        // The background color and image accessors expect BGColor and Background to exist, as the
        // default constructor creates them.
        mProperties.element(BACKGROUND_COLOR).setText(backgroundColor);
    }

    public String getBackgroundColor()
    {
        return mProperties.element(BACKGROUND_COLOR).getText();
    }

    public void setBackgroundImageURL(String backgroundImageURL)
    {
        mProperties.element(BACKGROUND).setText(backgroundImageURL);
    }

    public String getBackgroundImageURL()
    {
        return mProperties.element(BACKGROUND).getText();
    }
    public void setPageLayoutConfigInfo(PageLayoutConfigInfo info)
    {
        // Expects PageType with Id and Layout children. The canvas path is stored as an attribute
        // of Layout, and each call replaces the embedded layout content with fresh CDATA.
        Element pageType = mProperties.element(PAGE_TYPE);
        Element layout = pageType.element(LAYOUT);

        pageType.element(ID).setText(info.getPageTypeId());
        layout.setText(info.getLayoutId());
        layout.addAttribute(FIXED_LAYOUT_CANVAS_PATH, info.getFixedLayoutCanvasPath());
        if (pageType.element(EMBEDDED_LAYOUT) == null)
        {
            pageType.addElement(EMBEDDED_LAYOUT);
        }
        pageType.element(EMBEDDED_LAYOUT).clearContent();
        pageType.element(EMBEDDED_LAYOUT).addCDATA(info.getEmbeddedGridLayout());
        
        // A null include flag leaves any stored value untouched instead of clearing it.
        if (info.getIncludeUIFramework() != null)
        {
            if (pageType.element(INCLUDE_UI_FRAMEWORK) == null) 
            {
                pageType.addElement(INCLUDE_UI_FRAMEWORK);
            }
            pageType.element(INCLUDE_UI_FRAMEWORK).clearContent();
            pageType.element(INCLUDE_UI_FRAMEWORK).addText(String.valueOf(info.getIncludeUIFramework()));
        }
    }

    public PageLayoutConfigInfo getPageLayoutConfigInfo()
    {
        Element pageType = mProperties.element(PAGE_TYPE);
        Element layout = pageType.element(LAYOUT);
        // Passes the embedded layout and include-UI-framework elements themselves, either of which
        // may be null, to PageLayoutConfigInfo rather than their text.
        return new PageLayoutConfigInfo(pageType.element(ID).getText(), 
                             layout.getText(),
                             layout.attributeValue(FIXED_LAYOUT_CANVAS_PATH),
                             pageType.element(EMBEDDED_LAYOUT),
                             pageType.element(INCLUDE_UI_FRAMEWORK));
    }

    
    /**
    * Set Placeholders in PageProperties
    *
    * @param placeholders The placeholders
    */
    public void setPlaceholders (Map<String, Placeholder> placeholders){
	// Only the first Placeholders child is detached. The rebuilt element is appended, so it moves
	// to the end of the property list.
	final Element placeholdersElem = mProperties.element("Placeholders");
	if (null != placeholdersElem) 
	    placeholdersElem.detach();

	mProperties.add(Placeholder.toElement(placeholders));
    }

    /**
    * Get Placeholders from PageProperties
    * @return The map of Placeholders
    */
    public Map<String, Placeholder> getPlaceholders(){
	return Placeholder.getPlaceholders(mProperties.element("Placeholders"));
    }

    /**
    * Get a list of resources 
    * @return The List of Resources
    */
    public List<Resource> getResources()
    {
        return Resource.getResources(mProperties.element("Resources"));
    }


    /**
    * Set Resources in PageProperties
    * @param list The resources list
    */
    public void setResources(List<Resource> list){
        // Follows the same replace pattern as placeholders: the old Resources child is dropped and
        // a freshly built one is appended at the end.
        Element resources = mProperties.element("Resources");
		if (null != resources)
			resources.detach();

		mProperties.add(Resource.toElement(list));
    }

    /**
    * Get the controllers given the name of XML element
    *
    * @param eName element name (Pre or Post)
    * @return List of RuntimeControllers
    */
    private List<RuntimeController> getControllers(String eName)
    {
        // Returns an empty list when Controllers or the named set is missing. Otherwise each
        // Controller child is parsed into a new RuntimeController, in document order.
        List<RuntimeController> controllers = new ArrayList<>();

        Element eControllers = mProperties.element("Controllers");
        if (null != eControllers)
        {
            Element eNameElement = eControllers.element(eName);
            if (null != eNameElement)
            {
                Iterator<Element> it = eNameElement.elementIterator("Controller");
                while(it.hasNext())
                {
                    RuntimeController rc = new RuntimeController();
                    rc.parse(it.next());
                    controllers.add(rc);
                }
            }
        }

        return controllers;
    }

    /**
    * Set controllers in PageProperties
    *
    * @param controllers the controllers to store
    * @param eName put in the item element name
    */
    private void setControllers(List<RuntimeController> controllers, String eName)
    {
        // Creates Controllers and the named set when they are missing, and otherwise empties the
        // existing set. The stored set then holds exactly the given controllers, and an empty list
        // leaves an empty set element.
        Element eControllerSet = null;
        Element eControllers = mProperties.element("Controllers");
        if (null == eControllers)
        {
            eControllers = mProperties.addElement("Controllers");
            eControllerSet = eControllers.addElement(eName);
        }
        else
        {
            eControllerSet = eControllers.element(eName);
            if (null == eControllerSet)
            {
                eControllerSet = eControllers.addElement(eName);
            }
            else
            {
                eControllerSet.clearContent();
            }
        }

        Iterator<RuntimeController> it = controllers.iterator();
        while(it.hasNext())
        {
            RuntimeController rc = it.next();
            eControllerSet.add(rc.toElement());
        }
    }

    /**
    * Get a list of custom controllers
    * @return The List of Controllers
    */
    public List<RuntimeController> getPreControllers()
    {
        return getControllers(PRE);
    }
    
    public void setPreControllers(List<RuntimeController> controllers)
    {
        setControllers(controllers, PRE);
    }
    
    /**
    * Get a list of custom controllers
    * @return The List of Controllers
    */
    public List<RuntimeController> getPostControllers()
    {
        return getControllers(POST);
    }
    
    public void setPostControllers(List<RuntimeController> controllers)
    {
        setControllers(controllers, POST);
    }

    /**
     * Get the meta tags associated with the page
     * @return the meta tags for the page
     */
    public List<PageMetaTag> getMetaTags()
    {
        return PageMetaTag.getMetaTags(mProperties.element("MetaTags"));
    }
    
    /**
     * Set meta tags for the page
     * @param metaTags the list of meta tags
     */
    public void setMetaTags(List<PageMetaTag> metaTags)
    {
        // Replaces the MetaTags child as a whole, which moves it to the end of the element.
        Element metaTagsEl = mProperties.element("MetaTags");
        if (null != metaTagsEl) {
            metaTagsEl.detach();
        }
        mProperties.add(PageMetaTag.toElement(metaTags));
    }
    
    /**
     * Add the specified meta tag to the list of meta tags
     * @param name the name of the meta tag
     * @param content the content of the meta tag
     */
    public void addMetaTag(String name, String content)
    {
        // Uses name and content as the attribute names of the new tag.
        this.addMetaTag(name, content, "name", "content");
    }
    
    public void addMetaTag(String name, String content, String nameType, String contentType)
    {
        PageMetaTag metaTag = new PageMetaTag(name, content, nameType, contentType);
        // Read-modify-write: the current tags are parsed, the new tag is added to that list, and
        // the whole MetaTags child is rebuilt from it.
        List<PageMetaTag> pageMetaTags = getMetaTags();
        pageMetaTags.add(metaTag);
        setMetaTags(pageMetaTags);
    }
    
    public Set<DependentURI> getDependantURIs(EndUserSite site)
    {
        // Collected in a set, so duplicate paths collapse according to DependentURI equality.
        Set<DependentURI> s = new HashSet<DependentURI>();
        
        //Add assets from the resources element
        Iterator<Resource> i = getResources().iterator();
        while (i.hasNext())
        {
            Resource r = i.next();
            
            s.add(DependentURI.createFileURI(r.getPath()));
        }
        
        //Add background image (if any)
        if (StringUtils.isNotEmpty(getBackgroundImageURL()))
        {
            // The background is stored with a URL prefix. Stripping the prefix gives the plain
            // path, which serves as the file URI here and as the lookup key in updateReferences.
            s.add(DependentURI.createFileURI(Property.stripUrlPrefix(getBackgroundImageURL())));
        }
        
        return s;
    }
    
    public boolean updateReferences(EndUserSite site, Map<String, String> paths)
    {
        // paths maps old plain paths to new ones. A resource or background path that is missing
        // from the map is kept and only logged at debug level.
        boolean update = false;
        
        //Update resources
        List<Resource> resources = getResources();
        Iterator<Resource> i = resources.iterator();
        while (i.hasNext())
        {
            Resource r = i.next();
            String uri = r.getPath();
            
            String newPath = paths.get(uri);
            if (newPath != null)
            {
                r.setPath(newPath);
                update = true;
            }
            else
            {
                if (mLogger.isDebugEnabled())
                {
                    mLogger.debug("skipping asset "+uri);
                }
            }
        }
        // Resources are written back only when at least one path changed, so the element is not
        // rebuilt otherwise.
        if (update)
        {
            setResources(resources);
        }
        
        //Update background image
        if (StringUtils.isNotEmpty(getBackgroundImageURL()))
        {
            String uri = Property.stripUrlPrefix(getBackgroundImageURL());
            String newPath = paths.get(uri);
            if (newPath != null)
            {
                // The new path is re-prefixed to match the stored form. Returning true at once
                // skips nothing, because resources were already handled above.
                setBackgroundImageURL(Property.appendUrlPrefix(newPath));
                return true;
            }
            else
            {
                if (mLogger.isDebugEnabled())
                {
                    mLogger.debug("skipping asset "+uri);
                }
            }
        }
        
        return update;
    }

    public String getXML()
    {
        // Serializes the live element, not a copy; toString delegates here, so printing a
        // PageProperties shows its XML.
        return Dom4jUtils.toString(mProperties);
    }
    
    public String toString()
    {
        return getXML();
    }

    // implements XmlEmittable
    public Element toElement()
    {
        // Emits a copy, so changes to the returned element do not reach this object; the Class
        // attribute records the runtime class name.
        Element pageDisplayProperties = mProperties.createCopy();
        return pageDisplayProperties.addAttribute("Class", getClass().getName());
    }

    public Element toElement(String elementName) throws UnsupportedOperationException
    {
        // Renaming is rejected with an exception here, whereas PageModule ignores the requested
        // name and logs a warning.
        throw new UnsupportedOperationException("Renaming the root element is not supported.");

    }
    // implements XmlParseable
    public void parse(Element root)
    {
        // Adopts root without copying and replaces the whole state; with a null root, every
        // accessor that dereferences it throws NullPointerException.
        mProperties = root;
    }

}
