/*
 * Loads layout definitions from configuration XML into a static registry keyed by layout id, after
 * first loading the grid layout configurations that layouts reference by refid. The grid configs
 * must be read first because each Layout constructor looks its configuration up in the shared
 * static map. Copies carry an ordering position that compareTo uses for sorting. getLayoutInstance
 * reflectively creates the configured class through the context class loader, passing the grid
 * configuration when one is set.
 */
package com.melvaza.livesite.model.rendering;

import com.melvaza.livesite.common.xml.DOMWrapper;
import com.melvaza.livesite.common.xml.StylesheetWrapper;
import com.melvaza.livesite.layout.LayoutIfc;
import com.melvaza.livesite.model.embeddedlayout.GridLayoutConfiguration;

import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.io.DOMReader;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Layout implements Serializable, Comparable
{
	private static final long serialVersionUID = 1L;

	public static final String FIXED    = "fixed-layout";
	/**
	 * Matched as a prefix, not as an exact id: any layout id starting with this string counts as
	 * an embedded grid layout, for example "embedded-2col".
	 */
	public static final String EMBEDDED = "embedded";
	public static final String NONE     = "none";
	
    /**
     * Filled by init and keyed by layout id; a later layout with the same id replaces the earlier
     * one.
     */
    private static Map sLayoutTypes = new HashMap();
    /**
     * Keyed by grid config id; it must be filled before any Layout is constructed, or refid
     * lookups find nothing.
     */
    private static Map<String, GridLayoutConfiguration> sGridLayoutConfigurations = new HashMap<String, GridLayoutConfiguration>();

    private String mId;
    private String mNameKey;
    private String mName;
    private String mStylesheet;
    private String mClass;
    private String mGridLayoutConfigId;
    private GridLayoutConfiguration mGridLayoutConfiguration;
    /**
     * Sort key for compareTo. It is zero for layouts built by init and set to the declaration
     * index by the two-argument copy constructor.
     */
    private int    mOrderingPosition = 0;

    
    /**
     * PageType resolves its allowed-layout refids through getLayout, so this must run before page
     * types are initialised.
     */
    public static void init(DOMWrapper dom)
    {
    	// Must initialize the embedded grid layout configs prior to initializing the layouts.
        Document doc = new DOMReader().read(dom.getDocument());

        // Grid configs are read from a dom4j view of the same W3C document, while layouts below
        // use the DOMWrapper's own XPath.
        List<Node> layoutConfigs = doc.selectNodes("layout-config/grid-configs/config");

        for (int cnt = 0; cnt < layoutConfigs.size(); cnt++) {
            GridLayoutConfiguration layoutConfig = new GridLayoutConfiguration(layoutConfigs.get(cnt));
            sGridLayoutConfigurations.put(layoutConfig.getId(), layoutConfig);
        }
    	
        NodeList nl = dom.selectNodes("layouts/layout");
        for (int cnt=0; cnt<nl.getLength(); cnt++) {
            Layout layout = new Layout(dom, (Element)nl.item(cnt));
            sLayoutTypes.put(layout.getId(), layout);
        }
    }

    /**
     * Returns null for an unknown id, or before init has run.
     */
    public static Layout getLayout(String layoutId)
    {
        return (Layout)sLayoutTypes.get(layoutId);
    }

    protected Layout(DOMWrapper dom, Element e) 
    {
        mId         		 = e.getAttribute("id");
        mNameKey    		 = dom.getAttribute(e, "name", "key");
        mName       		 = dom.getNodeValue(e, "name");
        mStylesheet 		 = dom.getNodeValue(e, "stylesheet");
        mClass      		 = dom.getNodeValue(e, "class");
        
        // A failure reading grid-config/@refid is ignored; the id then stays null.
        try {
            mGridLayoutConfigId = dom.getAttribute(e, "grid-config", "refid");
        }
        catch(DOMException ex) {
        }
        
        // Only need to do this if mGridLayoutConfigId is not null
        if (null != mGridLayoutConfigId) {
        	// If the refid names no loaded config, the configuration stays null and
        	// getLayoutInstance uses the no-argument constructor instead.
        	mGridLayoutConfiguration = sGridLayoutConfigurations.get(mGridLayoutConfigId);
        }
    }

    /**
     * Copy constructor
     */
    public Layout (Layout l)
    {
        // Keeps the source's ordering position.
        this (l, l.mOrderingPosition);
    }

    /**
     * Field-by-field copy; the GridLayoutConfiguration reference is shared with the source, and
     * only the ordering position differs.
     */
    public Layout (Layout l, int orderingPosition)
    {
        mId                      = l.mId;
        mNameKey                 = l.mNameKey;
        mName                    = l.mName;
        mStylesheet              = l.mStylesheet;
        mClass                   = l.mClass;
        mGridLayoutConfigId      = l.mGridLayoutConfigId;
        mGridLayoutConfiguration = l.mGridLayoutConfiguration;
        mOrderingPosition        = orderingPosition;
    }

    public String getClassName()
    {
        return mClass;
    }

    public String getId()
    {
        return mId;
    }

    public String getNameKey()
    {
        return mNameKey;
    }

    public String getName()
    {
        return mName;
    }

    public void setName(String name)
    {
        mName = name;
    }

    public GridLayoutConfiguration getGridLayoutConfiguration() {
        return mGridLayoutConfiguration;
    }

    public void setGridLayoutConfiguration(GridLayoutConfiguration gridLayoutConfiguration) {
        this.mGridLayoutConfiguration = gridLayoutConfiguration;
    }

    public String getStylesheet()
    {
    	return mStylesheet;
    }

    public StylesheetWrapper getStylesheetInstance()
    {
    	// The stylesheet path is resolved as a classpath resource; a missing resource throws
    	// NullPointerException with the path in the message.
    	InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(mStylesheet);
    	if (in == null) {
    		throw new NullPointerException("Cannot find layout Style Sheet: " + mStylesheet);
    	}
    	return new StylesheetWrapper(in);
    }
    
    public boolean isFixedLayout()
    {
    	return Layout.FIXED.equals(mId);
    }

    public boolean isEmbeddedGridLayout()
    {
    	return ((null != mId) && mId.startsWith(EMBEDDED));
    }

    public LayoutIfc getLayoutInstance()
    {
       LayoutIfc layout = null;
       try {
          // With a grid configuration the class needs a constructor taking a
          // GridLayoutConfiguration; without one it needs an accessible no-argument constructor.
          if ( mGridLayoutConfiguration != null ) {
             layout = (LayoutIfc)Thread.currentThread().getContextClassLoader().loadClass(mClass)
                   .getConstructor(new Class[] {GridLayoutConfiguration.class}).newInstance(new Object[] {mGridLayoutConfiguration});
          }
          else {
             layout = (LayoutIfc)Thread.currentThread().getContextClassLoader().loadClass(mClass).newInstance();
          }
       } catch (java.lang.ClassCastException cce) {
             // Thrown when the loaded class does not implement LayoutIfc. Every reflection failure
             // is wrapped in a RuntimeException that names the class.
             throw new RuntimeException("[" + mClass + "] does not implement LayoutIfc ", cce);
       } catch (java.lang.IllegalAccessException iae) {
             throw new RuntimeException("Failed to instantiate :[" + mClass + "]", iae);
       } catch (ClassNotFoundException cnfe) {
             throw new RuntimeException("Failed to instantiate :[" + mClass + "]", cnfe);
       } catch (java.lang.InstantiationException ie) {
             throw new RuntimeException("Failed to instantiate :[" + mClass + "]", ie);
       } catch (java.lang.IllegalArgumentException iae) {
          throw new RuntimeException("Required Constructor doesn't exist :[" + mClass + "]", iae);
       } catch (SecurityException se) {
          throw new RuntimeException("Constructor is not visible :[" + mClass + "]", se);
       } catch ( InvocationTargetException ite ) {
          throw new RuntimeException("Failed to instantiate :[" + mClass + "]", ite);
       } catch ( NoSuchMethodException nsme ) {
          throw new RuntimeException("Failed to instantiate :[" + mClass + "]", nsme);
       }
       return layout;
    }
    
    public int compareTo(Object o)
    {
        Layout other = (Layout)o;
        // Ascending by position: positions 2 and 5 give -3, so the first layout sorts earlier.
        return this.mOrderingPosition - other.mOrderingPosition;
    }

    public String toString() 
    {
        ToStringBuilder tsb = new ToStringBuilder(this);
        tsb.append("mId", mId);
        tsb.append("mName", mName);
        tsb.append("mKey", mNameKey);
        tsb.append("mStylesheet", mStylesheet);
        tsb.append("mClass", mClass);
        tsb.append("mOrderingPosition", mOrderingPosition);
        
        return tsb.toString();    	
    }
}
