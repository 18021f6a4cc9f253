package com.melvaza.livesite.model.page;

import com.melvaza.livesite.common.xml.XmlEmittable;
import com.melvaza.livesite.common.xml.XmlParseable;
import com.melvaza.livesite.dom4j.Dom4jUtils;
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

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Class to store and retrieve all page properties.
 * This class uses the Resource and PageLayoutConfigInfo
 * classes to store resource uses and page configuration
 * information.
 */

public class PageProperties implements Serializable, DependantURIHolderIfc, XmlEmittable, XmlParseable {
  protected final Log mLogger = LogFactory.getLog(getClass());

  static final long serialVersionUID = 7612455434825226220L;
	
  //The Element for mProperties is Page_Display_Properties
	protected Element mProperties = null; 
  
  /**
   * Every accessor below reaches a fixed child of Page_Display_Properties by name and assumes it
   * exists. The no-argument constructor creates all of them. An element passed in or parsed is
   * used as is, so a missing child gives a NullPointerException.
   */
  private static final String TITLE = "Title";
  public static final String ELEMENT = "Page_Display_Properties";
  private static final String DESCRIPTION = "Description";
  private static final String KEYWORDS = "Keywords";
  private static final String BACKGROUND_COLOR = "BGColor";
  private static final String BACKGROUND = "Background";
  private static final String CENTER = "Center";
  private static final String PAGE_TYPE = "PageType";
  private static final String ID = "Id";
  private static final String LAYOUT = "Layout";
  private static final String FIXED_LAYOUT_CANVAS_PATH = "canvas-path";
  
  /**
   * Creates page properties with default values.
   */
	public PageProperties() { 
    // Builds the full child structure so every accessor finds its element. Title defaults to
    // "Main" and Center to false, and the page type id and layout share one default value.
    mProperties = DocumentHelper.createElement(ELEMENT);
    mProperties.addElement(TITLE).addText("Main");
    mProperties.addElement(BACKGROUND_COLOR);
    mProperties.addElement(BACKGROUND);
    mProperties.addElement(CENTER).addText(Constants.FALSE);
 
    Element eType = mProperties.addElement(PAGE_TYPE);
    eType.addElement(ID).addText("-ls-pt-lo-def-");
    eType.addElement(LAYOUT).addText("-ls-pt-lo-def-");
     
    mProperties.addElement(DESCRIPTION);
    mProperties.addElement(KEYWORDS);
    mProperties.addElement("Resources");
    Element eControllers = mProperties.addElement("Controllers");
    eControllers.addElement("Pre");
    eControllers.addElement("Post");
  }


  /**
   * Wraps the given element without copying it, so edits made through this object change that
   * element inside its document.
   */
  public PageProperties(Element pp) {
    mProperties = pp;
  }

  /**
   * Shares the other object's element rather than copying it, so a change made through either
   * object shows in both.
   */
  public PageProperties(PageProperties pp) {
    mProperties = pp.mProperties;
  }

  public Element getRootElement() {
    return mProperties;
  }

  public void setCenter(boolean center) {
    mProperties.element(CENTER).setText(String.valueOf(center));
  }

  /**
   * Boolean.valueOf gives true only for the text "true" in any letter case; empty or other text
   * reads as false.
   */
  public boolean getCenter() {
    return ((Boolean)Boolean.valueOf(mProperties.element(CENTER).getText())).booleanValue();
  }

  public void setTitle(String title) {
    mProperties.element(TITLE).setText(title);
  }

  public String getTitle() {
    return mProperties.element(TITLE).getText();
  }

  public void setDescription(String description) {
    mProperties.element(DESCRIPTION).setText(description);
  }

  public String getDescription() {
    return mProperties.element(DESCRIPTION).getText();
  }

  public void setKeywords(String keywords) {
    mProperties.element(KEYWORDS).setText(keywords);
  }

  public String getKeywords() {
    return mProperties.element(KEYWORDS).getText();
  }

