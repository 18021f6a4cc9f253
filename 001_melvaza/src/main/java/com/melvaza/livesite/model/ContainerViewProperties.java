package com.melvaza.livesite.model;

/**
 * Abstraction specifying the view related properties of a Container.
 */
public interface ContainerViewProperties {
	/** Get container Id */
	public String getID();

	/**
	 * Get width
	 * 
	 * @return width
	 */
	public long getWidth();
	
	/**
	 * Get width as percent if widthType is {@link ViewDimension#PERCENT}.
	 * 
	 * @return width percent
	 */
	public double getWidthPercent();
	
	/**
	 * Get height
	 * 
	 * @return height
	 */
	public long getHeight();

	/**
	 * Get top
	 * 
	 * @return top
	 */
	public long getTop();
	
	/**
	 * Get left
	 * 
	 * @return left
	 */
	public long getLeft();

	/**
	 * Get width type
	 * 
	 * @return width type
	 */
	public String getWidthType();
	
	/**
	 * Get height type
	 * 
	 * @return height type
	 */
	public String getHeightType();
	
	/**
	 * Get background color
	 * 
	 * @return background color
	 */
	public String getBackgroundColor();
}
