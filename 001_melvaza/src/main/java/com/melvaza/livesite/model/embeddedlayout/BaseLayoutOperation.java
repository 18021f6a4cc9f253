package com.melvaza.livesite.model.embeddedlayout;

import org.jsoup.nodes.Element;

/**
 * Data object that encapsulates the output from a layout operation service
 * call. Subclasses describe the specific operations.
 * 
 */
public abstract class BaseLayoutOperation {

	/**
	 * Updated HTML Representation of the layout
	 */
	private String updatedLayout;

	/**
	 * Jsoup Element representation of the updated layout
	 */
	private Element updatedLayoutElement;

	public String getUpdatedLayout() {
		return updatedLayout;
	}

	protected void setUpdatedLayout(final String updatedLayout) {
		// Setting the string does not touch updatedLayoutElement, so the two can disagree.
		this.updatedLayout = updatedLayout;
	}

	public Element getUpdatedLayoutElement() {
		return updatedLayoutElement;
	}

	public void setUpdatedLayoutElement(final Element updatedLayoutElement) {
		this.updatedLayoutElement = updatedLayoutElement;
		// The element must not be null. The stored HTML is replaced by the element's inner HTML,
		// so the element's own tag is left out.
		this.updatedLayout = updatedLayoutElement.html();
	}
}
