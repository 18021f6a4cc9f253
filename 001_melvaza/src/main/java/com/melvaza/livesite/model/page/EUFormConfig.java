package com.melvaza.livesite.model.page;

import com.melvaza.livesite.common.business.BusinessException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *  EUFormConfig is a representation of the end user form configuration.
 *
 */
public class EUFormConfig {

    /**
     * Logger for this class.
     */
    private static final Log LOGGER =
        LogFactory.getLog(EUFormConfig.class);

    
    /**
     * Each form configuration gets its own Stylesheet.
     */
    private Stylesheet stylesheet = new Stylesheet();
    private ComponentData componentData = null;

    /**
     * Create new form configuration from the given stylesheet and
     * component data.
     *
     */
    public EUFormConfig(String htmlStylesheetStr, String componentDataXML) throws BusinessException {
        //Set the stylesheet.
        stylesheet.setXSL(htmlStylesheetStr);
        // The skin is fixed: named Default HTML, marked as default, rendered by the xsl engine.
        stylesheet.setSkinName("Default HTML");
        stylesheet.setIsDefault(true);
        stylesheet.setSkinRenderingEngine("xsl");

        //Set the base properties.
        componentData = new ComponentData(componentDataXML);
    }

    /**
     * Get the component data.
     *
     * @return ComponentData
     */
    public ComponentData getComponentData() {
        // Never null: the constructor either sets this or throws.
        return componentData;
    }
    
    /**
     * Get the stylesheet.
     *
     * @return Stylesheet
     */
    public Stylesheet getStylesheet() {
        return stylesheet;
    }
    
}
