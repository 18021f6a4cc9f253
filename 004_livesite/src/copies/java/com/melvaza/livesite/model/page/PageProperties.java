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

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Defines the displayable properties of the page.
 */
public class PageProperties implements Serializable, DependantURIHolderIfc,
      XmlEmittable, XmlParseable {
   /**
    * An instance logger, used only for debug output in updateReferences.
    */
   protected final Log mLogger = LogFactory.getLog(getClass());

   static final long serialVersionUID = 7612455434825226220L;
   /** XML Object */
   protected Element mProperties = null;

   /** The title node */
   private static final String TITLE = "Title";
   /** document Element Name. */
   public static final String ELEMENT = "Page_Display_Properties";
   /** The description node */
   private static final String DESCRIPTION = "Description";
   /** The Keywords node */
   private static final String KEYWORDS = "Keywords";
   /** The Url-s node */
   private static final String URLS = "Urls";
   /** The default background color node */
   private static final String BACKGROUND_COLOR = "BGColor";
   /** The default background image node */
   private static final String BACKGROUND = "Background";
   /** The node indicating whether the page is centered or not */
   private static final String CENTER = "Center";
   /** The PageType node (for DragAnDrop Pages) */
   private static final String PAGE_TYPE = "PageType";
   /** The Page Type Id node*/
   private static final String ID = "Id";
   /** The Page Layout node */
   private static final String LAYOUT = "Layout";
   /** The Embedded Layout node (for page types that are embedding layout) */      
   private static final String EMBEDDED_LAYOUT = "EmbeddedLayout";
   /** The Canvas Path attribute for fixed layouts */
   private static final String FIXED_LAYOUT_CANVAS_PATH = "canvas-path";
   /** The page width node */
   private static final String PAGE_WIDTH = "Width";
   /** Pre-Processing RuntimeController list */
   private static final String PRE = "Pre";
   /** Post-Processing RuntimeController list */
   private static final String POST = "Post";

   /**
    * Create a minimal, blank properties node.
    * 
    */
   public PageProperties() {
      // Construct the Page Display Properties Element
      mProperties = DocumentHelper.createElement(ELEMENT);

      // Title
      mProperties.addElement(TITLE).addText("Main");

      // Background Color
      mProperties.addElement(BACKGROUND_COLOR);

      // Background Image
      mProperties.addElement(BACKGROUND);

      // Set the Center node
      mProperties.addElement(CENTER).addText(Constants.FALSE);

      // Page Width
      mProperties.addElement(PAGE_WIDTH);

      // Page Type
      Element eType = mProperties.addElement(PAGE_TYPE);
      // The Id and the Layout both start with the same default identifier. A blank page therefore
      // reports a matching page type and layout until setPageLayoutConfigInfo overwrites them.
      eType.addElement(ID).addText("-ls-pt-lo-def-");
      eType.addElement(LAYOUT).addText("-ls-pt-lo-def-");
      eType.addElement(EMBEDDED_LAYOUT);

      // Description
      mProperties.addElement(DESCRIPTION);

      // Keywords
      mProperties.addElement(KEYWORDS);

      // Url-s
      mProperties.addElement(URLS);

      // Resources
      mProperties.addElement("Resources");

      // MetaTags
      mProperties.addElement("MetaTags");

      // RuntimePage Controllers
      Element eControllers = mProperties
            .addElement("Controllers");
      // Both Pre and Post are created empty so the controller getters find their set element on a
      // fresh page. setControllers would otherwise have to add them.
      eControllers.addElement(PRE);
      eControllers.addElement(POST);
   }


   /**
    * Constructs a PageProperties from an existing properties node
    * 
    * @param pp
    *           property node
    */
   public PageProperties(Element pp) {
      // The given node is used as is, not copied, so setters edit the caller's tree. Accessors
      // that call element(...).getText() or setText() expect their child node to exist in it.
      mProperties = pp;
   }

   /**
    * Create a PageProperties that shares the properties node of a given PageProperties.
    * 
    * @param pp the page properties whose node is shared.
    */
   public PageProperties(PageProperties pp) {
      // Both objects share one node, so a setter called on either is visible through the other.
      // Use toElement() when an independent copy is needed.
      mProperties = pp.mProperties;
   }


   /**
    * Gets The XML Element
    * 
    * @return the XML Element
    */
   public Element getRootElement() {
      return mProperties;
   }

   /**
    * Set the center property of the page.
    * 
    * @param center Wether or not the page is centered.
    */
   public void setCenter(boolean center) {
      mProperties.element(CENTER).setText(String.valueOf(center));
   }

   /**
    * Gets the center property of the page.
    * 
    * @return CENTER Wether or not the page is centered.
    */
   public boolean getCenter() {
      // Any text other than "true" (case ignored) reads as false, including an empty Center node.
      return Boolean.valueOf(mProperties.element(CENTER).getText())
            .booleanValue();
   }
   
   /**
    * Gets the page width, or 800 if no width is set.
    * 
    * @return the page width
    */
   public long getPageWidth(){
       Element widthEl = mProperties.element(PAGE_WIDTH);
       // A missing Width node or empty text falls back to 800. Text such as "1024" gives 1024.
       // Non-numeric text, including spaces, makes Long.valueOf throw NumberFormatException.
       if (widthEl != null && !"".equals(widthEl.getText())) {
           return Long.valueOf(widthEl.getText()).longValue();
       } else {
           return 800L;
       }
   }

   public void setPageWidth(long width) {
       // Unlike getPageWidth, this expects the Width node to exist.
       mProperties.element(PAGE_WIDTH).setText(String.valueOf(width));
   }

   
   /**
    * Set the title of the page.
    * 
    * @param title The new title of the page.
    */
   public void setTitle(String title) {
      mProperties.element(TITLE).setText(title);
   }

   /**
    * Get the title of the page.
    * 
    * @return title The page title
    */
   public String getTitle() {
      return mProperties.element(TITLE).getText();
   }

   /**
    * Set the description of the page.
    * 
    * @param description The page description
    */
   public void setDescription(String description) {
      mProperties.element(DESCRIPTION).setText(description);
   }

   /**
    * Get the description of the page.
    * 
    * @return description The page description
    */
   public String getDescription() {
      return mProperties.element(DESCRIPTION).getText();
   }

   /**
    * Set the keywords of the page.
    * 
    * @param keywords The keywords for the page.
    */
   public void setKeywords(String keywords) {
      mProperties.element(KEYWORDS).setText(keywords);
   }

   /**
    * Get the keywords of the page.
    * 
    * @return KEYWORDS The keywords for the page.
    */
   public String getKeywords() {
      return mProperties.element(KEYWORDS).getText();
   }

   /**
    * Set the url-s of the page.
    * 
    * @param urls The url's for the page.
    */
   public void setUrls(String urls) {
      // Urls is created on demand here and read as "" in getUrls when absent. The other text
      // properties expect their node to be present.
      if (mProperties.element(URLS) == null) {
         mProperties.addElement(URLS);
      }
      mProperties.element(URLS).setText(urls);
   }

   /**
    * Gets the url-s of the page.
    * 
    * @return URLS The page's Url.
    */
   public String getUrls() {
      if (mProperties.element(URLS) != null) {
         return mProperties.element(URLS).getText();
      } else {
         return "";
      }
   }

   /**
    * Set the background color of the page.
    * 
    * @param backgroundColor the background color of the page.
    */
   public void setBackgroundColor(String backgroundColor) {
      mProperties.element(BACKGROUND_COLOR).setText(backgroundColor);
   }

   /**
    * Get the background color of the page.
    * 
    * @return backgroundcolor the background color of the page
    */
   public String getBackgroundColor() {
      return mProperties.element(BACKGROUND_COLOR).getText();
   }

   /**
    * Set the background image URL of the page.
    * 
    * @param backgroundImageURL The page background url.
    */
   public void setBackgroundImageURL(String backgroundImageURL) {
      mProperties.element(BACKGROUND).setText(backgroundImageURL);
   }

   /**
    * Get the background image URL of the page.
    * 
    * @return backgroundImageURL The page background image URL
    */
   public String getBackgroundImageURL() {
      return mProperties.element(BACKGROUND).getText();
   }

   /**
    * Set the page type Layout of the page.
    * 
    * @param info The layout information for the page.
    */
   public void setPageLayoutConfigInfo(PageLayoutConfigInfo info) {

      // DragAndDrop Page type
      Element pageType = mProperties.element(PAGE_TYPE);
      // DragAndDrop Page type Layout
      Element layout = pageType.element(LAYOUT);

      // set the page type ID
      pageType.element(ID).setText(info.getPageTypeId());

      // set the ID for the layout
      layout.setText(info.getLayoutId());


      // set the canvas-path to the attribute of the layout element
      layout.addAttribute(FIXED_LAYOUT_CANVAS_PATH, info
            .getFixedLayoutCanvasPath());
      // EmbeddedLayout is created when absent so the clear-and-append below always has a target.
      if (pageType.element(EMBEDDED_LAYOUT) == null) {
         pageType.addElement(EMBEDDED_LAYOUT);
      }
      //Embedd the layout
      pageType.element(EMBEDDED_LAYOUT).clearContent();
      // The content is cleared first so each call replaces the embedded layout instead of
      // accumulating CDATA sections.
      pageType.element(EMBEDDED_LAYOUT).addCDATA(info.getEmbeddedGridLayout());
   }

   /**
    * Get the page type layout of the page.
    * 
    * @return pageTypeLayout The page type layout of the page.
    */
   public PageLayoutConfigInfo getPageLayoutConfigInfo() {
      // DragAndDrop Page type
      Element pageType = mProperties.element(PAGE_TYPE);

      // DragAndDrop Page type Layout
      Element layout = pageType.element(LAYOUT);

      //get the layout information
      return new PageLayoutConfigInfo(pageType.element(ID).getText(), layout
            .getText(), layout.attributeValue(FIXED_LAYOUT_CANVAS_PATH),
            pageType.element(EMBEDDED_LAYOUT));
   }


   /**
    * @param placeholders Map of id to placeholders
    */
   public void setPlaceholders(Map<String,Placeholder> placeholders) {
      Element placeholdersElem = mProperties.element("Placeholders");
      if(null != placeholdersElem) {
         // The old node is detached before the replacement is appended. The new node goes to the
         // end of the child list, not to the old position.
         placeholdersElem.detach();
      }
      mProperties.add(Placeholder.toElement(placeholders));
   }
   
   /**
    * @return Map of id to placeholders
    */
   public Map<String,Placeholder> getPlaceholders() {
      // A missing Placeholders node is passed on as null.
      return Placeholder.getPlaceholders(mProperties.element("Placeholders"));
   }   


   /**
    * @return List of resources
    */
   public List<Resource> getResources() {
      return Resource.getResources(mProperties.element("Resources"));
   }


   /**
    * @param list of resources
    */
   public void setResources(List<Resource> list) {
      Element resources = mProperties.element("Resources");
      if (null != resources) {
         resources.detach();
      }
      // Like setPlaceholders, this replaces the Resources node and moves it to the end of the
      // child list.
      mProperties.add(Resource.toElement(list));
   }

   /**
    * @param elementName The element name
    * @return List of controllers
    */
   private List<RuntimeController> getControllers(String elementName) {
      // A fresh list is built on each call. Editing it does not change the XML until it is passed
      // back through setControllers.
      List<RuntimeController> controllers = new ArrayList<RuntimeController>();

      Element eControllers = mProperties
            .element("Controllers");
      // A missing Controllers node or Pre/Post set yields an empty list, never null.
      if (null != eControllers) {
         Element eNameElement = eControllers.element(elementName);
         if (null != eNameElement) {
            // Only direct Controller children are read, in document order. That order is kept in
            // the returned list.
            for (Iterator it = eNameElement.elementIterator("Controller"); it
                  .hasNext();) {
               Element e = (Element) it.next();
               RuntimeController controller = new RuntimeController();
               controller.parse(e);
               controllers.add(controller);
            }
         }
      }
      return controllers;
   }


   /**
    * @param controllers the controllers to write
    * @param elementName The element name to write controllers under
    */
   private void setControllers(List<RuntimeController> controllers, String elementName) {
      Element eControllerSet = null; // Controller set element
      Element eControllers = mProperties
            .element("Controllers");
      // When Controllers is absent, only the requested set is created; the sibling set is left
      // out.
      if (null == eControllers) {
         // add a <Controllers/> element with the controller set element below
         eControllers = mProperties
               .addElement("Controllers");
         eControllerSet = eControllers.addElement(elementName); // under page controllers, the controllers Pre/Post element
      } else {
         // get the existing controller set element within <Controllers/>
         eControllerSet = eControllers.element(elementName); // under page controllers, the controllers Pre/Post element
         if (null == eControllerSet) {
            eControllerSet = eControllers.addElement(elementName); // under page controllers, the controllers Pre/Post element
         } else {
            // The existing set is cleared so the given list replaces its contents rather than
            // appending. An empty list leaves an empty set element.
            eControllerSet.clearContent();
         }
      }
      // add Controllers to the controller set element
      for (Iterator<RuntimeController> it = controllers.iterator(); it.hasNext();) {
         RuntimeController rc = it.next();
         eControllerSet.add(rc.toElement());
      }
   }


   /**
    * @return list of pre-processing controllers.
    */
   public List<RuntimeController> getPreControllers() {
      return getControllers(PRE);
   }

   /**
    * @param controllers    list of pre-processing controllers.
    */
   public void setPreControllers(List<RuntimeController> controllers) {
       setControllers(controllers, PRE);
   }

   /**
    * @return list of post-processing controllers.
    */
   public List<RuntimeController> getPostControllers() {
      return getControllers(POST);
   }

   /**
    * @param controllers    list of post-processing controllers.
    */
   public void setPostControllers(List<RuntimeController> controllers) {
       setControllers(controllers, POST);
   }

   /**
    * @return List of PageMetaTags
    */
   public List<PageMetaTag> getMetaTags() {
      return PageMetaTag.getMetaTags(mProperties
            .element("MetaTags"));
   }


   /**
    * @param metaTags List of PageMetaTags
    */
   public void setMetaTags(List<PageMetaTag> metaTags) {
      Element metaTagsEl = mProperties.element("MetaTags");
      if (null != metaTagsEl) {
         metaTagsEl.detach();
      }
      // The whole MetaTags node is rebuilt from the list, so its position among the children moves
      // to the end.
      mProperties.add(PageMetaTag.toElement(metaTags));
   }

   
   /**
    * Adds a new MetaTag.
    * @param name the meta tag name
    * @param content the meta tag content
    */
   public void addMetaTag(String name, String content) {
     PageMetaTag metaTag = new PageMetaTag(name, content);
     // This reads, appends and rewrites the full tag list. An existing tag with the same name is
     // not checked for.
     List<PageMetaTag> pageMetaTags = getMetaTags();
     pageMetaTags.add(metaTag);
     setMetaTags(pageMetaTags);
   }


   /** 
    * Collects the Page's resource and background image paths,
    * and return a set of DependentURI.
    * 
    * @see DependantURIHolderIfc#getDependantURIs(EndUserSite)
    * 
    * {@inheritDoc}
    * 
    * @return Set of DependentURI
    */
   @Override
   public Set<DependentURI> getDependantURIs(EndUserSite site) {
      // Resource paths and the background image are collected into one set.
      Set<DependentURI> s = new HashSet<DependentURI>();

      for (Resource r : getResources()) {
         s.add(DependentURI.createFileURI(r.getPath()));
      }

      if (StringUtils.isNotEmpty(getBackgroundImageURL())) {
         // The URL prefix is stripped so the background image is named the same way as resource
         // paths. updateReferences looks it up in that form.
         s.add(DependentURI.createFileURI(Property
               .stripUrlPrefix(getBackgroundImageURL())));
      }

      return s;
   }

   /** 
    * Updates Resources and background URLs.
    * 
    * @see DependantURIHolderIfc#updateReferences(EndUserSite, Map)
    * 
    * {@inheritDoc}
    */
   @Override
   public boolean updateReferences(EndUserSite site, Map<String, String> paths) {
      boolean update = false;

      /*
       * update resource paths
       */
      List<Resource> resources = getResources();

      // loop through the resources
      for (Resource r : resources) {
         // get the path for this resource
         String uri = r.getPath();
         // get the replacement from the given updated URIs
         // If there is no replacement, we leave the URI the same
         String newPath = paths.get(uri);
         // Only paths found in the map change; the rest stay as they are.
         if (newPath != null) {
            // update the path
            r.setPath(newPath);
            update = true;
         } else {
            if (mLogger.isDebugEnabled()) {
               mLogger.debug("skipping asset " + uri);
            }
         }
      }

      // Update the resource if there are any changes
      if (update) {
         // Resources are written back only if at least one path changed. At this point the flag
         // reflects resources alone, because the background check runs afterwards.
         setResources(resources);
      }

      if (StringUtils.isNotEmpty(getBackgroundImageURL())) {
         String uri = Property.stripUrlPrefix(getBackgroundImageURL());
         String newPath = paths.get(uri);
         if (newPath != null) {
            // The map holds unprefixed paths, so the prefix removed for the lookup is added back
            // before storing.
            setBackgroundImageURL(Property.appendUrlPrefix(newPath));
            update = true;
         } else {
            if (mLogger.isDebugEnabled()) {
               mLogger.debug("skipping asset " + uri);
            }
         }
      }
      // True if any resource path or the background image changed.
      return update;
   }

   /**
    * Gets The XML Representation
    * 
    * @return the XML representation
    */
   public String getXML() {
      return Dom4jUtils.toString(mProperties);
   }

   /**
    * Gets The XML Representation
    * 
    * @see java.lang.Object#toString()
    * @return the XML representation
    */
   @Override
   public String toString() {
      return getXML();
   }

 
   /**
    *       {@inheritDoc}
    * @see com.melvaza.livesite.common.xml.XmlEmittable#toElement()
    * @return Element a copy of the properties node with a Class attribute
    */
   @Override
   public Element toElement() {
      // The copy carries the Class attribute, while the held node is left without it.
      Element pageDisplayProperties = mProperties.createCopy();
      return  pageDisplayProperties.addAttribute("Class", this
         .getClass().getName());
   }


   /**
    *    {@inheritDoc}
    * @see com.melvaza.livesite.common.xml.XmlEmittable#toElement(String)
    * @param elementName String
    * @return Element
    * @throws UnsupportedOperationException
    */
   @Override
   public Element toElement(String elementName) throws UnsupportedOperationException {
      // This always throws, because the element name stays Page_Display_Properties.
      throw new UnsupportedOperationException(
         "Renaming the root element is not supported.");
   }


   /**
    * 
    *       {@inheritDoc}
    * @see com.melvaza.livesite.common.xml.XmlParseable#parse(org.dom4j.Element)
    * @param root Elment
    */
   @Override
   public void parse(Element root) {
      // Like the Element constructor, this keeps a reference to root, not a copy.
      mProperties = root;
   }
}
