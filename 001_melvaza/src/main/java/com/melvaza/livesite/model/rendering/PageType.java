package com.melvaza.livesite.model.rendering;

import com.melvaza.livesite.common.xml.DOMWrapper;
import com.melvaza.livesite.system.Constants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * @publish PageType is a utility bean class for server side usage.
 * 
 */
public class PageType implements Serializable, Comparable
{
  /**
   * The serial UID.
   */
  private static final long serialVersionUID = 1L;
  /**
   * Project wide XHTML identifier for the xhtml11 pageType.
   */
  public static final String XHTML_ID = "xhtml11";
  
  /**
   * Logger.
   */
  protected final static transient Log LOGGER = LogFactory.getLog( PageType.class );

  /**
   * <code>sPageTypes</code> static, global state of page type entries to be read from configuration file.
   */
  private static Map sPageTypes = new HashMap();
  /**
   * Holds the last page type flagged default during init; stays null until one is read.
   */
  private static PageType sDefault = null;

  private String mId;
  private boolean mDefault = false;
  private String mName;
  private String mNameKey;
  private Output mOutput;
  private Map mLayouts = new HashMap();

  /**
   * Initialize page types
   * 
   * @param dom of configuration's pageTypes.
   */
  public static void init(DOMWrapper dom)
  {
    // Layouts must already be loaded, since the constructor resolves each refid through
    // Layout.getLayout. Repeated ids replace the earlier entry.
    NodeList nl = dom.selectNodes("page-types/page-type");
    for(int cnt=0; cnt<nl.getLength(); cnt++)
    {
      PageType pt = new PageType(dom,(Element)nl.item(cnt));
      // The entry is registered before the layout check, so a page type that then fails it is
      // already in the map when the exception leaves init.
      sPageTypes.put(pt.mId, pt);
      // Only non-default page types must list layouts; the default page type may have none.
      if(pt.mDefault)
      {
        sDefault = pt;
      }
      // Page type must have one or more layouts.
      else if( pt.getLayouts().size() == 0 )
      {
        throw new RuntimeException( "Pagetype is misconfigured " + pt.getName() + " has no layouts" );
      }
    }
  }

  /**
   * Get default page type.
   * @return default
   */
  public static PageType getDefault()
  {
    return sDefault;
  }

  /**
   * Get list of page types sorted by name.
   * @return list
   */
  public static List getPageTypes()
  {
    LinkedList pageTypes = new LinkedList();
    Iterator i = sPageTypes.values().iterator();
    while( i.hasNext() )
    {
      // Each entry goes through the copy constructor, so setName on a returned item leaves the
      // registered page type unchanged.
      PageType pageType = new PageType( (PageType) i.next() );
      pageTypes.addLast(pageType);
    }
    // Uses compareTo, so default page types come first and the rest follow by name.
    Collections.sort(pageTypes);
    return pageTypes;
  }

  /**
   * Get page type with identifier.
   * @param id of the type.
   * @return page type or null
   */
  public static PageType getPageType(String id)
  {
    return (PageType)sPageTypes.get(id);
  }


  /**
   * Fill data into bean
   * @param dom
   * @param e
   */
  protected PageType(DOMWrapper dom, Element e)
  {
    // Initialize id attribute
    mId = e.getAttribute("id");
    // Initialize default attribute
    mDefault = Constants.TRUE.equalsIgnoreCase(e.getAttribute("default"));
    // Initialize name attribute
    mName = dom.getNodeValue(e,"name");
    // Initialize name key
    mNameKey = dom.getAttribute(e,"name","key");
    // Initialize output child element

    mOutput = new Output(dom,(Element)dom.selectSingleNode(e,"output"));

    // Initialize the layouts allowed for this type.
    NodeList nl = dom.selectNodes(e,"allowed-layouts/layout");
    // cnt is the layout's position in the configuration. It goes into the Layout copy because the
    // HashMap keeps no order. A repeated refid replaces the earlier entry and keeps the later
    // position.
    for(int cnt=0; cnt<nl.getLength(); cnt++)
    {
      String layoutId = ((Element)nl.item(cnt)).getAttribute("refid");
      Layout l = Layout.getLayout(layoutId);
      // An unknown refid aborts the whole init rather than skipping the layout.
      if( l == null )
      {
        throw new IllegalStateException("page-type id='"+mId+"' references missing layout refid='"+layoutId+"'");
      }
      // capture the order of how the layouts are entered.
      mLayouts.put(l.getId(),new Layout(l,cnt));
    }
  }


