package com.melvaza.livesite.web.site.form;

/**
 * Interface for Runtime Properties Form Beans.
 */
public interface RuntimePropertiesForm {
	
	/**
	 * Returns the DCR Category Name for a given Property ID
	 * 
	 * @param propertyId
	 */
	public String getDCRCategory(String propertyId);
	
	/**
	 * Returns the DCR Type Name for a given Property ID
	 * 
	 * @param propertyId
	 */
	public String getDCRType(String propertyId);
	
	/**
	 * Returns DCR Name for a given Property ID
	 * 
	 * @param propertyId
	 */
	public String getSummaryName(String propertyId);
	
	/**
	 * Returns Current PropertyId
	 * 
	 * @param propertyId
	 */
	public String getProperty(String propertyId);
	
	/**
	 * Returns Content Value for a given DCR/PropertyId 
	 * 
	 * @param datumId
	 */
	public String getSummarizeDatum(String datumId);
	
	
	//Required For Page/Area Elements

    /**
     * Returns the source path of image datum.
     * 
     * @param propertyId -
     */
	public String getSourcePath(String propertyId);
    
    /**
     * Returns the link label generated for the source image/component.
     * 
     * @param propertyId -
     */
    public String getSourceRenderLinkLabel(String propertyId);

    /**
     * Returns whether the source image/component should be rendered in a new window.
     * 
     * @param propertyId -
     */
    public boolean renderSourceinNewWindow(String propertyId);
    
    /**
     * Returns the dynamic or static text to display for the image 
     * 
     * @param propertyId
     */
    public String getImageDescription(String propertyId);
    
    /**
     * The crop position and size for a property are returned as strings. Callers parse them into
     * numbers if they need to.
     */
    public String getXPosition(String propertyId);
    public String getYPosition(String propertyId);
    public String getCropHeight(String propertyId);
    public String getCropWidth(String propertyId);
    
    /**
     * The font settings for a property are returned as strings, one getter per style attribute, in
     * the same per-property way as the crop getters.
     */
    public String getFontStyle(String propertyId);
    public String getFontWeight(String propertyId);
    public String getFontSize(String propertyId);
    public String getFontColor(String propertyId);
    public String getFontFamily(String propertyId);
    
 }
