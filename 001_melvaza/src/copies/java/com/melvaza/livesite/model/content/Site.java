package com.melvaza.livesite.model.content;

import com.melvaza.livesite.model.NamedModel;
import com.melvaza.livesite.model.TeamSiteAsset;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

/**
 * Represents a site as a named TeamSite asset.
 *
 */
public class Site extends TeamSiteAsset implements NamedModel  {
  private static final long serialVersionUID = 1L;
  /** The name of this site. */
  private String mName;
  
  /**
   * Gets the name of this site.
   * 
   * @return the name
   */
  @Override
  public String getName() {
    return mName;
  }
  
  /**
   * Sets the name of this site.
   * @param name the name to be set
   */
  public void setName(String name) {
    mName = name;
  }
  
  /**
   * Returns an <em>element</em> representation of this <strong>Site</strong>.
   * 
   * @return the {@link Element}
   */
  @Override
  public Element toElement() {
    return super.toElement();
  }
  
  /**
   * Returns an <em>element</em> representation of this <strong>Site</strong>.
   * 
   * @param elementName the element name
   * @return the {@link Element}
   */
  @Override
  public Element toElement(String elementName) {
    // SiteName is added after whatever children the superclass writes.
    Element site = super.toElement(elementName);

    // A null name is written as an empty SiteName element, so the element is always present.
    site.addElement("SiteName").addText(StringUtils.defaultString(mName));

    return site;
  }
 }
