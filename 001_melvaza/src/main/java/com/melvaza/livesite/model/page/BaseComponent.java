package com.melvaza.livesite.model.page;

import com.melvaza.livesite.common.util.UniqueIDGenerator;
import com.melvaza.livesite.model.InternalProperties;
import com.melvaza.livesite.model.util.ReIdHelper;
import com.melvaza.livesite.web.site.form.ComponentForm;

import java.util.List;
import java.util.Map;

import org.dom4j.DocumentHelper;

/**
 * <p>
 * this class parents a Data and Properties class and stores the default XSL
 * (Stylesheet used for rendering) and the set of skin-es both used by the
 * components
 * </p>
 */
public class BaseComponent extends PageComponent
    {
    private static final long serialVersionUID = 1L;

    /**
     * Constructor: setup the Properties and Data classes with empty xml.
     */
    public BaseComponent()
        {
        // Starts with empty Properties and Data so a later parse, as the converter does, has
        // objects to fill.
        setProperties(new ComponentProperties());
        setData(new ComponentData());
        }


    /**
     * Copy constructor
     * 
     * @param baseComponent copy from
     */
    public BaseComponent(BaseComponent baseComponent)
        {
        // All copying is left to the PageComponent copy constructor; this class adds no fields of
        // its own to copy.
        super(baseComponent);
        }


    /**
     * constructor: take in a Form creates a BaseComponent to hand to
     * component-data service.
     * 
     * @param form incoming HTML form
     */
    public BaseComponent(ComponentForm form)
        {
        // create and set the Component data
        setId(form.getID());
        setDescription(form.getDescription());
        setName(form.getName());
        setData(new ComponentData(form.getData()));
        setProperties(new ComponentProperties(form.getProperties()));
        setInternalProperties(new InternalProperties(form.getInternalProperties()));
        setVPath(form.getVpath());
        setSiteVPath(form.getSiteVpath());
        setContainerPropertiesLocked(form.isContainerPropertiesLocked());
        setDataLocked(form.isDataLocked());
        setPropertiesLocked(form.isPropertiesLocked());

        // Unlike the form-and-stylesheet constructor, this one also passes the form's width
        // percent. The argument after left is always 0L here, whatever the form holds.
        ContainerProperties cp = new ContainerProperties(form.getCacheTime(),
                                                         form.getBackgroundColor(), form.getWidth(),
                                                         form.getHeight(),
                                                         form.getWidthType(),
                                                         form.getHeightType(),
                                                         form.getWidthPercent(),
                                                         form.getTop(),
                                                         form.getLeft(), 0L,
                                                         form.getRenderInRuntime());
        setContainerProperties(cp);

        // Each XSL id in the form becomes one stored Stylesheet. With an empty id array the
        // component gets no stylesheets and no default.
        String[] xslIds = form.getXSLIDs();
        for (int i = 0; i < xslIds.length; i++)
            {
            Stylesheet stylesheet = new Stylesheet();
            String xslData = form.getXSLData(xslIds[i]);
            stylesheet.setSkinName(form.getXSLSkinName(xslIds[i]));
            stylesheet.setXSL(xslData);
            stylesheet.setIsDefault(form.getXSLIsDefault(xslIds[i]));
            stylesheet.setSkinContentType(form.getXSLSkinContentType(xslIds[i]));
            stylesheet.setSkinPageType(form.getXSLSkinPageType(xslIds[i]));
            stylesheet.setSkinRenderingEngine(form.getRenderingEngine(xslIds[i]));
            stylesheet.setSkinRequiredPageLayout(form.getXSLSkinRequiredPageLayout(xslIds[i]));
            // Every stylesheet is stored, but only one can be default. If several are flagged
            // default, the last one in id order wins.
            if (stylesheet.getIsDefault())
                setDefaultStylesheet(stylesheet);
            putStylesheet(stylesheet);
            }

        // The selected skin comes from the selected XSL id, not from the default flag, so the
        // selected and default stylesheets can differ.
        setSelectedSkin(form.getXSLSkinName(form.getSelectedXSLID()));

        }

    /**
     * constructor: Takes in a Form and a pre-built stylesheet object, which
     * becomes the default and selected skin of the component. Container
     * properties are taken from the Form.
     * @param form incoming HTML form
     * @param stylesheet stylesheet use for rendering component content
     */
    public BaseComponent(ComponentForm form, Stylesheet stylesheet)
        {
        // create and set the Component data
        setId(form.getID());
        setDescription(form.getDescription());
        setVPath(form.getVpath());
        setName(form.getName());
        setData(new ComponentData(form.getData()));
        setProperties(new ComponentProperties(form.getProperties()));
        // Internal properties always start empty here and the lock flags are not read from the
        // form, unlike the form-only constructor.
        setInternalProperties(new InternalProperties());
        setSiteVPath(form.getSiteVpath());

        ContainerProperties cp = new ContainerProperties(form.getCacheTime(),
                                                         form.getBackgroundColor(), form.getWidth(),
                                                         form.getHeight(),
                                                         form.getWidthType(),
                                                         form.getHeightType(),
                                                         form.getTop(),
                                                         form.getLeft(), 0L,
                                                         form.getRenderInRuntime());
        setContainerProperties(cp);

        // The given stylesheet is the default, the only stored one, and the selected skin.
        setDefaultStylesheet(stylesheet);
        putStylesheet(stylesheet);
        setSelectedSkin(stylesheet.getSkinName());
        }

    
    /**
     * Construct a new BaseComponent from a ComponentData and Stylesheet.
     * 
     * @param name
     * @param vPath
     * @param compData
     * @param stylesheet
     */
    public BaseComponent(String name, String vPath, ComponentData compData,
            Stylesheet stylesheet)
        {
        // Id, description and internal properties are not set by this constructor.
        this.setName(name);
        this.setVPath(vPath);
        this.setData(compData);
        this.setProperties(new ComponentProperties());
        
        this.setDefaultStylesheet(stylesheet);
        this.putStylesheet(stylesheet);
        this.setSelectedSkin(stylesheet.getSkinName());
        
        // Container properties come from the default model emitted into a fresh
        // "ContainerProperties" element, not from any form.
        ContainerProperties cp = new ContainerProperties(
                ContainerProperties.emitDefaultModel(
                        DocumentHelper.createElement("ContainerProperties")));
        this.setContainerProperties(cp);
        }

    /**
     * Construct a BaseComponent from a ComponentData, Stylesheet list, and the name of the selected skin. 
     */
    public BaseComponent(String name, String vPath, ComponentData compData,
            List<Stylesheet> styleSheets, String selectedSkin)
        {
        this.setName(name);
        this.setVPath(vPath);
        this.setData(compData);
        this.setProperties(new ComponentProperties());
        
        // All stylesheets are stored. The one whose skin name equals selectedSkin becomes both
        // default and selected; if several match, the last wins. If none match or selectedSkin is
        // null, neither is set.
        for (Stylesheet stylesheet : styleSheets)
            {
            this.putStylesheet(stylesheet);
            if (stylesheet.getSkinName().equals(selectedSkin))
                {
                setDefaultStylesheet(stylesheet);
                setSelectedSkin(stylesheet.getSkinName());
                }
            }
        
        ContainerProperties cp = new ContainerProperties(
                ContainerProperties.emitDefaultModel(
                        DocumentHelper.createElement("ContainerProperties")));
        this.setContainerProperties(cp);
        }
    
    /**
     * return a map of styleheets
     * 
     * @return the stylesheets
     */
    public Map<String, Stylesheet> getStyleSheets()
        {
        // Returns the field itself, so changes made through the returned map change this
        // component.
        return mStylesheets;
        }

    /**
     * store all the building blocks for creating a new XSL handled by the
     * component
     * @param stylesheets set of stylesheets
     */
    public void setStylesheets(Map<String, Stylesheet> stylesheets)
        {
        // Keeps the caller's map as given; later changes to it show up here.
        mStylesheets = stylesheets;
        }


    /**
     * Returns the String form of this BaseComponent as built by the parent
     * class.
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
        {
        // Adds nothing to the parent's text.
        StringBuffer buff = new StringBuffer();
        buff.append(super.toString());

        return buff.toString();
        }


    /**
     * Assigns a new unique ID to this component.
     */
    @Override
    public void reId(ReIdHelper helper)
        {
        // Each call replaces the id through the helper with a freshly generated one from
        // UniqueIDGenerator.
        helper.applyNewId(this, UniqueIDGenerator.newStringID10());
        }
    }

// END OF FILE
