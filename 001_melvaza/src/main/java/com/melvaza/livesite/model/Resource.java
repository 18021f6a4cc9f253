package com.melvaza.livesite.model;

import com.melvaza.livesite.common.codec.URLUTF8Codec;
import com.melvaza.livesite.common.xml.XmlEmittable;
import com.melvaza.livesite.common.xml.XmlParseable;
import com.melvaza.livesite.model.mobile.Device;
import com.melvaza.livesite.model.mobile.DeviceAware;
import com.melvaza.livesite.model.page.PageProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * A CSS, JavaScript or favicon file referenced by a site or a page, with optional device
 * targeting.
 */
public class Resource implements Serializable, XmlEmittable, XmlParseable, DeviceAware {
	private static final long serialVersionUID = 1L;

	// Static Definitions
	public static final long TYPE_CSS = 0L;
	/**
	 * TYPE_CSS (0) is also the type set by the no-argument constructor.
	 */
	public static final long TYPE_JAVASCRIPT = 1L;
	public static final long TYPE_FAVICON = 2L;

	public static final String MIME_CSS = "text/css";
	public static final String MIME_JAVASCRIPT = "text/javascript";
	public static final String MIME_GIF = "image/gif";
	public static final String MIME_JPG = "image/jpeg";
	public static final String MIME_PNG = "image/png";
	public static final String MIME_ICO = "image/x-icon";

	public static final String ELEMENT_RESOURCES = "Resources";
	public static final String ELEMENT_RESOURCE = "Resource";

	// Data members
	private long mType;
	private boolean mEnabled;
	private String mPath;
	private String mMimeType;
	private boolean mIsSiteResource = false;
	private List<Device> devices;

	/**
	 * The device list stays null here until setDevices or parse sets it.
	 */
	public Resource() {
		this.mPath = StringUtils.EMPTY;
		this.mType = TYPE_CSS;
		this.mEnabled = false;
	}

	public Resource(String resourcePath, long resourceType, boolean isEnabled, boolean isSiteResource) {
		this.mPath = resourcePath;
		this.mType = resourceType;
		this.mEnabled = isEnabled;
		this.mIsSiteResource = isSiteResource;
		this.devices = new ArrayList<Device>();
	}

	public Resource(Element resource) {
		parse(resource);
	}

	/**
	 * Collects the Resources elements and returns them as list.
	 * 
	 * @param resources
	 *            The Resources element.
	 * 			
	 * @return The list of resources.
	 */
	public static List<Resource> getResources(Element resources) {
		Element parent = resources.getParent();
		// Only a parent element named "Site" marks a site resource. A detached element counts as a
		// page resource.
		boolean isSiteResource = (null == parent) ? false : parent.getName().equals("Site");
		return getResources(resources, isSiteResource);
	}

	/**
	 * 
	 * @param resources
	 *            The Resources element.
	 * @param isSiteResource
	 *            Specify if the resource is referenced by the site.
	 * @return The list of resources.
	 */
	public static List<Resource> getResources(Element resources, boolean isSiteResource) {
		List<Resource> list = new ArrayList<Resource>();
		for (Iterator<Element> it = resources.elementIterator(ELEMENT_RESOURCE); it.hasNext();) {
			Resource resource = new Resource(it.next());
			// This only forces true. Otherwise the flag parsed from IsSiteResource is kept.
			if (isSiteResource) {
				resource.setIsSiteResource(true);
			}
			list.add(resource);
		}

		return list;
	}

	/**
	 * Gets the DOM4J element for the list of Resources elements.
	 * 
	 * @param resourceList
	 *            The list of resources.
	 * @return The Resource element.
	 */
	public static Element toElement(List<Resource> resourceList) {
		Element resources = DocumentHelper.createElement(ELEMENT_RESOURCES);
		Iterator<Resource> i = resourceList.iterator();
		while (i.hasNext()) {
			resources.add(i.next().toElement());
		}
		return resources;
	}

	/*
	 * Methods from XmlEmittable
	 */

	/**
	 * Returns an xml element representing the object.
	 * 
	 * The root node will be the ELEMENT_RESOURCE tag.
	 * 
	 * @return An xml element.
	 */
	public Element toElement() {
		return toElement(ELEMENT_RESOURCE);
	}

