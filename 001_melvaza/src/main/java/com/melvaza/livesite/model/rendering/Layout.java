/*
 * Builds layout definitions from the layout-config XML into static registries keyed by id. init
 * first converts the W3C document to dom4j for XPath, registers every grid config by id, and only
 * then builds each layout element. This order matters, because the Layout constructor resolves its
 * grid-config refid against that registry at construction time. Copies made through the copy
 * constructors share the framework path set and grid configuration with their source and differ
 * only in ordering position, which compareTo uses. getLayoutInstance loads the configured class by
 * reflection and passes the grid configuration to it when one is set.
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.io.DOMReader;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Layout represents the layout elements found in the layout-config.xml.
 * A Layout references a grid-config element by way of an IDREF is must process.
 */
public class Layout implements Serializable, Comparable{
    private static final long serialVersionUID = 1L;

    public final static String FIXED = "fixed-layout";
    public final static String EMBEDDED = "embedded";
    public final static String NONE = "none";
    private final static String FRAMEWORK = "framework";
    private final static String FRAMEWORK_NAME = "framework/name";
    private final static String FRAMEWORK_FILES_PATH = "framework/files/path";
    
    /**
     * Filled by init; a later layout with an already used id replaces the earlier one.
     */
    private static Map<String,Layout> sLayoutTypes = new HashMap<String,Layout>();
    /**
     * Must be filled before any layout is built, because the constructor reads it to resolve
     * refid.
     */
    private static Map<String,GridLayoutConfiguration> sGridLayoutConfigurations = new HashMap<String,GridLayoutConfiguration>();
    
    private String mId;
    private String mNameKey;
    private String mName;
    private String mStylesheet;
    private String mClass;
    private String mGridLayoutConfigId;
    private GridLayoutConfiguration mGridLayoutConfiguration;
    /**
     * Only the copy constructor taking a position sets anything other than 0, so layouts built
     * from XML all compare equal.
     */
    private int mOrderingPosition = 0;
    private Set<String> mFrameworkPath = new HashSet<String>();
    private String mFrameworkName = "";
    
    
    /**
     * Initalize all of the Layout instances defined in the layout-config.xml
     * @param dom xml representation of layout-config.xml file
     */
    public static void init(DOMWrapper dom) {
        // 1) process the config element templates
    	// 1a) convert the document to a Dom4j document to work with Xpaths
    	DOMReader d = new DOMReader();
    	Document doc = d.read(dom.getDocument());
    	
    	
    	// The path is relative to the document node, so it matches only when the root element is
    	// layout-config.
    	List<Node> layoutConfigs = doc.selectNodes("layout-config/grid-configs/config");
        for( int cnt = 0; cnt < layoutConfigs.size(); cnt++) {
            // The map key is whatever id the GridLayoutConfiguration reports; duplicate ids keep
            // the last config.
            GridLayoutConfiguration layoutConfig = new GridLayoutConfiguration( layoutConfigs.get(cnt));
            sGridLayoutConfigurations.put( layoutConfig.getId(), layoutConfig);
        }
        // 2) process the layout templates which may reference a grid config
        NodeList nl = dom.selectNodes( "layouts/layout") ;
        for( int cnt = 0; cnt < nl.getLength(); cnt++) {
            Layout layout = new Layout( dom, (Element)nl.item(cnt));
            sLayoutTypes.put(layout.getId(), layout);
        }
    }
    
    /**
     * Find the layout based on the layoutId
     * 
     * @param layoutId layout ID
     * @return Layout 
     */
    public static Layout getLayout(String layoutId) {
        return sLayoutTypes.get( layoutId);
    }
    
    /**
     * Get the set of Layouts 
     * 
     * @return A Set&lt;Layout&gt; of Layout objects 
     */
    public static Set<Layout> getLayouts() {
        // Returns a new set each call, so callers can change it without touching the registry; the
        // Layout objects are still shared.
        return new HashSet<Layout>(sLayoutTypes.values());
    }
    
    
    protected Layout(DOMWrapper dom, Element e) {
    	mId = e.getAttribute("id");
        mNameKey = dom.getAttribute( e, "name", "key");
        mName = dom.getNodeValue( e, "name");
        mStylesheet = dom.getNodeValue( e, "stylesheet");
        mClass = dom.getNodeValue( e, "class");
        
        try {
            // If this lookup throws DOMException, it is ignored and the id stays null, leaving the
            // layout without a grid configuration.
            mGridLayoutConfigId = dom.getAttribute( e, "grid-config", "refid");
	    }
	    catch ( org.w3c.dom.DOMException de ) {
	        // do nothing
	    }
        
        if( null != mGridLayoutConfigId ) {
            // An unknown refid gives null here, the same as having no grid-config.
            mGridLayoutConfiguration = sGridLayoutConfigurations.get(mGridLayoutConfigId);
        }
        
        // The framework name and paths are read only when a framework child exists; otherwise the
        // name stays empty and the set stays empty.
        try {
        	// check if a framework node is present or not so that we don't throw an exception 
            if(dom.selectSingleNode(e, FRAMEWORK) != null){
                mFrameworkName = dom.selectSingleNode(e, FRAMEWORK_NAME).getTextContent();
                
                NodeList pathNodeList = dom.selectNodes(e, FRAMEWORK_FILES_PATH);
                 
                for(int filesLength = 0; filesLength < pathNodeList.getLength(); filesLength++){
                	org.w3c.dom.Node path = pathNodeList.item(filesLength);
                	// Path texts go into a set, so a path listed twice is kept once and the
                	// original order is not preserved.
                	mFrameworkPath.add(path.getTextContent());
                }
            }
	    }
	    catch ( org.w3c.dom.DOMException de ) {
	        // do nothing
	    }
    }
    
