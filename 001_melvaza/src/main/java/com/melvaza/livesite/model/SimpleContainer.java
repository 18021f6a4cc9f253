/*
 * A serializable container with an ID, pixel size and position, a width percent, width and height
 * types as strings, and a background colour. The constructor fills in defaults and then overwrites
 * the ID, width, height, top and left with its arguments. Every field has a plain getter and
 * setter, and none of the values are checked.
 */
package com.melvaza.livesite.model;

import java.io.Serializable;

/**
 * Placeholder for basic end-user layout container properties.
 */
public class SimpleContainer implements ContainerIfc, Serializable {
	private static final long serialVersionUID = 1L;

	private String mID;
	private long mWidth;
	private long mHeight;
	/**
	 * This is not among the constructor arguments, so it stays 0 until setWidthPercent is called.
	 */
	private double mWidthPercent;
	private long mTop;
	private long mLeft;
	private String mWidthType;
	private String mHeightType;
	private String mBackgroundColor;

	public SimpleContainer(String id, long width, long height, long top, long left) {
		// Initialize to defaults
		mID = "0";
		mWidth = 100;
		mHeight = 100;
		mWidthPercent = 0;
		mTop = 0;
		mLeft = 0;
		// The type strings are free text. The setters accept any value, with no check against a
		// fixed set.
		mWidthType = "absolute";
		mHeightType = "absolute";
		mBackgroundColor = "";

		mID = id;
		mWidth = width;
		mHeight = height;
		mTop = top;
		mLeft = left;
	}

	public void setID(String id) {
		mID = id;
	}

	public String getID() {
		return mID;
	}

	public void setWidth(long width) {
		mWidth = width;
	}

	public long getWidth() {
		return mWidth;
	}

	public void setWidthPercent(double widthPercent) {
		mWidthPercent = widthPercent;
	}

	public double getWidthPercent() {
		return mWidthPercent;
	}

	public void setHeight(long height) {
		mHeight = height;
	}

	public long getHeight() {
		return mHeight;
	}

	public void setTop(long top) {
		mTop = top;
	}

	public long getTop() {
		return mTop;
	}

	public void setLeft(long left) {
		mLeft = left;
	}

	public long getLeft() {
		return mLeft;
	}

	public void setBackgroundColor(String backgroundColor) {
		mBackgroundColor = backgroundColor;
	}

	public String getBackgroundColor() {
		return mBackgroundColor;
	}

	public String getWidthType() {
		return mWidthType;
	}

	public void setWidthType(String widthType) {
		mWidthType = widthType;
	}

	public String getHeightType() {
		return mHeightType;
	}

	public void setHeightType(String heightType) {
		mHeightType = heightType;
	}

	/**
	 * Lists six fields, one per line, and leaves out the width percent and both type fields.
	 */
	public String toString() {
		StringBuffer buff = new StringBuffer();
		buff.append("mID[" + mID + "]\n");
		buff.append("mWidth[" + mWidth + "]\n");
		buff.append("mHeight[" + mHeight + "]\n");
		buff.append("mTop[" + mTop + "]\n");
		buff.append("mLeft[" + mLeft + "]\n");
		buff.append("mBackgroundColor[" + mBackgroundColor + "]\n");
		return buff.toString();
	}
}