	/**
	 * Returns an xml element representing the object.
	 * 
	 * @param elementName
	 *            The name of the root node for the xml.
	 * 
	 * @return An xml element.
	 */
	public Element toElement(String elementName) {

		Element resource = DocumentHelper.createElement(elementName);
		resource.addAttribute("Type", Long.toString(this.mType));
		resource.addAttribute("Enabled", Boolean.toString(this.mEnabled));
		resource.addAttribute("IsSiteResource", Boolean.toString(this.mIsSiteResource));
		// MimeType is written but never read back. parse derives it again from type and path.
		resource.addAttribute("MimeType", getMimeType());
		resource.addElement("Path").addText(this.mPath);
		resource.add(Device.toElement(devices));
		return resource;
	}

	/*
	 * Methods from XmlParseable
	 */

	/**
	 * Parses the Resource information from the given element.
	 * 
	 * @param root
	 *            The Resource element to be parsed.
	 */
	public void parse(Element root) {
		// Path is required. dom4j returns null for a missing child, so getText would throw
		// NullPointerException.
		this.mPath = root.element("Path").getText();
		// A missing Type becomes -1, which matches no TYPE constant. Every getIsType* then returns
		// false, and getMimeType chooses by file extension. A non-numeric Type throws
		// NumberFormatException.
		this.mType = Long.parseLong(root.attributeValue("Type", "-1")); // default to unknown
		// A missing attribute, or any text other than "true" in any case, gives false.
		this.mEnabled = Boolean.valueOf(root.attributeValue("Enabled")).booleanValue();
		this.mIsSiteResource = Boolean.valueOf(root.attributeValue("IsSiteResource")).booleanValue();
		this.devices = Device.getDevices(root);
	}

	/**
	 * Return a comma-delimited string of enabled and encoded CSS resources paths.
	 * 
	 * @param site
	 *            The end user site.
	 * @param properties
	 *            The page properties.
	 * @param urlPrefix
	 *            The vpath (context path) prefix to each resource path.
	 * @return A string representation of the resources.
	 */
	public static String getEncodedCSSResources(EndUserSite site, PageProperties properties, String urlPrefix) {
		// Example: with urlPrefix "/ctx" and CSS paths "a.css" and "b.css", the result is
		// "/ctx/a.css,/ctx/b.css". JavaScript and favicon entries are skipped. Site entries come
		// before page entries.
		String resourceInPageLayout;

		List<Resource> resources = getEncodedResources(site, properties);
		if (resources.isEmpty()) {
			return ""; // no resources for this page
		}

		ListIterator<Resource> listIterator = resources.listIterator();
		ArrayList<String> sbCombinedResource = new ArrayList<String>();

		while (listIterator.hasNext()) {
			Resource resourceEle = listIterator.next();

			/* combine only the CSS resources */
			if (resourceEle.getIsTypeCss()) {
				sbCombinedResource.add(urlPrefix + "/" + resourceEle.getPath());
			}
		}

		resourceInPageLayout = StringUtils.join(sbCombinedResource.iterator(), ",");

		return resourceInPageLayout;
	}

	public boolean getIsSiteResource() {
		return mIsSiteResource;
	}

	public void setIsSiteResource(boolean isSiteResource) {
		this.mIsSiteResource = isSiteResource;
	}

	public boolean getIsTypeJavascript() {
		return (this.mType == TYPE_JAVASCRIPT);
	}

	public boolean getIsTypeCss() {
		return (this.mType == TYPE_CSS);
	}

	public boolean getIsTypeFavicon() {
		return (this.mType == TYPE_FAVICON);
	}

	public boolean getIsEnabled() {
		return mEnabled;
	}

	public void setIsEnabled(boolean enabled) {
		this.mEnabled = enabled;
	}

	public String getPath() {
		return this.mPath;
	}

	public void setPath(String path) {
		this.mPath = path;
		this.mMimeType = null;
	}

	public String getMimeType() {
		// The value is computed once and cached until setType or setPath clears it.
		if (mMimeType == null) {
			if (mType == TYPE_CSS) {
				mMimeType = MIME_CSS;
			} else if (mType == TYPE_JAVASCRIPT) {
				mMimeType = MIME_JAVASCRIPT;
			} else { // favicon
				// The extension is lowercased, so "icon.PNG" gives image/png. An unknown or
				// missing extension gives image/jpeg.
				String ext = StringUtils.substringAfterLast(mPath, ".").toLowerCase();
				if (ext.equals("gif")) {
					mMimeType = MIME_GIF;
				} else if (ext.equals("png")) {
					mMimeType = MIME_PNG;
				} else if (ext.equals("ico")) {
					mMimeType = MIME_ICO;
				} else {
					mMimeType = MIME_JPG;
				}
			}
		}

		return mMimeType;
	}

