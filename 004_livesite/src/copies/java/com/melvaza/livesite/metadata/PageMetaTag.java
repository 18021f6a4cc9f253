package com.melvaza.livesite.metadata;

import com.melvaza.livesite.model.EndUserSite;
import com.melvaza.livesite.model.page.PageProperties;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * The Class PageMetaTag.
 */
public class PageMetaTag extends AbstractMetaTag
{
	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;

	/** The Constant ELEMENT_METATAG. */
	public static final String ELEMENT_METATAG = "MetaTag";

	/** The Constant ELEMENT_METATAGS. */
	public static final String ELEMENT_METATAGS = "MetaTags";

	/** The Constant ELEMENT_METATAG_NAME. */
	public static final String ELEMENT_METATAG_NAME = "name";

	/** The Constant ELEMENT_METATAG_CONTENT. */
	public static final String ELEMENT_METATAG_CONTENT = "content";

	/** The Constant ATTRIBUTE_METATAG_IS_SITE_METATAG. */
	public static final String ATTRIBUTE_METATAG_IS_SITE_METATAG = "isSiteMetaTag";

	/** The Constant ATTRIBUTE_METATAG_IS_TEMPLATE_METATAG. */
	public static final String ATTRIBUTE_METATAG_IS_TEMPLATE_METATAG = "isTemplateMetaTag";

	/** The m content. */
	protected String mContent;

	/** The is site meta tag. */
	// ability to mark this meta tag as a site tag
	private boolean isSiteMetaTag = false;

	/** The is template meta tag. */
	private boolean isTemplateMetaTag = false;

	/**
	 * Instantiates a new page meta tag.
	 */
	public PageMetaTag()
	{
		// Name and content start as empty strings, not null, so equals can call equalsIgnoreCase
		// on them. Both flags stay false.
		mName = "";
		mContent = "";
	}

	/**
	 * Instantiates a new page meta tag.
	 * 
	 * @param name
	 *            the name
	 * @param value
	 *            the value
	 */
	public PageMetaTag(final String name, final String value)
	{
		// This form always builds a page-level tag: the site flag is false.
		this(name, value, false);
	}

	/**
	 * Instantiates a new page meta tag.
	 * 
	 * @param name
	 *            the name
	 * @param value
	 *            the value
	 * @param isSiteTag
	 *            the is site tag
	 */
	public PageMetaTag(final String name, final String value, final boolean isSiteTag)
	{
		mName = name;
		mContent = value;
		isSiteMetaTag = isSiteTag;
		// These arguments never set the template flag. Only parse or setIsTemplateMetaTag can turn
		// it on.
		isTemplateMetaTag = false;
	}

	/**
	 * Instantiates a new page meta tag.
	 * 
	 * @param metaTag
	 *            the meta tag
	 */
	public PageMetaTag(final Element metaTag)
	{
		this(metaTag, false);
	}

	/**
	 * Instantiates a new page meta tag.
	 * 
	 * @param metaTag
	 *            the meta tag
	 * @param isSite
	 *            the is site
	 */
	public PageMetaTag(final Element metaTag, final boolean isSite)
	{
		// Everything, including both flags, comes from the element. isSite is used only when the
		// element has no isSiteMetaTag attribute.
		parse(metaTag, isSite);
	}

	/**
	 * Gets the value.
	 * 
	 * @param asset
	 *            the asset
	 * @param currentValue
	 *            the current value
	 * 
	 * @return the value
	 */
	public Object getValue(final Object asset, final Object currentValue)
	{
		// Both arguments are ignored; the stored content is always returned.
		return mContent;
	}

	/**
	 * Gets the content.
	 * 
	 * @return the content
	 */
	public String getContent()
	{
		return mContent;
	}

	/**
	 * Sets the content.
	 * 
	 * @param value
	 *            the new content
	 */
	public void setContent(final String value)
	{
		mContent = value;
	}

	/**
	 * Gets the checks if is site meta tag.
	 * 
	 * @return the checks if is site meta tag
	 */
	public boolean getIsSiteMetaTag()
	{
		return isSiteMetaTag;
	}

	/**
	 * Sets the checks if is site meta tag.
	 * 
	 * @param isSiteTag
	 *            the new checks if is site meta tag
	 */
	public void setIsSiteMetaTag(final boolean isSiteTag)
	{
		isSiteMetaTag = isSiteTag;
	}

	/**
	 * Gets the checks if is template meta tag.
	 * 
	 * @return the checks if is template meta tag
	 */
	public boolean getIsTemplateMetaTag()
	{
		return isTemplateMetaTag;
	}

	/**
	 * Sets the checks if is template meta tag.
	 * 
	 * @param isTemplateTag
	 *            the new checks if is template meta tag
	 */
	public void setIsTemplateMetaTag(final boolean isTemplateTag)
	{
		isTemplateMetaTag = isTemplateTag;
	}

	/**
	 * Gets the meta tags.
	 * 
	 * @param metaTags
	 *            the meta tags
	 * 
	 * @return the meta tags
	 */
	public static List<PageMetaTag> getMetaTags(final Element metaTags)
	{
		return getMetaTags(metaTags, false);
	}