  public void setBackgroundColor(String backgroundColor) {
    mProperties.element(BACKGROUND_COLOR).setText(backgroundColor);
  }

  public String getBackgroundColor() {
    return mProperties.element(BACKGROUND_COLOR).getText();
  }

  public void setBackgroundImageURL(String backgroundImageURL) {
    mProperties.element(BACKGROUND).setText(backgroundImageURL);
  }

  public String getBackgroundImageURL() {
    return mProperties.element(BACKGROUND).getText();
  }
  public void setPageLayoutConfigInfo(PageLayoutConfigInfo info) {
  	// The page type id and layout id are stored as text and the fixed canvas path as an attribute
  	// on Layout. getPageLayoutConfigInfo reads the same three places back.
  	Element pageType = mProperties.element(PAGE_TYPE);
    Element layout = pageType.element(LAYOUT);
    pageType.element(ID).setText(info.getPageTypeId());
    layout.setText(info.getLayoutId());
    layout.addAttribute(FIXED_LAYOUT_CANVAS_PATH, info.getFixedLayoutCanvasPath());
  }

  public PageLayoutConfigInfo getPageLayoutConfigInfo() {
  	Element pageType = mProperties.element(PAGE_TYPE);
    Element layout = pageType.element(LAYOUT);
  	return new PageLayoutConfigInfo(pageType.element(ID).getText(),
  																	layout.getText(),
  																	layout.attributeValue(FIXED_LAYOUT_CANVAS_PATH));
  }

  public List<Resource> getResources(){
  	return Resource.getResources(mProperties.element("Resources"));
  }

  /**
   * The old Resources element is detached and a new one is appended, so Resources always ends up
   * as the last child of Page_Display_Properties.
   */
  public void setResources(List<Resource> list){
  	Element resources = mProperties.element("Resources");
    if ( null != resources) {
      resources.detach();
    }
    mProperties.add(Resource.toElement(list));
  }
	
	/**
	 * Returns a list of RuntimeControllers that are part of this event configuration.
   * @param elementName - the name of the element parent to all of the Controllers
   * @return a list of RuntimeControllers
   */
  private List<RuntimeController> getControllers(String elementName) {
  	// Returns an empty list when Controllers or the named child is missing. Otherwise the
  	// controllers come back in document order.
  	List<RuntimeController> controllers = new ArrayList<RuntimeController>();
  	Element eControllers = mProperties.element("Controllers");
  	if (null != eControllers) {
  		Element eNameElement = eControllers.element(elementName);
  		if (null != eNameElement) {
  		  Iterator it = eNameElement.elementIterator("Controller");
  		  RuntimeController controller;
  			while (it.hasNext()) {
  			  controller = new RuntimeController();
  			  controller.parse((Element)it.next());
  			  controllers.add(controller);
  			}
  		}
  	}
		return controllers;
	}
  	
	/**
	 * Sets the list of RuntimeControllers onto this object
	 * @param controllers - the list of controllers
   * @param elementName - the name used as the name of the element
   */
  private void setControllers(List<RuntimeController> controllers, String elementName) {
  	// Creates Controllers and the named child as needed. An existing child is emptied first, so
  	// the given list replaces the old controllers rather than adding to them. An empty list leaves
  	// the child present but empty.
  	Element eControllerSet = null;
  	Element eControllers = mProperties.element("Controllers");
  	if (null == eControllers) {
  		eControllers = mProperties.addElement("Controllers");
  		eControllerSet = eControllers.addElement(elementName);
  	} else {
      eControllerSet = eControllers.element(elementName);
      if (null == eControllerSet) {
        eControllerSet = eControllers.addElement(elementName);
      } else {
      	eControllerSet.clearContent();
      }
  	}
		Iterator it = controllers.iterator();
		RuntimeController rc;
		while (it.hasNext()) {
			rc = (RuntimeController)it.next();
			eControllerSet.add(rc.toElement());
		}
	}
  	