	public long getType() {
		return this.mType;
	}

	public void setType(long type) {
		mType = type;
		mMimeType = null;
	}

	@Override
	public List<Device> getDevices() {
		return this.devices;
	}

	@Override
	public void setDevices(List<Device> devices) {
		this.devices = devices;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}

		if (!(o instanceof Resource)) {
			return false;
		}

		Resource resource = (Resource) o;
		return this.mPath.equals(resource.mPath) && (this.mType == resource.mType)
				&& (this.mIsSiteResource == resource.mIsSiteResource);
	}

	@Override
	public int hashCode() {
		int result = 17;
		result = 37 * result + this.mPath.hashCode();
		result = 37 * result + (int) (this.mType ^ (this.mType >>> 32));
		// true maps to 0 and false to 1. All three fields match those used by equals.
		result = 37 * result + (this.mIsSiteResource ? 0 : 1);

		return result;
	}

	/**
	 * Orders by path only. Resources that differ in type or site flag can therefore compare as 0.
	 */
	public int compareTo(Object arg0) {
		return this.mPath.compareTo(((Resource) arg0).mPath);
	}

	public String toString() {
		StringBuffer buff = new StringBuffer();

		buff.append("mType [" + mType + "]\n");
		buff.append("mPath [" + mPath + "]\n");
		buff.append("mEnabled [" + mEnabled + "]\n");
		buff.append("mMimeType [" + getMimeType() + "]\n");
		buff.append("mIsSiteResource [" + mIsSiteResource + "]\n");

		return buff.toString();
	}

	/**
	 * Returns a combined list of encoded and enabled site and page resources.
	 * 
	 * @param site
	 * @param pageProperties
	 * @return
	 */
	public static List<Resource> getEncodedResources(EndUserSite site, PageProperties pageProperties) {
		// Rewrites the path of each Resource in the returned list in place rather than on a new
		// object.
		List<Resource> resources = getEnabledResources(site, pageProperties);
		Resource r;
		for (int cnt = 0; cnt < resources.size(); cnt++) {
			r = resources.get(cnt);
			r.setPath(URLUTF8Codec.encodeString(r.getPath()));
		}
		return resources;
	}

	/**
	 * Returns a combined list of enabled site and page resources.
	 * 
	 * @param site
	 * @param pageProperties
	 * @return
	 */
	public static List<Resource> getEnabledResources(EndUserSite site, PageProperties pageProperties) {
		// Site entries come first, then page entries. A site entry is dropped when the page list
		// holds an equal one (same path, type and site flag), even if that page entry is disabled.
		List<Resource> resources = new ArrayList<Resource>();

		List<Resource> siteResources = site.getResources();
		List<Resource> pageResources = pageProperties.getResources();
		Iterator<Resource> i = siteResources.iterator();
		while (i.hasNext()) {
			Resource r = i.next();
			if (r.getIsEnabled() && !pageResources.contains(r)) {
				resources.add(r);
			}
		}

		i = pageResources.iterator();
		while (i.hasNext()) {
			Resource r = i.next();
			if (r.getIsEnabled()) {
				resources.add(r);
			}
		}
		return resources;
	}

	/**
	 * Returns a combined list of site and page resources.
	 * 
	 * @param site
	 * @param pageProperties
	 * @return
	 */
	public static List<Resource> getCombinedResources(EndUserSite site, PageProperties pageProperties) {
		// Same merge as getEnabledResources, but disabled entries are kept.
		List<Resource> resources = new ArrayList<Resource>();

		List<Resource> siteResources = site.getResources();
		List<Resource> pageResources = pageProperties.getResources();
		Iterator<Resource> i = siteResources.iterator();
		while (i.hasNext()) {
			Resource r = i.next();
			if (!pageResources.contains(r)) {
				resources.add(r);
			}
		}

		resources.addAll(pageResources);
		return resources;
	}
}