  /**
   * Clone the supplied pageType
   * @param pt
   */
  public PageType(PageType pt)
  {
    mId = pt.mId;
    mName = pt.mName;
    mNameKey = pt.mNameKey;
    mDefault = pt.mDefault;
    mOutput = new Output(pt.mOutput);
    Iterator i = pt.mLayouts.values().iterator();
    while( i.hasNext() )
    {
      Layout l = (Layout)i.next();
      mLayouts.put(l.getId(),new Layout(l));
    }
  }


  /**
   * Get page type identifier.
   * @return id
   */
  public String getId()
  {
    return mId;
  }


  /**
   * Get name key.
   * @return key
   */
  public String getNameKey() {
    return mNameKey;
  }

  /**
   * Get a sorted list of layouts.
   * @return list
   */
  public List getLayouts()
  {
    // A new list is built on every call, so sorting or changing it never touches mLayouts.
    List layouts = new ArrayList();
    layouts.addAll(mLayouts.values());
    Collections.sort(layouts);
    return layouts;
  }

  /**
   * Gets the first non-fixed layout.
   * @return layout
   * @publish */
  public Layout getNonFixedLayout()
  {
    // Follows configured order via the sorted layout list. Returns null when every layout is
    // fixed or embedded-grid.
    Iterator i = getLayouts().iterator();
    while ( i.hasNext() ) 
    {
       Layout l = (Layout) i.next();      
      if(!l.isFixedLayout() && !l.isEmbeddedGridLayout()) 
      {
        return l;
      }
    }
    return null;
  }

  /**
   * Get layout with identifier id
   * @param id of the layout.
   * @return layout or null
   */
  public Layout getLayout(String id)
  {
    Layout layout = (Layout)mLayouts.get(id);
    // The message string is only built when debug logging is on.
    if(LOGGER.isDebugEnabled() && null == layout)
    {
      LOGGER.debug("Layout type '"+id+"' was not found.");
    }
    return layout;
  }
 
  /**
   * Is there a layout of this type in this PageType  
   * @param id 
   * @return contains 
   */
  public boolean containsLayout(String id) 
  {
    // The generic id "embedded" matches any layout whose id starts with "embedded". Every other id
    // needs an exact match.
    if ("embedded".equals(id)) {
      Iterator layoutIt = mLayouts.keySet().iterator();
      while (layoutIt.hasNext()) {
        String layoutId = (String) layoutIt.next();
        if (layoutId.startsWith("embedded")) {
          return true;
        }
      }
    }
    
    return mLayouts.containsKey(id);
  }

  /**
   * Get name.
   * @return name.
   */
  public String getName()
  {
    return mName;
  }


  /**
   * Set name.
   * @param name
   */
  public void setName(String name)
  {
    mName = name;
  }

  /**
   * Get reference to output object.
   * @return output
   */
  public Output getOutput()
  {
    return mOutput;
  }

  /**
   * Order elements by name unless of course either has default set.
   * @param o to compare with.
   * @return order
   */
  @Override
  public int compareTo(Object o)
  {
    // Throws ClassCastException for a non-PageType and NullPointerException when neither side is
    // default and mName is null.
    PageType other = (PageType)o;
    if( other.mDefault )
    {
      return 1;
    }
    else if( mDefault )
    {
      return -1;
    }
    else
    {
      return mName.compareTo(other.mName);
    }
  }

  /**
   * String representation of this object.
   * @return string
   */
  @Override
  public String toString()
  {
    return   new ToStringBuilder(this).
      append("mId",mId).
      append("mDefault",mDefault?"true":"false").
      append("mName",mName).
      append("mId",mId).
      append("mOutput",mOutput).
      append("mLayouts",mLayouts).
      toString();
  }
}
