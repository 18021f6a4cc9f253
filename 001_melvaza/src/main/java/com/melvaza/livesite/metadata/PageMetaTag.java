/*
 * Models one page-level meta tag as a name and content pair, plus two further strings, metaTagName
 * and metaTagContent, and two flags marking it as coming from the site or from a template. Tags
 * move to and from XML as a MetaTag element. toElement writes its name, content, metaTagName and
 * metaTagContent children and its isSiteMetaTag and isTemplateMetaTag attributes, and parse reads
 * that same shape back. getMetaTags parses each MetaTag child of a container element, and
 * toElement(List) builds a MetaTags wrapper. getCombinedMetaTags merges a page's tags with its
 * site's tags, letting page names win.
 */
package com.melvaza.livesite.metadata;

import com.melvaza.livesite.model.EndUserSite;
import com.melvaza.livesite.model.page.PageProperties;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class PageMetaTag 
                extends AbstractMetaTag 
                implements MetaTag
{
    private static final long serialVersionUID = 1L;

    public static final String ELEMENT_METATAG = "MetaTag";

    public static final String ELEMENT_METATAGS = "MetaTags";

    public static final String ELEMENT_METATAG_NAME = "name";
    
    public static final String ELEMENT_METATAG_CONTENT = "content";
    
    public static final String ELEMENT_METATAG_TAGNAME = "metaTagName";
    
    public static final String ELEMENT_METATAG_TAGCONTENT = "metaTagContent";
    
    public static final String ATTRIBUTE_METATAG_IS_SITE_METATAG = "isSiteMetaTag";
    
    public static final String ATTRIBUTE_METATAG_IS_TEMPLATE_METATAG = "isTemplateMetaTag";
    
    /*
     * Attributes of meta tag.
     */
    protected String  mContent;
    
    /**
     * Left null by the (name, value) and (name, value, isSiteTag) constructors; parse falls back
     * to "name" when its child element is absent.
     */
    protected String  mMetaTagName;
    
    /**
     * Same lifecycle as mMetaTagName, with "content" as the parse fallback.
     */
    protected String  mMetaTagContent;
    
    /**
     * Part of equality and written out as an attribute; when parse finds no such attribute, the
     * caller's isSite value is used instead.
     */
    private boolean isSiteMetaTag = false;
    
    /**
     * Written out and parsed like the site flag but ignored by equals, so two tags differing only
     * here compare equal.
     */
    private boolean isTemplateMetaTag = false;
    
    /**
     * Empty strings rather than null keep equals from failing on mName and mContent for a
     * default-built tag; both flags keep their false defaults.
     */
    public PageMetaTag()
    {
        mName           = "";
        mContent        = "";
        mMetaTagName    = "";
        mMetaTagContent = "";
    }
    
    public PageMetaTag(String name, String value)
    {
    	this(name, value, false);
    }
    
	public PageMetaTag(String name, String value, String nameType, String valueType)
	{
		this(name, value, nameType, valueType, false);
	}

	/**
	 * Sets only name, content and the site flag, so equals relies on its null checks for the two
	 * metaTag strings of tags made this way.
	 */
	public PageMetaTag(String name, String value, boolean isSiteTag) 
	{
		mName    = name;
		mContent = value;
		isSiteMetaTag = isSiteTag;
		isTemplateMetaTag = false;
	}
	
	public PageMetaTag(String name, 
	                   String content, 
	                   String metaTagName, 
	                   String metaTagContent,
	                   boolean isSiteTag)
	{
		mName           = name;
		mContent        = content;
		mMetaTagName    = metaTagName;
		mMetaTagContent = metaTagContent;
		isSiteMetaTag = isSiteTag;
		isTemplateMetaTag = false;
	}
    
    public PageMetaTag(org.dom4j.Element metaTag)
    {
    	this(metaTag, false);
    }
    
    /**
     * isSite is a fallback used only when the element carries no isSiteMetaTag attribute.
     */
    public PageMetaTag(org.dom4j.Element metaTag, boolean isSite)
    {
        parse(metaTag, isSite);
    }
    
    /**
     * Ignores both arguments and returns the stored content as is.
     */
    @Override
    public Object getValue(final Object file, final Object templateValue)
    {
        return mContent;
    }
    
    public String getMetaTagName()
    {
        return mMetaTagName;
    }
    
    public void setMetaTagName(String mMetaTagName)
    {
        this.mMetaTagName = mMetaTagName;
    }
    
    public void setMetaTagContent(String mMetaTagContent)
    {
        this.mMetaTagContent = mMetaTagContent;
    }
    
    public String getMetaTagContent()
    {
        return mMetaTagContent; 
    }
    
    public String getContent()
    {
        return mContent;
    }
    
    public void setContent(String value)
    {
        mContent = value;
    }
    
    public boolean getIsSiteMetaTag()
    {
        return isSiteMetaTag;
    }
    
    public void setIsSiteMetaTag(boolean isSiteTag)
    {
        isSiteMetaTag = isSiteTag;
    }
    
    public boolean getIsTemplateMetaTag()
    {
    	return isTemplateMetaTag;
    }
    
    public void setIsTemplateMetaTag(boolean isTemplateTag)
    {
    	isTemplateMetaTag = isTemplateTag;
    }
    
    public static List<PageMetaTag> getMetaTags(final Element metaTags)
    {
    	return getMetaTags(metaTags, false);
    }
    
    /**
     * A null container gives an empty list rather than an error; only direct MetaTag children are
     * read, in document order, and each one's site flag falls back to isSite.
     */
    public static List<PageMetaTag> getMetaTags(final Element metaTags, boolean isSite)
    {
        final List<PageMetaTag> list = new java.util.ArrayList<PageMetaTag>();
        if (null != metaTags)
        {
	        for (final Iterator<Element> i = metaTags.elementIterator(ELEMENT_METATAG); i.hasNext();)
	        {
	            final PageMetaTag metaTag = new PageMetaTag(i.next(), isSite);
	            list.add(metaTag);
	        }
        }
        return list;
    }
    
    /**
     * Returns an empty list when either argument is null. Page tags come first in their own order,
     * then each site tag whose name matches no page tag, ignoring case; for example page
     * [Keywords] and site [keywords, author] give [Keywords, author].
     */
    public static List<PageMetaTag> getCombinedMetaTags(EndUserSite site, PageProperties pageProperties)
    {
    	List<PageMetaTag> list = new ArrayList<PageMetaTag>();
    	if (site != null && pageProperties != null)
    	{
    		List<PageMetaTag> pageMetaTags = pageProperties.getMetaTags();
    		List<PageMetaTag> siteMetaTags = site.getMetaTags();
    		if (CollectionUtils.isNotEmpty(pageMetaTags))
    		{
    			list.addAll(pageMetaTags);
    		}
    		if (CollectionUtils.isNotEmpty(siteMetaTags))
    		{
    			// check all the site meta tags, and only add the ones that are unique across all the page meta tags
    			for (PageMetaTag siteMetaTag : siteMetaTags)
    			{
    				boolean conflictsWithPage = false;
    				for (PageMetaTag pageMetaTag : pageMetaTags)
    				{
    					// A single case-insensitive name match is enough to drop the site tag,
    					// whatever the contents of the two tags.
    					if (siteMetaTag.getName().equalsIgnoreCase(pageMetaTag.getName()))
    					{
    						conflictsWithPage = true;
    						break;
    					}
    				}
    				
    				if (!conflictsWithPage)
    				{
    					list.add(siteMetaTag);
    				}
    			}
    		}
    	}
    	
    	return list;
    }
    
    @Override
    public boolean equals(Object o)
    {
        if (o == this)
        {
            return true;
        }
        
        if (!(o instanceof PageMetaTag))
        {
            return false;
        }
        
        PageMetaTag metaTag = (PageMetaTag) o;
        
        // All four strings compare ignoring case; mName and mContent must be non-null on this
        // object, while the two metaTag strings may be null on both sides.
        return mName.equalsIgnoreCase(metaTag.mName) && 
               mContent.equalsIgnoreCase(metaTag.mContent) &&
               (mMetaTagName == null ? metaTag.mMetaTagName == null
                       : mMetaTagName.equalsIgnoreCase(metaTag.mMetaTagName)) &&
               (mMetaTagContent == null ? metaTag.mMetaTagContent == null
                       : mMetaTagContent.equalsIgnoreCase(metaTag.mMetaTagContent)) &&
               isSiteMetaTag == metaTag.isSiteMetaTag;
               
    }
    
    /**
     * Parses the properties from an XML/DOM4j element.
     *
     */
    @Override
    public void parse(final Element root)
    {
        parse(root, false);
    }
    
    public void parse(final Element root, boolean isSite)
    {
        // The name and content children must exist, since dom4j element returns null for a missing
        // child and getText would then be called on null.
        mName           = root.element(ELEMENT_METATAG_NAME).getText();
        mContent        = root.element(ELEMENT_METATAG_CONTENT).getText();
        // Missing metaTagName or metaTagContent children fall back to the literal strings "name"
        // and "content".
        mMetaTagName    = (root.element(ELEMENT_METATAG_TAGNAME) != null) ?
        		root.element(ELEMENT_METATAG_TAGNAME).getText() : "name"; 
        mMetaTagContent = (root.element(ELEMENT_METATAG_TAGCONTENT) != null) ?
        		root.element(ELEMENT_METATAG_TAGCONTENT).getText() : "content";
        
        String isSiteMetaTagStr = root.attributeValue(ATTRIBUTE_METATAG_IS_SITE_METATAG);
        // An explicit attribute overrides isSite; Boolean.valueOf yields true only for "true" in
        // any letter case, so "yes" or "1" read as false.
        isSiteMetaTag = (isSiteMetaTagStr != null) ? 
        		Boolean.valueOf(isSiteMetaTagStr).booleanValue() : isSite;
        
        String isTemplateMetaTagStr = root.attributeValue(ATTRIBUTE_METATAG_IS_TEMPLATE_METATAG);
        // Unlike the site flag there is no caller-supplied fallback, so a missing attribute means
        // false.
        isTemplateMetaTag = (isTemplateMetaTagStr != null) ? 
                Boolean.valueOf(isTemplateMetaTagStr).booleanValue() : false;
    }
    
    public static Element toElement(final List<PageMetaTag> metaTagList)
    {
        // Each tag is serialized with its own toElement() and added under one MetaTags element; an
        // empty list gives an empty wrapper.
        final Element metaTags = DocumentHelper.createElement(ELEMENT_METATAGS);
        for (final Iterator<PageMetaTag> i = metaTagList.iterator(); i.hasNext();)
        {
            PageMetaTag metaTag = i.next();
             metaTags.add(metaTag.toElement());
        }
        return metaTags;
    }
    
    @Override
    public Element toElement()
    {
        return toElement(ELEMENT_METATAG);
    }
    
    @Override
    public Element toElement(String elementName)
    {
        // Writes all four children and both flag attributes every time, matching the shape that
        // parse reads back.
        final Element elem = DocumentHelper.createElement(elementName);
        elem.addElement(ELEMENT_METATAG_NAME).setText(mName);
        elem.addElement(ELEMENT_METATAG_CONTENT).setText(mContent);
        elem.addElement(ELEMENT_METATAG_TAGNAME).setText(mMetaTagName);
        elem.addElement(ELEMENT_METATAG_TAGCONTENT).setText(mMetaTagContent);
        elem.addAttribute(ATTRIBUTE_METATAG_IS_SITE_METATAG, Boolean.toString(isSiteMetaTag));
        elem.addAttribute(ATTRIBUTE_METATAG_IS_TEMPLATE_METATAG, Boolean.toString(isTemplateMetaTag));

        return elem;
    }

}
