package com.melvaza.livesite.model.rendering;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * ComponentMapping models the rendering-engine portion of the 
 * component-config.xml for managing component rendering:
 * 
 *  <component-mapping type="LIVE_SITE">
 *     <vpath>/LiveSite/sites/dxp/</vpath>
 *  </component-mapping>
 * 
 *  <component-mapping type="DCR">
 *     <dcr-category>Site Configuration</dcr-category>
 *     <dcr-type>Live</dcr-type>
 *  </component-mapping>
 * 
 *  <component-mapping type="FUSION">
 *     <source-datum id="vpath" />
 *     <additional-datums>
 *         <datum id="subprocess" value="Draft" />
 *         <datum id="fusion3Lead" value="true" />
 *     </additional-datums>
 *     <rendering-engine>OBELISK</rendering-engine>
 *  </component-mapping>
 * 
 * Mappings of type DCR are collected in a list, in the order of the configuration;
 * every other mapping is stored by its type, a later mapping replacing an earlier one
 * of the same type.
 */
public final class ComponentMapping implements Serializable {
    private static final long serialVersionUID = -4723109026418521284L;
    
    private static final String  ELEMENT = "component-mapping";
    
    public static final String TYPE_ATTR = "type";
    public static final String VPATH_ELEMENT = "vpath"; 
    public static final String SOURCE_DATUM_ELEMENT = "source-datum";
    public static final String ADDITIONAL_DATUM_ELEMENT = "additional-datums";
    public static final String DATUM_ELEMENT = "datum";
    public static final String ID_ATTR = "id";
    public static final String VALUE_ATTR = "value"; 
    
    public static final String DCR_CATEGORY_ELEMENT = "dcr-category";
    public static final String DCR_TYPE_ELEMENT = "dcr-type";
    
    public static final String RENDERING_ENGINE_ELEMENT = "rendering-engine";
    
    
    /**
     * Static and never cleared, so every file and every init call adds to the same map.
     */
    private static Map<String,ComponentMapping> componentMap = new HashMap<String,ComponentMapping>();
	
	
	private String type;
	private String vpath;
	private String sourceDatumId;
    private String dcrCategory;
    private String dcrType;
	private String renderingEngine;
	private Map<String,String> datum = new HashMap<String,String>();

    /**
     * DCR mappings are only appended, so running init twice over the same document lists each of
     * them twice.
     */
    private static List<ComponentMapping> dcrComponents = new ArrayList<ComponentMapping>();
        
	/**
     * private ComponentMapping constructor
	 */
	private ComponentMapping(String type, String vpath, 
                             String dcrCategory, String dcrType,
                             String sourceDatumId,
                             Map<String,String> additionalDatums,
                             String renderingEngine) {
		this.type = type;
		this.vpath = vpath;
		this.sourceDatumId = sourceDatumId;
        // The map is stored as passed, not copied.
        this.datum = additionalDatums;
        this.dcrCategory = dcrCategory;
        this.dcrType = dcrType;
        this.renderingEngine = renderingEngine;
	}
    
	
	