  /**
   * Returns a list of RuntimeControllers that are part of this event configuration.
   * @return a list of RuntimeControllers
   */
  public List<RuntimeController> getPreControllers() {
    return getControllers("Pre");
  }

  /**
   * Sets the list of RuntimeControllers onto this object
   * @param controllers - the list of controllers
   */
  public void setPreControllers(List<RuntimeController> controllers) {
    setControllers(controllers, "Pre");
	}

  /**
   * Returns a list of RuntimeControllers that are part of this event configuration.
   * @return a list of RuntimeControllers
   */
  public List<RuntimeController> getPostControllers() {
    return getControllers("Post");
  }

  /**
   * Sets the list of RuntimeControllers onto this object
   * @param controllers - the list of controllers
   */
  public void setPostControllers(List<RuntimeController> controllers) {
    setControllers(controllers, "Post");
  }
  
  /**
	 * Returns the files this page depends on: its resources and
	 * its background image, if one is set.
	 */
	public Set<DependentURI> getDependantURIs(EndUserSite site) {
		Set<DependentURI> s = new HashSet<DependentURI>();
		for(Iterator<Resource> i = getResources().iterator(); i.hasNext(); ) {
			Resource r = (Resource)i.next();
			s.add(DependentURI.createFileURI(r.getPath()));
		}
		// The background is stored with a URL prefix, which is stripped so it names a file path
		// like the resources do. The set drops duplicates, so a file used twice appears once.
		if (StringUtils.isNotEmpty(getBackgroundImageURL())) {
			s.add(DependentURI.createFileURI(Property.stripUrlPrefix(getBackgroundImageURL())));
		}
		return s;
	}
	
	/**
	 * Swaps out referenced file paths using the supplied mapping
	 * of old paths to new paths. Returns true if anything changed.
	 */
	public boolean updateReferences(EndUserSite site,
			Map<String, String> paths) {
		// Keys in paths are plain file paths without the URL prefix. A resource or background with
		// no entry is left unchanged.
		boolean update = false;
		List<Resource> resources = getResources();
		for (Iterator<Resource> i = resources.iterator(); i.hasNext(); ) {
			Resource r = (Resource)i.next();
			String uri = r.getPath();
			String newPath = (String) paths.get(uri);
			if (newPath != null) {
				r.setPath(newPath);
				update = true;
			} else if (mLogger.isDebugEnabled()) {
				mLogger.debug("skipping asset " + uri);
			}
		}
		// Resources are written back only when at least one path changed, because setResources
		// rebuilds the whole element.
		if (update) {
			setResources(resources);
		}
		//check background
		if (StringUtils.isNotEmpty(getBackgroundImageURL())) {
			// The lookup uses the path without its prefix, and the new path gets the prefix put
			// back before it is stored.
			String uri = Property.stripUrlPrefix(getBackgroundImageURL());
			String newPath = (String) paths.get(uri);
			if (newPath != null) {
				setBackgroundImageURL(Property.appendUrlPrefix(newPath));
				// Returning early here loses nothing, since any resource changes were already
				// written above.
				return true;
			} else if (mLogger.isDebugEnabled()) {
				mLogger.debug("skipping asset " + uri);
			}
		}
		return update;
	}
  
  public String getXML(){
  	return Dom4jUtils.toString(mProperties);
  }

  public String toString(){
    return getXML();
  }

  public Element toElement() {
    // Works on a copy so the Class attribute is never added to the live element.
    Element pageDisplayProperties = mProperties.createCopy();
    return pageDisplayProperties.addAttribute("Class", getClass().getName());
  }


  public Element toElement(String elementName) throws UnsupportedOperationException {
    throw new UnsupportedOperationException("Renaming the root element is not supported.");
  }


  /**
   * @see com.melvaza.livesite.common.xml.XmlParseable#parse(Element)
   */
  public void parse(Element root) {
    // Adopts the given element itself without copying, as the Element constructor does.
    mProperties = root;
  }
}
