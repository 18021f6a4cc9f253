package com.melvaza.livesite.model;

import java.io.Serializable;

/**
 * This class implements the ContainerIfc interface.
 */
public class SimpleContainer implements ContainerIfc, Serializable
{
	private static final long serialVersionUID = 1L;
	/**
	 * No setter or constructor argument is validated. Negative sizes and null strings are stored
	 * as given.
	 */
	private String mID;
    private long mWidth;
    private long mHeight;
    private long mTop;
    private long mLeft;
    private String mBackgroundColor;

    /**
     * Constructor
     *
     * @param id     The container identifier.
     * @param width  The container width.
     * @param height The container height.
     * @param top    The container top placement.
     * @param left   The container left placement.
     */
    public SimpleContainer(String id, long width, long height, long top, long left)
    {
        // Every default except mBackgroundColor is immediately replaced by the matching argument.
        // A new container therefore always starts with an empty background color, plus whatever
        // id, size and position were passed, including a null id.
        mID = "0";
        mWidth = 100;
        mHeight = 100;
        mTop = 0;
        mLeft = 0;
        mBackgroundColor = "";
        mID = id;
        mWidth = width;
        mHeight = height;
        mTop = top;
        mLeft = left;
    }

    /**
     * Set the container identifier
     *
     * @param id The container identifier.
     */
    public void setID(String id)
    {
        mID = id;
    }

    /**
     * Get the container identifier
     *
     * @return String identifier for the container.
     */
    public String getID()
    {
        return mID;
    }

    /**
     * Set the container width
     *
     * @param width The container width.
     */
    public void setWidth(long width)
    {
        mWidth = width;
    }

    /**
     * Get the container width
     *
     * @return long container width.
     */
    public long getWidth()
    {
        return mWidth;
    }

    /**
     * Set the container height
     *
     * @param height The container height.
     */
    public void setHeight(long height)
    {
        mHeight = height;
    }

    /**
     * Get the container height
     *
     * @return long container height.
     */
    public long getHeight()
    {
        return mHeight;
    }

    /**
     * Set the container top
     *
     * @param top The container top.
     */
    public void setTop(long top)
    {
        mTop = top;
    }

    /**
     * Get the container top
     *
     * @return long container top.
     */
    public long getTop()
    {
        return mTop;
    }

    /**
     * Set the container left
     *
     * @param left The container left.
     */
    public void setLeft(long left)
    {
        mLeft = left;
    }

    /**
     * Get the container left
     *
     * @return long container left.
     */
    public long getLeft()
    {
        return mLeft;
    }

    /**
     * Set the container background color
     *
     * @param backgroundColor Set the container background color
     */
    public void setBackgroundColor(String backgroundColor)
    {
        mBackgroundColor = backgroundColor;
    }

    /**
     * Get the container background color
     *
     * @return String container background color.
     */
    public String getBackgroundColor()
    {
        return mBackgroundColor;
    }

    /**
     * Convert the object to a String
     *
     * @return String representation of object
     */    
	public String toString()
	{
		// The output has one "name[value]" line per field, each ending in a newline.
		StringBuffer buff = new StringBuffer();
		buff.append("mID[" + mID + "]\n");
		buff.append("mWidth[" + mWidth + "]\n");
		buff.append("mHeight[" + mHeight + "]\n");
		buff.append("mTop[" + mTop + "]\n");
		buff.append("mLeft[" + mLeft + "]\n");
		buff.append("mBackgroundColor[" + mBackgroundColor + "]\n");

		return buff.toString();
	} // end toString()		

} // end SimpleContainer{}