    public Layout( Layout l) {
        // Keeps the source's ordering position unchanged.
        this(l, l.mOrderingPosition);
    }
    
    
    public Layout( Layout l, int orderingPosition) {
        
        mId = l.mId;
        mNameKey = l.mNameKey;
        mName = l.mName;
        mStylesheet = l.mStylesheet;
        mFrameworkName = l.mFrameworkName;
        // The set and the grid configuration below are shared by reference, so changing the set
        // through either object's getFrameworkPath is visible in both.
        mFrameworkPath = l.mFrameworkPath;
        mClass = l.mClass;
        
        mGridLayoutConfigId = l.mGridLayoutConfigId;
        mGridLayoutConfiguration = l.mGridLayoutConfiguration;
        mOrderingPosition = orderingPosition;
    }
    
    public String getClassName() {
    	return mClass;
    }
    
    public String getId() {
        return mId;
    }
    
    public String getNameKey() {
        return mNameKey;
    }
    
    public String getName() {
        return mName;
    }
    
    public void setName(String name) {
      this.mName = name;
    }
    
    public Set<String> getFrameworkPath(){
    	return mFrameworkPath;
    }
    
    public String getFrameworkName(){
    	return mFrameworkName;
    }
    
    public GridLayoutConfiguration getGridLayoutConfiguration() {
        return mGridLayoutConfiguration;
    }
    
    public void setGridLayoutConfiguration(GridLayoutConfiguration gridLayoutConfiguration) {
      this.mGridLayoutConfiguration = gridLayoutConfiguration;
    }
    
    public String getStylesheet() {
        return mStylesheet;
    }
    
    public StylesheetWrapper getStylesheetInstance() {
        // Get the resource as a stream and pass that stream to the stylesheet wrapper
        InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(mStylesheet);
        if( in == null) {
            // A missing resource surfaces as NullPointerException carrying the stylesheet path,
            // not as null.
            throw new NullPointerException( "Cannot find layout Style Sheet: " + mStylesheet);
        }
        return new StylesheetWrapper( in);
    }
    
    public boolean isFixedLayout() {
        // Exact match only: the id "fixed-layout" is true, and any other id or null is false.
        return FIXED.equals( mId);
    }
    
    public boolean isEmbeddedGridLayout() {
        // Prefix match: an id such as "embedded-2col" is true; a null id is false.
        return ((null != mId) && (mId.startsWith( EMBEDDED)));
    }
    
    public LayoutIfc getLayoutInstance() {
        try {
            if( mGridLayoutConfiguration != null ) {
                // With a grid configuration, the class needs a public constructor that takes
                // exactly a GridLayoutConfiguration; otherwise a no-argument constructor is used.
                return (LayoutIfc)Thread.currentThread().getContextClassLoader().loadClass(mClass).getConstructor( new Class<?>[]{GridLayoutConfiguration.class}).newInstance( mGridLayoutConfiguration );
            }
            else {
                return (LayoutIfc)Thread.currentThread().getContextClassLoader().loadClass(mClass).newInstance();
            }
        } 
        catch (ClassCastException cce) {
            // Raised when the loaded class does not implement LayoutIfc; every reflective failure
            // below is likewise wrapped in an unchecked RuntimeException.
            throw new RuntimeException("[" + mClass + "] does not implement LayoutIfc ", cce);
        }
        catch (IllegalAccessException iae) {
            throw new RuntimeException("Failed to instantiate :[" + mClass + "]", iae);
        }
        catch (ClassNotFoundException e) {
            throw new RuntimeException("Failed to instantiate :[" + mClass + "]", e);
        } 
        catch (InstantiationException e) {
            throw new RuntimeException("Failed to instantiate :[" + mClass + "]", e);
        }
        catch (IllegalArgumentException e) {
            throw new RuntimeException("Required Constructor doesn't exist :[" + mClass + "]", e);
        } 
        catch (SecurityException e) {
            throw new RuntimeException("Constructor is not visible :[" + mClass + "]", e);
        } 
        catch (InvocationTargetException e) {
            throw new RuntimeException("Failed to instantiate :[" + mClass + "]", e);
        } 
        catch (NoSuchMethodException e) {
            throw new RuntimeException("Failed to instantiate :[" + mClass + "]", e);
        }
	}

    /* (non-Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    public int compareTo(Object o) {
        // Casting to Layout means comparing against any other type throws ClassCastException.
        Layout other = (Layout)o;
        // Sorts by ascending position: positions 2 and 5 give -3, so the position 2 layout comes
        // first.
        return (mOrderingPosition - other.mOrderingPosition);
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString(){
      // The grid configuration and its id are left out of the text.
      return new ToStringBuilder(this).append("mId", mId).append("mName", mName).append("mKey", mNameKey).append("mStylesheet", mStylesheet).append("mFrameworkName", mFrameworkName).append("mFrameworkPath", mFrameworkPath).append("mClass", mClass).append("mOrderingPosition", mOrderingPosition).toString();
    }
    
    
}
