/*
 * Holds the page types read from configuration, each with its output settings and the layouts it
 * allows. init builds each PageType and resolves every allowed-layout refid against the Layout
 * registry, so Layout.init must have run first or the constructor throws. Each allowed layout is
 * stored as a copy whose ordering position is its declaration index, and getLayouts sorts by that
 * index. The page type marked default is kept separately and sorts ahead of the others.
 * getPageTypes returns copies, while getPageType and getDefault return the shared instances.
 */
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

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PageType implements Serializable, Comparable
{
    private static final long serialVersionUID = 1L;

    public static final String XHTML_ID = "xhtml11";
    
    protected static final transient Log LOGGER = LogFactory.getLog(PageType.class);

    /**
     * Keyed by page type id; a duplicate id replaces the earlier entry.
     */
    private static Map sPageTypes = new HashMap();
    /**
     * Stays null unless init finds a page type marked default.
     */
    private static PageType sDefault = null;

    private String  mId;
    private String  mName;
    private String  mNameKey;
    private boolean mDefault = false;
    private Output  mOutput;
    /**
     * Keyed by layout id; the values are Layout copies carrying their position in allowed-layouts.
     */
    private Map     mLayouts = new HashMap();
    
    public static void init(DOMWrapper dom)
    {
        NodeList nl = dom.selectNodes("page-types/page-type");
        for (int cnt=0; cnt<nl.getLength(); cnt++) {
            PageType pt = new PageType(dom, (Element)nl.item(cnt));
            sPageTypes.put(pt.mId, pt);
            if (pt.mDefault) {
               // If several page types are marked default, the last one read wins.
               sDefault = pt;
            }
            else if (pt.getLayouts().size() == 0) {
               // Do not allow a pt with no layouts to be configured
               throw new RuntimeException("Pagetype is misconfigured " + pt.getName() + " has no layouts");
            }
        }
    }

    public static PageType getDefault()
    {
        return sDefault;
    }

    public static List getPageTypes()
    {
        // Returns sorted copies of the registered page types rather than
        // the shared instances.
           
        LinkedList pageTypes = new LinkedList();
        Iterator i = sPageTypes.values().iterator();
        while (i.hasNext()) {
            PageType pageType = new PageType((PageType)i.next());
            pageTypes.addLast(pageType);
        }
        // compareTo puts the default type first, then orders the rest by name.
        Collections.sort(pageTypes);
        return pageTypes;
    }

    public static PageType getPageType(String id)
    {
        return (PageType)sPageTypes.get(id);
    }

    protected PageType(DOMWrapper dom, Element e) 
    {
        mId         = e.getAttribute("id");
        // The default attribute is compared with Constants.TRUE ignoring case; an absent attribute
        // yields false.
        mDefault    = Constants.TRUE.equalsIgnoreCase(e.getAttribute("default"));
        mName       = dom.getNodeValue(e, "name");
        mNameKey    = dom.getAttribute(e, "name", "key");
        mOutput     = new Output(dom, (Element)dom.selectSingleNode(e, "output"));
        NodeList nl = dom.selectNodes(e, "allowed-layouts/layout");
        for (int cnt=0; cnt<nl.getLength(); cnt++) {
            Element el = (Element)nl.item(cnt);
            String layoutId = el.getAttribute("refid");
            // A refid that Layout.init did not load makes construction fail with
            // IllegalStateException.
            Layout l = Layout.getLayout(layoutId);
            if (l == null) 
            {
                throw new IllegalStateException(
                        "page-type id='" + mId + "' references missing layout refid='" + layoutId + "'");            	
            }
            
            // cnt becomes the ordering position. A repeated refid replaces the earlier entry and
            // takes the later index: refids a, b, a leave b at 1 and a at 2, so getLayouts returns
            // b then a.
            mLayouts.put(l.getId(), new Layout(l, cnt));
        }
    }    

    /**
     * Copy constructor
     */
    public PageType (PageType pt)
    {
        mId      = pt.mId;
        mName    = pt.mName;
        mNameKey = pt.mNameKey;
        mDefault = pt.mDefault;
        // Output and each Layout are copied through their copy constructors, so renaming a copy
        // leaves the registered page type unchanged.
        mOutput  = new Output(pt.mOutput);
        
        Iterator i = pt.mLayouts.values().iterator();
        while (i.hasNext()) {
            Layout l = (Layout)i.next();
            mLayouts.put(l.getId(), new Layout(l));
        }
    }
    
    public String getId()
    {
        return mId;
    }

    public String getNameKey()
    {
       return mNameKey;
    }
    
    public List getLayouts()
    {
        // A new list is built on each call, so callers may reorder it without affecting the map.
        List layouts = new ArrayList();
        layouts.addAll(mLayouts.values());
        Collections.sort(layouts);
        return layouts;
    }
    
    /**
     * Finds the first layout of this page type that is neither fixed nor an embedded grid layout
     */
    public Layout getNonFixedLayout()
    {
        // The sorted layout list follows declaration order, so when there are several candidates
        // the first declared one is returned. The result is null if every layout is fixed or
        // embedded.
        Iterator i = getLayouts().iterator();
        while (i.hasNext()) {
            Layout l = (Layout)i.next();
            if (!l.isFixedLayout() && !l.isEmbeddedGridLayout()) {
                return l;
            }
        }
        return null;
    }

    public Layout getLayout(String id)
    {
       // Returns null for an id not in allowed-layouts; the miss is logged only at debug level.
       Layout layout =  (Layout)mLayouts.get(id);
       if (LOGGER.isDebugEnabled() && null == layout) {
           LOGGER.debug("Layout type '" + id + "' was not found.");
       }
       return layout;
    }

    public boolean containsLayout(String id)
    {
       // Searching for "embedded" returns true if embedded grid layouts are in the page type.
       if (Layout.EMBEDDED.equals(id)) {
          Iterator layoutIt = mLayouts.keySet().iterator();
          while (layoutIt.hasNext()) {
             String layoutId = (String)layoutIt.next();
             if (layoutId.startsWith(Layout.EMBEDDED)) {
                return true;
             }
          }
       }
       // For "embedded" with no prefixed ids, this falls back to an exact key check.
       return mLayouts.containsKey(id);
    }
    
    public String getName()
    {
        return mName;
    }

    public void setName(String name)
    {
        mName = name;
    }

    public Output getOutput()
    {
        return mOutput;
    }

    public int compareTo(Object o)
    {
        PageType other = (PageType)o;
        // A default type sorts before any non-default type; the remaining types use case-sensitive
        // name order.
        if (other.mDefault) {
            return 1;
        }
        else if (mDefault) {
            return -1;
        }
        return mName.compareTo(other.mName);
    }
    
    public String toString() 
    {
        ToStringBuilder tsb = new ToStringBuilder(this);
        tsb.append("mId", mId);
        tsb.append("mDefault", (mDefault ? "true" : "false"));
        tsb.append("mName", mName);
        tsb.append("mId", mId);
        tsb.append("mOutput", mOutput);                
        tsb.append("mLayouts", mLayouts);                
        
        return tsb.toString();    	
    }

}
