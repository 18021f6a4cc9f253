package com.melvaza.livesite.model.sitemap;

import com.melvaza.livesite.spring.web.WebApplicationContextUtils;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

/**
 * Bean holding page link popup configurations. The configuration is set in the Spring config file as a list of {@link PageLinkPopup} beans.
 * 
 */
public class PageLinkPopupConfig implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The ID of the Spring bean
	 */
	public static final String SPRING_BEAN_ID = "livesite.SiteMap.PageLinkPopupConfig";

	/**
	 * List of {@link PageLinkPopup} objects
	 */
	private List mPageLinkPopups = null;

	/**
	 * Gets the instance of this class from the Spring context.
	 * @return PageLinkPopupConfig bean
	 */
	public static PageLinkPopupConfig getInstance() {
		// Throws ClassCastException if the bean under this id is of another type.
		return (PageLinkPopupConfig) WebApplicationContextUtils.getBean(PageLinkPopupConfig.SPRING_BEAN_ID); 
	}

	/**
	 * @return the popupConfigs
	 */
	public List getPageLinkPopups() {
		return mPageLinkPopups;
	}

	/**
	 * @param popupConfigs the popupConfigs to set
	 */
	public void setPageLinkPopups(List popupConfigs) {
		mPageLinkPopups = popupConfigs;
	}

	/**
	 * Gets a PageLinkPopup object from the collection by id
	 * @param id id of the object
	 * @return PageLinkPopup object, or null if none matches
	 */
	public PageLinkPopup getPageLinkPopup(String id) {
		// Scans in list order, so with duplicate ids the first one wins. The list must have been
		// set, and a null id argument matches nothing.
		Iterator iter = mPageLinkPopups.iterator();
		while (iter.hasNext()) {
			PageLinkPopup popup = (PageLinkPopup) iter.next();
			if (popup.getId().equals(id)) {
				return popup;
			}
		}
		return null;
	}
}
