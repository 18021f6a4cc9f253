package com.melvaza.livesite.model;

/**
 * Abstraction for a XMLRepresentable container
 */
public interface ContainerIfc
	extends ContainerViewProperties 
{
	/**
	 * Setter for the id read through getID; the other setters here pair with the getters declared
	 * in ContainerViewProperties, and together they make those view properties writable.
	 */
	public void setID(final String pId);
	
	/**
	 * Set width
	 * 
	 * @param width width to set
	 */
	public void setWidth(final long width);
	
	/**
	 * Set width as percent of containing region (eg, parent div)
	 * 
	 * @param widthPercent width percent to set
	 */
	public void setWidthPercent(final double widthPercent);
	
	/**
	 * Set height
	 * 
	 * @param height height to set
	 */
	public void setHeight(final long height);
	
	/**
	 * Set top
	 * 
	 * @param top top to set
	 */
	public void setTop(final long top);
	
	/**
	 * Set left
	 * 
	 * @param left left to set
	 */
	public void setLeft(final long left);
	
	/**
	 * Set width type.
	 * <p>
	 * Value must be a {@link ViewDimension} constants' value.
	 * </p>
	 * @param widthType width type to set
	 */
	public void setWidthType(final String widthType);
	
	/**
	 * Set height type.
	 * <p>
	 * Value must be a {@link ViewDimension} constants' value.
	 * </p>
	 * @param heightType height type to set
	 */
	public void setHeightType(final String heightType);
	
	/**
	 * Set background color
	 * 
	 * @param backgroundColor background color to set
	 */
	public void setBackgroundColor(final String backgroundColor);
}