	/**
	 * Gets the meta tags.
	 * 
	 * @param metaTags
	 *            the meta tags
	 * @param isSite
	 *            the is site
	 * 
	 * @return the meta tags
	 */
	// flag these metatags as site or asset
	public static List<PageMetaTag> getMetaTags(final Element metaTags, final boolean isSite)
	{
		// The result is a new list and never null; a null element gives an empty list. Only direct
		// MetaTag children are read.
		final List<PageMetaTag> list = new ArrayList<PageMetaTag>();

		if (null != metaTags)
		{
			final Iterator<Element> i = metaTags.elementIterator(ELEMENT_METATAG);
			while (i.hasNext())
			{
				final PageMetaTag metaTag = new PageMetaTag(i.next(), isSite);
				list.add(metaTag);
			}
		}

		return list;
	}

	/**
	 * Gets the combined meta tags.
	 * 
	 * @param site
	 *            the site
	 * @param pageProperties
	 *            the page properties
	 * 
	 * @return the combined meta tags
	 */
	public static List<PageMetaTag> getCombinedMetaTags(final EndUserSite site, final PageProperties pageProperties)
	{
		final List<PageMetaTag> list = new ArrayList<PageMetaTag>();

		// If either argument is null, the result is empty.
		if ((null != site) && (null != pageProperties))
		{
			final List<PageMetaTag> pageMetaTags = pageProperties.getMetaTags();
			final List<PageMetaTag> siteMetaTags = site.getMetaTags();

			// add all page metatags to total list
			if (CollectionUtils.isNotEmpty(pageMetaTags))
			{
				// Page tags come first and keep their order. Site tags are appended after them.
				list.addAll(pageMetaTags);
			}

			// looking for any site metatags that did not have a page meta tag
			// with same name, if not add to list
			if (CollectionUtils.isNotEmpty(siteMetaTags))
			{
				for (PageMetaTag siteMetaTag : siteMetaTags)
				{
					boolean conflictsWithPage = false;
					for (PageMetaTag pageMetaTag : pageMetaTags)
					{
						// Names match ignoring case, so a page tag "Keywords" hides a site tag
						// "keywords". The site tag is dropped, not merged.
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

	/**
	 * Equals.
	 * 
	 * @param o
	 *            the o
	 * 
	 * @return true, if successful
	 */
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

		final PageMetaTag tag = (PageMetaTag) o;
		// Name and content match ignoring case, the site flag must match exactly, and the template
		// flag is not compared.
		return mName.equalsIgnoreCase(tag.mName) && mContent.equalsIgnoreCase(tag.mContent) &&
				(this.isSiteMetaTag == tag.isSiteMetaTag);
	}

	/**
	 * Parses the.
	 * 
	 * @param root
	 *            the root
	 */
	public void parse(final Element root)
	{
		parse(root, false);
	}

	/**
	 * Parses the.
	 * 
	 * @param root
	 *            the root
	 * @param isSite
	 *            the is site
	 */
	public void parse(final Element root, boolean isSite)
	{
		// A missing name or content child throws NullPointerException.
		mName = root.element(ELEMENT_METATAG_NAME).getText();
		mContent = root.element(ELEMENT_METATAG_CONTENT).getText();
		String isSiteMetaTagStr = root.attributeValue(ATTRIBUTE_METATAG_IS_SITE_METATAG);
		// An explicit attribute wins over the caller's isSite. Boolean.valueOf gives true only for
		// "true" in any letter case, so any other text reads as false.
		isSiteMetaTag = isSiteMetaTagStr != null ? Boolean.valueOf(isSiteMetaTagStr) : isSite;

		String isTemplateMetaTagStr = root.attributeValue(ATTRIBUTE_METATAG_IS_TEMPLATE_METATAG);
		// The template flag has no caller default; when the attribute is absent it is false.
		isTemplateMetaTag = isTemplateMetaTagStr != null ? Boolean.valueOf(isTemplateMetaTagStr) : false;
    }

	/**
	 * To element.
	 * 
	 * @param metaTagList
	 *            the meta tag list
	 * 
	 * @return the element
	 */
	public static Element toElement(final List<PageMetaTag> metaTagList)
	{
		final Element metaTags = DocumentHelper.createElement(PageMetaTag.ELEMENT_METATAGS);
		final Iterator<PageMetaTag> i = metaTagList.iterator();
		while (i.hasNext())
		{
			// Child elements follow list order. A null list throws.
			metaTags.add(i.next().toElement());
		}

		return metaTags;
	}

	/**
	 * To element.
	 * 
	 * @return the element
	 */
	public Element toElement()
	{
        return toElement(PageMetaTag.ELEMENT_METATAG);
    }

	/**
	 * To element.
	 * 
	 * @param elementName
	 *            the element name
	 * 
	 * @return the element
	 */
	public Element toElement(String elementName)
	{
		// Both flags are always written, even when false. A later parse therefore reads them back
		// instead of falling back to its isSite argument.
		final Element elem = DocumentHelper.createElement(elementName);
		elem.addElement(ELEMENT_METATAG_NAME).setText(mName);
		elem.addElement(ELEMENT_METATAG_CONTENT).setText(mContent);

		// mark this meta tag as a site tag
		elem.addAttribute(ATTRIBUTE_METATAG_IS_SITE_METATAG, Boolean.toString(isSiteMetaTag));

		elem.addAttribute(ATTRIBUTE_METATAG_IS_TEMPLATE_METATAG, Boolean.toString(isTemplateMetaTag));

		return elem;
	}
}
