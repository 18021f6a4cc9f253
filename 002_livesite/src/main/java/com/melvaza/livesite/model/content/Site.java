/*
 * Models a site as a TeamSite asset with a name, written as a SiteName child of the parent
 * element.
 */
package com.melvaza.livesite.model.content;

import com.melvaza.livesite.model.NamedModel;
import com.melvaza.livesite.model.TeamSiteAsset;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class Site extends TeamSiteAsset implements NamedModel {

	private static final long serialVersionUID = 1L;
	
	private String mName;
	
	public Site() {
	}
	
	public String getName() {
		return mName;
	}
	
	public void setName(String name) {
		mName = name;
	}
	
	public Element toElement() {
		return super.toElement();
	}
	
	public Element toElement(String elementName) {
		Element site = super.toElement(elementName);
		// A null name is emitted as empty text through defaultString.
		site.addElement("SiteName").addText(StringUtils.defaultString(mName));
		return site;
	}
}