	/**
	 * Initialize the Component Mappings by processing the 
	 * //component-mapping XPath
	 * 
	 * @param d XML Document of the configuration 
	 */
	public static void init(Document d) {
		// The leading "//" selects component-mapping elements at any depth, not only under the
		// root.
		List<Node> mappings = d.selectNodes("//" + ELEMENT);
		for (Node n : mappings) {
			Element mEle = (Element)n;
			String type = mEle.attributeValue(TYPE_ATTR);
			
			// In dom4j, elementText gives null when the child element is absent, so vpath,
			// dcrCategory, dcrType and engine may be null.
			String vpath = mEle.elementText(VPATH_ELEMENT);
			
			Element sourceDatums = mEle.element(SOURCE_DATUM_ELEMENT) ;
			// A missing source-datum gives "", while a source-datum without an id attribute gives
			// null.
			String sourceDatumId = (sourceDatums != null ? sourceDatums.attributeValue(ID_ATTR) : "");
			
			
			Element additionalDatum = mEle.element(ADDITIONAL_DATUM_ELEMENT);
			
            String dcrCategory = mEle.elementText(DCR_CATEGORY_ELEMENT);
            String dcrType = mEle.elementText(DCR_TYPE_ELEMENT);
            
			String engine = mEle.elementText(RENDERING_ENGINE_ELEMENT);
			
			Map<String,String> datums = new HashMap<String,String>();
			if(additionalDatum != null) {
				@SuppressWarnings("unchecked")
				List<Element> alldatums = additionalDatum.elements(DATUM_ELEMENT);
				for (Element e : alldatums) {
                    // A repeated datum id keeps the last value. A datum without an id is stored
                    // under a null key.
                    datums.put(e.attributeValue(ID_ATTR), e.attributeValue(VALUE_ATTR));
				}
			}
			ComponentMapping component = new ComponentMapping(type, vpath, 
                    dcrCategory, dcrType, 
                    sourceDatumId, datums, engine);
            // A mapping without a type attribute throws NullPointerException here and stops the
            // rest of this document; mappings already processed stay registered. The "DCR" match
            // is case-sensitive.
            if(type.equals("DCR")) {
                dcrComponents.add(component);
            } else {
                // A later mapping of the same type, from this file or an earlier one, replaces the
                // stored one.
                componentMap.put(type, component);
            }
		}
	}

	/**
	 * Simple type as per Component type
	 * 
	 * @return String component mapping
	 */
	public String getType() {
		return type;
	}

	/**
	 * Set the type of the mapping.
	 * 
	 * @param type 
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * @return String vpath
	 */
	public String getVpath() {
		return vpath;
	}

	/**
	 * @param vpath the vpath
	 */
	public void setVpath(String vpath) {
		this.vpath = vpath;
	}

	/**
	 * @return source Datum 
	 */
	public String getSourceDatumId() {
		return sourceDatumId;
	}

	/**
	 * Set source Datum 
	 * @param sourceDatumId
	 */
	public void setSourceDatumId(String sourceDatumId) {
		this.sourceDatumId = sourceDatumId;
	}

	/**
	 * @return HashMap of Datums
	 */
	public Map<String,String> getDatum() {
		return datum;
	}

	/**
	 * Set additional Datums.
	 * @param datum
	 */
	public void setDatum(Map<String,String> datum) {
		this.datum = datum;
	}

	/**
	 * Set DCR Type
	 * @param dcrType
	 */
	public void setDCRType(String dcrType) {
		this.dcrType = dcrType;
	}

	/**
	 * @return DCR Type
	 */
	public String getDCRType() {
		return dcrType;
	}

    /**
     * Set DCR Category
     * @param dcrCategory
     */
    public void setDCRCategory(String dcrCategory) {
        this.dcrCategory = dcrCategory;
    }

    /**
     * @return DCR Category
     */
    public String getDCRCategory() {
        return dcrCategory;
    }

    
    /**
     * Set Rendering Engine to be used.
     * @param renderingEngine
     */
	public void setRenderingEngine(String renderingEngine) {
		this.renderingEngine = renderingEngine;
	}

	/**
	 * @return Rendering Engine to be used.
	 */
	public String getRenderingEngine() {
		return renderingEngine;
	}

	
	/**
	 * @return the componentMap
	 */
	public static Map<String,ComponentMapping> getComponentMappings() {
		// Returns the live static map, so a caller's change affects every later lookup.
		return componentMap;
	}
	
	
	
	/**
	 * @param type - Pass a Component Type
	 * @return ComponentMapping
	 */
	public static ComponentMapping getComponentMapping(String type) {
	    return componentMap.get(type);
	}

    
    public static List<ComponentMapping> getDCRComponents() {
        // Returns the live static list, not a copy.
        return dcrComponents;
    }
}
